/*
 * Carries one progress update for an UpdateInstaller and, when run, emits it to the owner's
 * listener as a map of phase, message, bytes received and total bytes. Nothing is sent when the
 * owner's cancelled flag is set.
 */
package app.update;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Reports update progress as one event on the owner's listener,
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
        // The flag is read when the task runs, not when it was created, so an update queued before
        // cancellation is dropped.
        if (!owner.cancelled) {
            owner.listener.emit(
                MapsKt.mapOf(
                    new Pair<>("phase", phase),
                    new Pair<>("message", message),
                    new Pair<>("bytesReceived", Long.valueOf(received)),
                    new Pair<>("totalBytes", Long.valueOf(total))
                )
            );
        }
    }
}
