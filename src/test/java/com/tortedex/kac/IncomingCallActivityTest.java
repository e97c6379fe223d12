package com.tortedex.kac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    private IncomingCallActivity screen;

    @Before
    public void showScreen() {
        MainActivity.methodChannel = null;
        MainActivity.lastEntry = null;
        Context context = RuntimeEnvironment.getApplication();
        // As the notification's full-screen intent starts it.
        Intent intent = new Intent(context, IncomingCallActivity.class)
                .putExtra("extra_call_id", "room-1")
                .putExtra("extra_caller", "alice@example.com")
                .putExtra("extra_display_name", "Alice")
                .putExtra("extra_payload", "{\"room_id\":\"room-1\"}");
        screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    @Test
    public void accept_opensMainActivityWithTheCallAndAcceptAction() {
        assertEquals("Alice", ((TextView) screen.findViewById(R.id.caller_name)).getText().toString());

        screen.findViewById(R.id.accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(screen.findViewById(R.id.accept_button).isEnabled());
        assertFalse(screen.findViewById(R.id.decline_button).isEnabled());
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.tortedex.kac.ACTION_ACCEPT", started.getAction());
        assertEquals("accept", started.getStringExtra("call_action"));
        assertEquals("room-1", started.getStringExtra("extra_call_id"));
        assertEquals("alice@example.com", started.getStringExtra("extra_caller"));
        assertEquals("{\"room_id\":\"room-1\"}", started.getStringExtra("extra_payload"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void decline_tellsFlutterOnCallDeclinedWithTheFiveValues() {
        screen.findViewById(R.id.decline_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("onCallDeclined", MainActivity.lastEntry.getFirst());
        Map<?, ?> values = MainActivity.lastEntry.getSecond();
        assertEquals("room-1", values.get("callId"));
        assertEquals("alice@example.com", values.get("caller"));
        assertEquals("Alice", values.get("callerName"));
        assertTrue(values.containsKey("avatarUrl"));
        assertEquals("{\"room_id\":\"room-1\"}", values.get("payload"));
        assertTrue(screen.isFinishing());
    }
}
