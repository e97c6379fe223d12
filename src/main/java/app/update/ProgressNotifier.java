package app.update;

import t6.d_2;
import u6.u_2;

/**
 * Reports update progress as "onUpdateState" through the owner's listener,
 * unless the owner is cancelled.
 */
public final class ProgressNotifier implements Runnable {
    public final UpdateInstaller owner;
    public final String phase;
    public final String message;
    public final long received;
    public final long total;

    public ProgressNotifier(UpdateInstaller owner, String phase, String message, long received, long total) {
        this.owner = owner;
        this.phase = phase;
        this.message = message;
        this.received = received;
        this.total = total;
    }

    @Override
    public void run() {
        // The flag is read when the task runs, so updates posted before a cancel are dropped.
        if (!owner.cancelled) {
            owner.listener.a(
                "onUpdateState",
                u_2.d(
                    new d_2("phase", phase),
                    new d_2("message", message),
                    new d_2("received", Long.valueOf(received)),
                    new d_2("total", Long.valueOf(total))
                ),
                null
            );
        }
    }
}
