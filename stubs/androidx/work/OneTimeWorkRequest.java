// Stand-in for WorkManager's OneTimeWorkRequest and its Builder.
package androidx.work;

import androidx.work.impl.model.WorkSpec;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class OneTimeWorkRequest {
    public final WorkSpec workSpec;
    public final Set<String> tags;

    OneTimeWorkRequest(WorkSpec workSpec, Set<String> tags) {
        this.workSpec = workSpec;
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(tags));
    }

    public static final class Builder {
        public final WorkSpec workSpec;
        public final Set<String> tags = new LinkedHashSet<>();

        public Builder(Class<? extends ListenableWorker> workerClass) {
            workSpec = new WorkSpec(workerClass);
            tags.add(workerClass.getName());
        }

        /** Exponential backoff starting at the given seconds (WorkManager's 10 s minimum applies). */
        public Builder setBackoffDelay(long seconds) {
            // Takes seconds only and is always exponential, where WorkManager's setBackoffCriteria
            // also takes a BackoffPolicy and a TimeUnit; 3 s clamps to 10 000 ms.
            workSpec.backoffDelayMillis = Math.max(WorkSpec.MIN_BACKOFF_MILLIS,
                    Math.min(WorkSpec.MAX_BACKOFF_MILLIS, seconds * 1000L));
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workSpec, tags);
        }
    }
}
