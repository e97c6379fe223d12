package com.tortedex.kac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import app.call.ActiveCall;
import app.call.IncomingCallManager;
import app.update.CallStatusMonitor;
import call.PendingCallStore;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CallRoutes;
import server.StubServer;

/** Call pushes as FCM delivers them to CallFcmService, with the server stand-in answering call status. */
@RunWith(RobolectricTestRunner.class)
public class CallFcmServiceTest {
    private Application app;
    private NotificationManager manager;
    private String room;
    private String ticket;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        room = "room-" + System.nanoTime();
        ticket = "ticket-" + room;
    }

    @After
    public void tearDown() {
        if (!ActiveCall.currentCallId.isEmpty()) {
            IncomingCallManager.endIncomingCall(app, ActiveCall.currentCallId, "test end");
        }
        CallStatusMonitor.generation.incrementAndGet();
    }

    // J1
    @Test
    public void callPushRingsWithCallStyleNotificationAndLoadsAvatar() throws Exception {
        CallRoutes.ring(room, ticket);
        CallRoutes.putAvatar("/avatars/" + room + ".png", png());
        push("type", "incoming_call", "room_id", room, "callerName", "Alice", "callerId", "alice@example",
                "voipTicket", ticket, "avatarUrl", "/avatars/" + room + ".png");

        Notification n = incoming(room);
        assertNotNull(n);
        assertEquals("calls_v2", n.getChannelId());
        assertNotNull(manager.getNotificationChannel("calls_v2"));
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(room, full.getStringExtra("extra_call_id"));
        PendingIntent answer = n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
        assertEquals("com.tortedex.kac.ACTION_ACCEPT", shadowOf(answer).getSavedIntent().getAction());
        PendingIntent decline = n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
        assertTrue(shadowOf(decline).isBroadcastIntent());
        assertEquals("com.tortedex.kac.ACTION_DECLINE", shadowOf(decline).getSavedIntent().getAction());
        assertEquals(RingingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        until(() -> incoming(room).getLargeIcon() != null);
    }

    // J2
    @Test
    public void missedCallPushEndsRingingAndPostsMissedCallNotice() {
        push("type", "call", "room_id", room, "callerName", "Bob");
        assertNotNull(incoming(room));

        push("type", "missed_call", "room_id", room, "callerName", "Bob", "callType", "video");

        assertNull(incoming(room));
        assertEquals("", ActiveCall.currentCallId);
        assertEquals(RingingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Notification missed = shadowOf(manager).getAllNotifications().stream()
                .filter(x -> "missed_calls_v2".equals(x.getChannelId())).findFirst().orElse(null);
        assertNotNull(missed);
        assertEquals("Missed video call", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You missed a video call from Bob", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void endPushForOlderRoomKeepsRingingCallForRoomlessCancel() {
        push("type", "call", "room_id", room, "callerName", "Bob");

        push("type", "missed_call", "room_id", room + "-older");

        assertNotNull(incoming(room));
        assertEquals(room, ActiveCall.currentCallId);
        push("type", "cancel_call");
        assertNull(incoming(room));
        assertEquals("", ActiveCall.currentCallId);
    }

    // J3
    @Test
    public void serverStatusDeclinedEndsTheCall() {
        ringWithTicket();
        CallRoutes.setStatus(room, "declined");

        until(() -> incoming(room) == null);
        assertEquals("", ActiveCall.currentCallId);
        assertEquals(RingingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void secondPushForRoomWithin3sIsDropped() throws Exception {
        push("type", "call", "room_id", room, "meeting_code", "first");
        IncomingCallManager.endIncomingCall(app, room, "test end");

        push("type", "call", "room_id", room, "meeting_code", "second");

        assertNull(incoming(room));
        assertEquals("first", new JSONObject(PendingCallStore.pendingCall).getString("meeting_code"));
    }

    @Test
    public void callPushForRoomAnsweredElsewhereDoesNotRing() {
        push("type", "answered_elsewhere", "room_id", room, "answeredDevice", "other-device");

        push("type", "call", "room_id", room);

        assertNull(incoming(room));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void answeringDeviceIgnoresItsOwnAnsweredElsewherePush() {
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.call_device_id", "dev-1").commit();
        push("type", "call", "room_id", room);

        push("type", "answered_elsewhere", "room_id", room, "answeredDevice", "dev-1");

        assertNotNull(incoming(room));
        assertEquals(room, ActiveCall.currentCallId);
    }

    @Test
    public void callPushIsDroppedWhenTicketStatusIsNotRinging() {
        CallRoutes.ring(room, ticket);
        CallRoutes.setStatus(room, "accepted");

        push("type", "call", "room_id", room, "voipTicket", ticket);

        assertNull(incoming(room));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void status410EndsTheCall() {
        ringWithTicket();
        CallRoutes.expire(room);

        until(() -> incoming(room) == null);
    }

    @Test
    public void status404WithUnavailableTextEndsTheCall() {
        ringWithTicket();
        CallRoutes.forget(room);

        until(() -> incoming(room) == null);
    }

    @Test
    public void status404WithOtherErrorKeepsRinging() {
        // Saved login with a device the server does not know: 404 "Device not registered".
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.auth_jwt_token", "jwt-1").putString("flutter.call_device_id", "dev-unknown").commit();
        push("type", "call", "room_id", room);

        until(() -> CallRoutes.statusChecks(room) >= 3);
        assertNotNull(incoming(room));
    }

    @Test
    public void unknownStatusKeepsRinging() {
        ringWithTicket();
        CallRoutes.setStatus(room, "connecting");
        int before = CallRoutes.statusChecks(room);

        until(() -> CallRoutes.statusChecks(room) >= before + 2);
        assertNotNull(incoming(room));
    }

    @Test
    public void endPushWithOtherSpellingOfRoomStopsPolling() {
        room = " Annex-" + System.nanoTime() + " ";
        ringWithTicket();

        push("type", "end_call", "room_id", room.trim().toLowerCase());

        assertNull(incoming(room));
        int checks = CallRoutes.statusChecks(room);
        long later = SystemClock.uptimeMillis() + 5000;
        until(() -> SystemClock.uptimeMillis() > later);
        assertEquals(checks, CallRoutes.statusChecks(room));
    }

    @Test
    public void newerCallStopsTheEarlierWatch() {
        String first = room;
        ringWithTicket();
        room = "room-" + System.nanoTime();
        ticket = "ticket-" + room;
        ringWithTicket();
        int checks = CallRoutes.statusChecks(first);
        CallRoutes.setStatus(first, "declined");

        int before = CallRoutes.statusChecks(room);
        until(() -> CallRoutes.statusChecks(room) >= before + 2);
        assertEquals(checks, CallRoutes.statusChecks(first));
        assertEquals(room, ActiveCall.currentCallId);
    }

    /** Rings room with a ticket and waits for the watcher's first status check (the push made one). */
    private void ringWithTicket() {
        CallRoutes.ring(room, ticket);
        push("type", "call", "room_id", room, "callerName", "Carol", "voipTicket", ticket);
        assertNotNull(incoming(room));
        String watched = room;
        until(() -> CallRoutes.statusChecks(watched) >= 2);
    }

    private void push(String... data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        CallFcmService service = Robolectric.buildService(CallFcmService.class, intent).create().startCommand(0, 1).get();
        until(() -> shadowOf(service).isStoppedBySelf());
    }

    private Notification incoming(String roomId) {
        return shadowOf(manager).getNotification(456321 + ActiveCall.notificationKey(roomId).hashCode());
    }

    /** Runs main-thread work and moves its clock on (50 ms per step) until the condition holds. */
    private static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("condition not reached");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(5, 5, 0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
