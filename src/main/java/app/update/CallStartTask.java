package app.update;

import app.call.ActiveCall;

import android.content.Context;

/**
 * Starts call-status watching when the given id matches the current call id.
 */
public final class CallStartTask implements Runnable {
    public final String action;
    public final Context context;
    public final String callerName;
    public final boolean isVideo;
    public final String roomId;
    public final String token;
    public final String ownerName;

    public CallStartTask(String action, Context context, String callerName, boolean isVideo, String roomId, String token, String ownerName){
        this.action = action;
        this.context = context;
        this.callerName = callerName;
        this.isVideo = isVideo;
        this.roomId = roomId;
        this.token = token;
        this.ownerName = ownerName;
    }

    @Override
    public void run() {
        String action=this.action;
        Context context=this.context;
        String callerName = this.callerName;
        boolean isVideo = this.isVideo;
        String roomId = this.roomId;
        String token = this.token;
        String ownerName = this.ownerName;

        // Runs only when action, the room id, equals the current call id, ignoring case.
        if (!action.equalsIgnoreCase(ActiveCall.currentCallId)) {
            return;
        }
        // Supersede any previous poll loop before starting a new one.
        CallStatusWatcher task = CallStatusMonitor.lastTask;
        if(task!=null)CallStatusMonitor.mainHandler.removeCallbacks(task);
        // Incrementing generation makes tasks from the previous loop stop when they next run.
        long id = CallStatusMonitor.generation.incrementAndGet();
        CallStatusMonitor.currentRoom = action;
        // The application context lets the poll loop outlive the calling component.
        Context appCtx = context.getApplicationContext();
        // The watch deadline is 65 s from now, e.g. started at 1,000,000 ms it ends at 1,065,000
        // ms.
        CallStatusMonitor.startStatusCheck(id, System.currentTimeMillis() + 65_000L, callerName, isVideo, roomId, token, ownerName, action, appCtx);
    }
}
