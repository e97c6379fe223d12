package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver.PendingResult;
import android.content.Context;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import scheduling.CallState;
import server.DeclineRoutes;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NativeCallDeclineQueueTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Map<String, Object> decline(String payload) {
        Map<String, Object> data = new HashMap<>();
        data.put("callId", "ignored");
        data.put("payload", payload);
        return data;
    }

    /** The unique work name: room and callee hashed. */
    private static String workName(String room, String callee) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((room + "|" + callee).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder("native-decline-");
        for (byte b : hash) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private List<WorkInfo> work(String room, String callee) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(workName(room, callee)).get();
    }

    @Test
    public void missingCalleeOrAddress_isRefusedAndReportedOnTheCallState() throws Exception {
        PendingResult noCallee = new PendingResult(0, null, null, 0, false, false, null, 0, 0);
        PendingResult noAt = new PendingResult(0, null, null, 0, false, false, null, 0, 0);

        NativeCallDeclineQueue.queueDecline(context,
                decline("{\"room_id\":\"room-r\",\"callerEmail\":\"a@example.com\",\"voipTicket\":\"t\"}"),
                new CallState(8, noCallee));
        NativeCallDeclineQueue.queueDecline(context,
                decline("{\"room_id\":\"room-r\",\"callerEmail\":\"alice\",\"calleeEmail\":\"b@example.com\",\"voipTicket\":\"t\"}"),
                new CallState(8, noAt));

        assertTrue(((ShadowBroadcastPendingResult) Shadow.extract(noCallee)).getFuture().isDone());
        assertTrue(((ShadowBroadcastPendingResult) Shadow.extract(noAt)).getFuture().isDone());
        assertEquals(Collections.emptyList(), work("room-r", ""));
        assertEquals(Collections.emptyList(), work("room-r", "b@example.com"));
    }

    @Test
    public void duplicateDeclines_collapseIntoOneUniqueWork() throws Exception {
        StubServer.start();
        DeclineRoutes.bind("ticket-d", "room-d");
        String payload = "{\"room_id\":\"room-d\",\"callerEmail\":\"a@example.com\","
                + "\"calleeEmail\":\"Bob@Example.com\",\"voipTicket\":\"ticket-d\"}";

        NativeCallDeclineQueue.queueDecline(context, decline(payload), null);
        NativeCallDeclineQueue.queueDecline(context, decline(payload.replace("Bob@", "bob@")), null);

        List<WorkInfo> infos = work("room-d", "bob@example.com");
        assertEquals(1, infos.size());
        for (int i = 0; i < 200 && !work("room-d", "bob@example.com").get(0).getState().isFinished(); i++) {
            Thread.sleep(50);
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work("room-d", "bob@example.com").get(0).getState());
        assertEquals(1, DeclineRoutes.declines("room-d"));
    }
}
