/*
 * One step of a polling loop that watches an incoming call. When its generation id still matches
 * the monitor's counter, it either ends the call if the shared flag is set, or posts a new
 * CallStatusWatcher on the main handler 1.5 seconds later. It records that watcher as the last
 * task so that a later start can cancel it.
 */
package app.update;

import app.call.IncomingCallManager;

import android.content.Context;

import kotlin.jvm.internal.Ref;

/**
 * Ends the incoming call when the flag is set; otherwise schedules the next status check.
 */
public final class CallTimeoutTask implements Runnable {
    public final long expectedId;
    public final Ref.BooleanRef state;
    public final Context context;
    public final String sessionKey;
    public final long duration;
    public final String callerName;
    public final boolean isVideo;
    public final String roomId;
    public final String token;
    public final String ownerName;

    public CallTimeoutTask(long expectedId, Ref.BooleanRef state, Context context, String sessionKey, long duration, String callerName, boolean isVideo, String roomId, String token, String ownerName){
        this.expectedId = expectedId;
        this.state = state;
        this.context = context;
        this.sessionKey = sessionKey;
        this.duration = duration;
        this.callerName = callerName;
        this.isVideo = isVideo;
        this.roomId = roomId;
        this.token = token;
        this.ownerName = ownerName;
    }

    @Override
    public void run() {
        // CallStartTask raises the counter when it starts a newer loop, so a stale task stops here
        // without ending the call or rescheduling.
        if (CallStatusMonitor.generation.get() != expectedId) return;
        // The flag's element is read when the task runs, so a change made through the shared
        // reference before then is seen.
        if(state.element){
            IncomingCallManager.endIncomingCall(context, sessionKey, "server call-status watcher");
            return;
        }
        // Not ended yet: check again in 1.5 s.
        CallStatusWatcher task = new CallStatusWatcher(expectedId,duration,callerName,isVideo,roomId,token,ownerName,sessionKey,context);
        // Stored so that removeCallbacks can cancel the pending watcher later.
        CallStatusMonitor.lastTask=task;
        CallStatusMonitor.mainHandler.postDelayed(task, 1500);
    }
}
