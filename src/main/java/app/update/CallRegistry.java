package app.update;

import app.call.ActiveCall;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/** In-memory registry of call ids. */
public abstract class CallRegistry {
    /**
     * Single operations are thread-safe. Iterating needs a synchronized block on the set.
     */
    public static final Set<String> pendingCallIds = Collections.synchronizedSet(new LinkedHashSet<String>());
    public static final Map<String, Long> callCache = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Removes a call id from the pending set. Tolerates {@code null}/empty ids.
     */
    public static void dismissCall(Context ctx, String callId) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        if (callId == null || callId.isEmpty()) return;
        // Ids are normalized first, so raw and logical forms remove the same entry.
        String logicalId = ActiveCall.notificationKey(callId);
        pendingCallIds.remove(logicalId);
    }
}
