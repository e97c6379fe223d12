// Stand-in for WorkManager: keeps unique work by name in memory, runs each Worker on a background thread with its
// input data, schedules retries with the request's backoff and reports WorkInfo (state, attempts, progress, output).
package androidx.work;

import android.content.Context;
import android.util.Log;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static WorkManager instance;

    /** The application's context; a newer Application (a new test's) takes over. */
    private volatile Context context;
    private final Map<String, Entry> unique = new HashMap<>();
    private final ThreadFactory daemons = runnable -> {
        Thread thread = new Thread(runnable, "WorkManager-worker");
        thread.setDaemon(true);
        return thread;
    };
    private final ExecutorService workers = Executors.newFixedThreadPool(4, daemons);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemons);

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // One per process, as WorkManager is: a new Application (a new test) gets a fresh one.
        if (instance == null || instance.context != app) instance = new WorkManager(app);
        return instance;
    }

    /** Enqueues request as the only work under name; unfinished work already there is cancelled and replaced. */
    public Operation enqueueUnique(String name, OneTimeWorkRequest request) {
        // Always acts like ExistingWorkPolicy.REPLACE, where WorkManager's enqueueUniqueWork takes
        // the policy as an argument; entries live only in the unique map, so nothing outlasts the
        // process.
        Operation operation = new Operation();
        try {
            Entry entry = new Entry(request);
            synchronized (this) {
                Entry old = unique.get(name);
                if (old != null) cancel(old);
                unique.put(name, entry);
                // The first run has no delay and ignores the spec's constraints and expedited
                // flag, where WorkManager holds work until its constraints are met.
                schedule(entry, 0L);
            }
            operation.settable.set(null);
        } catch (RuntimeException error) {
            operation.settable.setException(error);
        }
        return operation;
    }

    public Operation cancelUniqueWork(String name) {
        Operation operation = new Operation();
        synchronized (this) {
            Entry entry = unique.get(name);
            if (entry != null) cancel(entry);
        }
        operation.settable.set(null);
        return operation;
    }

    /** The work under name (at most one), or an empty list. */
    public synchronized ListenableFuture<List<WorkInfo>> getWorkInfosForUniqueWork(String name) {
        Entry entry = unique.get(name);
        List<WorkInfo> infos = new ArrayList<>();
        if (entry != null) {
            infos.add(new WorkInfo(entry.state, entry.output,
                    entry.state == WorkInfo.State.RUNNING ? entry.progress : Data.EMPTY,
                    entry.runAttemptCount));
        }
        return Futures.immediateFuture(Collections.unmodifiableList(infos));
    }

    private void cancel(Entry entry) {
        if (entry.state.isFinished()) return;
        entry.state = WorkInfo.State.CANCELLED;
        if (entry.pending != null) entry.pending.cancel(false);
        if (entry.worker != null) entry.worker.stop();
    }

    private void schedule(Entry entry, long delayMillis) {
        entry.pending = timer.schedule(() -> workers.execute(() -> run(entry)), delayMillis, TimeUnit.MILLISECONDS);
    }

    private void run(Entry entry) {
        Worker worker;
        synchronized (this) {
            if (entry.state != WorkInfo.State.ENQUEUED) return;
            entry.state = WorkInfo.State.RUNNING;
            entry.progress = Data.EMPTY;
            WorkerParameters params = new WorkerParameters(entry.request.workSpec.inputData, entry.runAttemptCount, entry);
            try {
                // Only a Worker subclass with a public (Context, WorkerParameters) constructor can
                // run here; any other ListenableWorker fails the cast and the work becomes FAILED,
                // where WorkManager builds workers through its WorkerFactory and calls startWork.
                worker = (Worker) entry.request.workSpec.workerClass
                        .getConstructor(Context.class, WorkerParameters.class).newInstance(context, params);
            } catch (ReflectiveOperationException | RuntimeException error) {
                Log.e("WM-WorkerWrapper", "Could not create worker " + entry.request.workSpec.workerClass, error);
                entry.state = WorkInfo.State.FAILED;
                return;
            }
            entry.worker = worker;
        }
        ListenableWorker.Result result;
        try {
            result = worker.doWork();
        } catch (Throwable error) {
            Log.e("WM-WorkerWrapper", "Worker threw", error);
            result = ListenableWorker.Result.failure();
        }
        synchronized (this) {
            entry.worker = null;
            if (entry.state != WorkInfo.State.RUNNING) return;
            if (result instanceof ListenableWorker.Result.Retry) {
                entry.runAttemptCount++;
                entry.state = WorkInfo.State.ENQUEUED;
                schedule(entry, entry.request.workSpec.backoffMillis(entry.runAttemptCount));
            } else {
                entry.output = result == null ? Data.EMPTY : result.getOutputData();
                entry.state = result instanceof ListenableWorker.Result.Success
                        ? WorkInfo.State.SUCCEEDED : WorkInfo.State.FAILED;
            }
        }
    }

    static final class Entry {
        final OneTimeWorkRequest request;
        volatile WorkInfo.State state = WorkInfo.State.ENQUEUED;
        volatile Data progress = Data.EMPTY;
        volatile Data output = Data.EMPTY;
        int runAttemptCount;
        ScheduledFuture<?> pending;
        Worker worker;

        Entry(OneTimeWorkRequest request) {
            this.request = request;
        }
    }
}
