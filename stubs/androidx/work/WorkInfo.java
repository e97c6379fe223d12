// Stand-in for WorkManager's WorkInfo: one work's state, tags, attempt count, progress and output.
package androidx.work;

/**
 * This stub has no getId or getTags, both of which WorkManager's WorkInfo offers.
 */
public final class WorkInfo {
    public enum State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED;

        public boolean isFinished() {
            return this == SUCCEEDED || this == FAILED || this == CANCELLED;
        }
    }

    private final State state;
    private final Data outputData;
    private final Data progress;
    private final int runAttemptCount;

    WorkInfo(State state, Data outputData, Data progress, int runAttemptCount) {
        this.state = state;
        this.outputData = outputData;
        this.progress = progress;
        this.runAttemptCount = runAttemptCount;
    }

    public State getState() {
        return state;
    }

    public Data getOutputData() {
        return outputData;
    }

    public Data getProgress() {
        return progress;
    }

    public int getRunAttemptCount() {
        return runAttemptCount;
    }
}
