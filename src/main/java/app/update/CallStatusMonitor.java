package app.update;

import app.call.ActiveCall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared state of the call-status watch chain: CallStartTask starts a generation, each
 * CallStatusWatcher run asks the server once off the main thread, and CallTimeoutTask ends the
 * call or schedules the next check.
 */
public final class CallStatusMonitor {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Bumped by each start and by cancelForRoom; tasks of an older generation stop. */
    public static final AtomicLong generation = new AtomicLong();
    /** The next check posted by CallTimeoutTask, so it can be removed before it runs. */
    public static volatile CallStatusWatcher lastTask;
    public static volatile String currentRoom;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private CallStatusMonitor() {}

    /** Runs one status request off the main thread, unless id is stale or the deadline has passed. */
    public static void startStatusCheck(long id, long deadline, String url, boolean useSession, String bearer,
                                        String cookie, String ticket, String roomId, Context context) {
        if (generation.get() != id || System.currentTimeMillis() > deadline) return;
        executor.execute(new CallStatusWatcher(id, url, useSession, bearer, cookie, ticket, roomId, context, deadline));
    }

    /** Stops the watch chain when it watches roomId. */
    public static void cancelForRoom(String roomId) {
        String room = currentRoom;
        if (room == null || roomId == null
                || !ActiveCall.notificationKey(room).equals(ActiveCall.notificationKey(roomId))) return;
        generation.incrementAndGet();
        currentRoom = null;
        new CleanupTask(1).run();
    }
}
