// Stand-in for the run-loop action of OnDisconnect.cancel (variant 16).
package disconnect;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class DisconnectAction implements Runnable {
    private final OnDisconnect target;
    private final TaskCompletionSource done;

    public DisconnectAction(int variant, OnDisconnect target, TaskCompletionSource done, boolean flag) {
        this.target = target;
        this.done = done;
    }

    @Override
    public void run() {
        target.repo.onDisconnectCancel(target.path, done);
    }
}
