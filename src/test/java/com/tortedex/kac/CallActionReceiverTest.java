package com.tortedex.kac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import app.call.ActiveCall;
import app.call.IncomingCallManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.CallRoutes;
import server.DeclineRoutes;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CallActionReceiverTest {
    @Test
    public void decline_endsTheCallAndReachesTheServer() throws Exception {
        StubServer.start();
        CallRoutes.ring("room-5", "ticket-5");
        DeclineRoutes.bind("ticket-5", "room-5");
        MainActivity.methodChannel = null;
        CallActionReceiver.callHandled.set(false);
        Context context = RuntimeEnvironment.getApplication();
        String payload = "{\"room_id\":\"room-5\",\"callerEmail\":\"Alice@Example.com\","
                + "\"calleeEmail\":\"bob@example.com\",\"voipTicket\":\"ticket-5\"}";
        IncomingCallManager.INSTANCE.showIncomingCall(context, "room-5", "Alice@Example.com", payload, "Alice", null);

        // As the notification's Decline action delivers it.
        context.sendBroadcast(new Intent(context, CallActionReceiver.class)
                .setAction("com.tortedex.kac.ACTION_DECLINE")
                .putExtra("extra_call_id", "room-5")
                .putExtra("extra_caller", "Alice@Example.com")
                .putExtra("extra_display_name", "Alice")
                .putExtra("extra_payload", payload));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", ActiveCall.currentCallId);
        assertEquals("onCallDeclined", MainActivity.lastEntry.getFirst());
        for (int i = 0; i < 200 && DeclineRoutes.declines("room-5") == 0; i++) Thread.sleep(50);
        assertEquals(1, DeclineRoutes.declines("room-5"));
    }
}
