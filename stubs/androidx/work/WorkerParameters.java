// Stand-in for WorkManager's WorkerParameters: what one run of a worker gets.
package androidx.work;

public final class WorkerParameters {
    public final Data inputData;
    public final int runAttemptCount;
    /** The WorkManager entry the run belongs to (null when a worker is built by hand); it takes progress. */
    final WorkManager.Entry entry;

    public WorkerParameters(Data inputData, int runAttemptCount) {
        this(inputData, runAttemptCount, null);
    }

    WorkerParameters(Data inputData, int runAttemptCount, WorkManager.Entry entry) {
        this.inputData = inputData;
        this.runAttemptCount = runAttemptCount;
        this.entry = entry;
    }
}
