/*
 * Runs one small action chosen by an integer. 0 clears the receiver's handled flag, 1 cancels and
 * forgets the pending call-status watcher, and 2 and 3 call EGL connection helpers. Any other
 * value does nothing.
 */
package app.update;

import com.tortedex.kac.CallActionReceiver;

import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;

/**
 * Runs one of several small actions, chosen by the action number.
 */
public final class CleanupTask implements Runnable {
    public final int action;

    public CleanupTask(int action){
        this.action = action;
    }

    @Override
    public void run() {
        if(action == 0) CallActionReceiver.callHandled.set(false);
        else if(action == 1) {
            CallStatusWatcher t = CallStatusMonitor.lastTask;
            if (t != null) CallStatusMonitor.mainHandler.removeCallbacks(t);
            // Cleared even when t was null, so no stale reference to a finished watcher stays
            // behind.
            CallStatusMonitor.lastTask = null;
        } else if(action == 2) EglBase10Impl.EglConnection.a();
        else if(action == 3) EglBase14Impl.EglConnection.b();
    }
}
