// Stand-in for WorkManager's WorkSpec: what one work request runs and how.
package androidx.work.impl.model;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;

public final class WorkSpec {
    public static final long DEFAULT_BACKOFF_DELAY_MILLIS = 30_000L;
    public static final long MIN_BACKOFF_MILLIS = 10_000L;
    public static final long MAX_BACKOFF_MILLIS = 5L * 60 * 60 * 1000;

    public final Class<? extends ListenableWorker> workerClass;
    public Data inputData = Data.EMPTY;
    public Constraints constraints;
    /** Exponential backoff, WorkManager's default policy. */
    public long backoffDelayMillis = DEFAULT_BACKOFF_DELAY_MILLIS;
    public boolean expedited;
    public int outOfQuotaPolicy;

    public WorkSpec(Class<? extends ListenableWorker> workerClass) {
        this.workerClass = workerClass;
    }

    /** The delay before the next attempt after runAttemptCount attempts have asked for a retry. */
    public long backoffMillis(int runAttemptCount) {
        long delay = backoffDelayMillis << Math.min(30, Math.max(0, runAttemptCount - 1));
        return Math.min(MAX_BACKOFF_MILLIS, delay);
    }
}
