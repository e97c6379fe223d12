/*
 * Deferred retry of a status request. When run, it calls the owner's requestStatus with the same
 * result and refresh flag and the attempt number raised by one. The task itself sets no limit on
 * attempts.
 */
package app.update;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Calls {@link UpdateInstaller#requestStatus} again with the next attempt number.
 */
public final class RetryTask implements Runnable {
    public final UpdateInstaller owner;
    public final Result request;
    public final boolean forceRefresh;
    public final int attempt;

    public RetryTask(UpdateInstaller owner, Result request, boolean forceRefresh, int attempt) {
        this.owner = owner;
        this.request = request;
        this.forceRefresh = forceRefresh;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        // A task built with attempt 2 requests attempt 3.
        int nextAttempt = attempt + 1;
        owner.requestStatus(request, forceRefresh, nextAttempt);
    }
}
