// Stand-in for WorkManager's ListenableWorker: a worker's context, input, attempt count, stop flag, progress and result.
package androidx.work;

import android.app.NotificationManager;
import android.content.Context;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters params;
    private volatile boolean stopped;

    /**
     * This stub takes null context or params without complaint, unlike WorkManager's
     * ListenableWorker, which throws IllegalArgumentException for either.
     */
    public ListenableWorker(Context appContext, WorkerParameters params) {
        this.appContext = appContext;
        this.params = params;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final Data getInputData() {
        return params.inputData;
    }

    public final int getRunAttemptCount() {
        return params.runAttemptCount;
    }

    public final boolean isStopped() {
        return stopped;
    }

    public void onStopped() {
    }

    final void stop() {
        stopped = true;
        onStopped();
    }

    public final ListenableFuture<Void> setProgressAsync(Data data) {
        // Progress is kept only on the WorkManager entry, and the future is already complete; a
        // worker built by hand has no entry, so its progress is dropped.
        if (params.entry != null) params.entry.progress = data;
        return Futures.immediateFuture(null);
    }

    /** Shows the worker's notification, as the foreground service WorkManager starts would. */
    public final ListenableFuture<Void> setForegroundAsync(ForegroundInfo info) {
        NotificationManager manager = appContext.getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(info.notificationId, info.notification);
        return Futures.immediateFuture(null);
    }

    public abstract static class Result {
        final Data outputData;

        Result(Data outputData) {
            this.outputData = outputData;
        }

        public Data getOutputData() {
            return outputData;
        }

        /**
         * Only the no-argument factories exist here, while WorkManager's Result also has
         * success(Data) and failure(Data); in this stub output data goes through the Success and
         * Failure constructors.
         */
        public static Result success() {
            return new Success();
        }

        public static Result failure() {
            return new Failure();
        }

        public static Result retry() {
            return new Retry();
        }

        public static final class Success extends Result {
            public Success() {
                this(Data.EMPTY);
            }

            public Success(Data outputData) {
                super(outputData);
            }
        }

        public static final class Failure extends Result {
            public Failure() {
                this(Data.EMPTY);
            }

            public Failure(Data outputData) {
                super(outputData);
            }
        }

        public static final class Retry extends Result {
            public Retry() {
                super(Data.EMPTY);
            }
        }
    }
}
