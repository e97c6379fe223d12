/*
 * Handles a call notification action: it reads the call extras, falling back to an empty id and
 * the caller "Unknown", then ends and dismisses the call. For the decline action it also queues
 * the decline and dispatches onCallDeclined with the same payload map. The static callHandled flag
 * lets only the first action in a two-second window do this work.
 */
package com.tortedex.kac;

import scheduling.CallState;

import app.call.IncomingCallManager;
import app.call.NativeCallDeclineQueue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.update.CallRegistry;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Handles native call notification Decline tap. */
public final class CallActionReceiver extends BroadcastReceiver {
    public static final AtomicBoolean callHandled = new AtomicBoolean(false);

    @Override
    public void onReceive(Context context, Intent intent) {
        String callId = intent.getStringExtra("extra_call_id");
        if (callId == null) {
            callId = "";
        }
        String caller = intent.getStringExtra("extra_caller");
        if (caller == null) {
            caller = "Unknown";
        }
        String callerName = intent.getStringExtra("extra_display_name");
        String avatarUrl = intent.getStringExtra("extra_avatar_url");
        String payloadJson = intent.getStringExtra("extra_payload");

        // Ignore further actions until the guard is reset.
        boolean alreadyHandled = callHandled.getAndSet(true);
        if (alreadyHandled) {
            return;
        }

        // Reset flag after a delay so the next call can be handled.
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        // The flag is reset on the main looper 2000 ms later. A second action inside that window
        // is dropped even if it is for a different call.
        handler.postDelayed(() -> callHandled.set(false), 2000L);
        Map payload = MapsKt.mapOf(
                new Pair("callId", callId),
                new Pair("caller", caller),
                new Pair("callerName", callerName),
                new Pair("avatarUrl", avatarUrl),
                new Pair("payload", payloadJson));

        // A missing call id skips ending the call, but dismissCall still receives the empty id.
        if (!callId.isEmpty()) {
            IncomingCallManager.endIncomingCall(context, callId, "CallActionReceiver");
        }

        CallRegistry.dismissCall(context, callId);

        if ("com.tortedex.kac.ACTION_DECLINE".equals(intent.getAction())) {
            // Keep the broadcast alive while the decline is queued.
            PendingResult pendingResult = goAsync();
            // goAsync lets onReceive return while the queue holds the PendingResult, passed inside
            // the CallState, which keeps the broadcast open until it is finished.
            Context appContext = context.getApplicationContext();
            NativeCallDeclineQueue.queueDecline(
                    appContext,
                    payload,
                    new CallState(8, pendingResult));
            IncomingCallManager.dispatchCallAction("onCallDeclined", payload);
        }
    }

}
