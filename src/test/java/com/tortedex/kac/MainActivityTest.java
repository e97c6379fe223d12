package com.tortedex.kac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;
import app.call.ActiveCall;
import app.call.IncomingCallManager;
import app.call.PendingCallEvent;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The Dart side's end of one call. */
    static final class Reply implements Result {
        Object value;
        String code;

        @Override public void success(Object result) { value = result; code = "success"; }
        @Override public void error(String errorCode, String message, Object details) { code = errorCode; }
        @Override public void notImplemented() { code = "notImplemented"; }
    }

    @Before
    public void reset() {
        MainActivity.methodChannel = null;
        MainActivity.lastEntry = null;
        MainActivity.joinLink = null;
        MainActivity.handledFlag.set(false);
        PendingCallEvent.payload = null;
    }

    private static Reply call(MainActivity activity, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().callFromDart(MainActivity.CHANNEL, method, arguments, reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void channelRoundTrip_answersCallDiagnosticsInfo() {
        MainActivity activity = start(null);
        assertTrue(activity.getFlutterEngine().handlers.keySet()
                .containsAll(List.of(MainActivity.CHANNEL, MainActivity.UPDATE_CHANNEL)));

        Map<?, ?> info = (Map<?, ?>) call(activity, "callDiagnosticsInfo", null).value;

        assertEquals("1.0 (1)", info.get("version"));
        assertTrue(((String) info.get("device")).contains(" / Android "));
    }

    @Test
    public void acceptIntent_keepsThePendingEventAndEndsTheRingingCall() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IncomingCallManager.INSTANCE.showIncomingCall(context, "room-1", "alice@example.com", "{}", "Alice", null);
        Intent accept = new Intent(context, MainActivity.class)
                .setAction("com.tortedex.kac.ACTION_ACCEPT")
                .putExtra("extra_call_id", "room-1")
                .putExtra("extra_caller", "alice@example.com")
                .putExtra("extra_display_name", "Alice")
                .putExtra("extra_payload", "{}")
                .putExtra("call_action", "accept");

        MainActivity activity = start(accept);

        JSONObject event = new JSONObject(PendingCallEvent.payload);
        assertEquals("accept", event.getString("action"));
        assertEquals("room-1", event.getString("callId"));
        assertEquals("Alice", event.getString("callerName"));
        // ActionRunnable 4 ended the ringing call and lowered the flag.
        assertEquals("", ActiveCall.currentCallId);
        assertFalse(MainActivity.handledFlag.get());
        assertEquals(event.toString(), call(activity, "getPendingCallEventAndClear", null).value);
        assertNull(PendingCallEvent.payload);
    }

    @Test
    public void uncaughtException_storesTheCrashForTheSessionRoom() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.set(error));
        try {
            SharedPreferences prefs = RuntimeEnvironment.getApplication()
                    .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            prefs.edit().putString("flutter.call_diagnostics_session",
                    "{\"roomId\":\"room-7\",\"owner\":\"bob@example.com\"}").commit();
            start(null);

            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();

            JSONObject stored = new JSONObject(prefs.getString("flutter.call_diagnostics_native_crash", null));
            assertEquals("room-7", stored.getString("roomId"));
            assertEquals("bob@example.com", stored.getString("owner"));
            assertEquals("native_uncaught", stored.getString("stage"));
            assertTrue(stored.getString("message").contains("boom"));
            // The previous handler still gets the crash.
            assertEquals("boom", passedOn.get().getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void blankRoomId_storesNoCrash() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        try {
            SharedPreferences prefs = RuntimeEnvironment.getApplication()
                    .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            prefs.edit().putString("flutter.call_diagnostics_session", "{\"roomId\":\"  \"}").commit();
            start(null);

            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("x"));

            assertFalse(prefs.contains("flutter.call_diagnostics_native_crash"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void joinLink_isHandedOutOnce() {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://meet.example/join/abc")));

        assertEquals("https://meet.example/join/abc", call(activity, "getPendingJoinLinkAndClear", null).value);
        assertNull(call(activity, "getPendingJoinLinkAndClear", null).value);
    }

    @Test
    public void missingIsActive_disablesPip() {
        MainActivity activity = start(null);
        call(activity, "setCallActive", Collections.singletonMap("isActive", true));
        assertTrue(activity.pipEnabled);

        Reply reply = call(activity, "setCallActive", Collections.emptyMap());

        assertEquals(true, reply.value);
        assertFalse(activity.pipEnabled);
        assertEquals(false, call(activity, "enterPipMode", null).value);
    }

    @Test
    public void unknownMethod_isNotImplemented() {
        assertEquals("notImplemented", call(start(null), "noSuchMethod", null).code);
    }

    @Test
    public void endIncomingCall_endsTheRingingCallAndClearsTheWindowFlags() {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity activity = start(null);
        IncomingCallManager.INSTANCE.showIncomingCall(context, "room-2", "carol@example.com", "{}", "Carol", null);
        activity.setShowWhenLocked(true);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Reply reply = call(activity, "endIncomingCall", Collections.singletonMap("callId", "room-2"));

        assertEquals(true, reply.value);
        assertEquals("", ActiveCall.currentCallId);
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void keptCallAction_isDeliveredOnceTheChannelExists() {
        Map<String, String> values = Collections.singletonMap("callId", "room-3");
        IncomingCallManager.INSTANCE.dispatchCallAction("onCallDeclined", values);
        assertNotNull(MainActivity.lastEntry);

        MainActivity activity = start(null);

        assertNull(MainActivity.lastEntry);
        List<Object[]> sent = activity.getFlutterEngine().sentToDart;
        assertEquals(1, sent.size());
        assertEquals(MainActivity.CHANNEL, sent.get(0)[0]);
        MethodCall delivered = (MethodCall) sent.get(0)[1];
        assertEquals("onCallDeclined", delivered.method);
        assertSame(values, delivered.arguments);
    }
}
