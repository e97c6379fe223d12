package app.call;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.NetworkRequestCompat;
import app.update.ValueTransformer;
import app.worker.TaskRunner;
import com.google.common.util.concurrent.MoreExecutors;
import com.tortedex.kac.NativeCallDeclineWorker;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import scheduling.CallState;
import text.MessageUtils;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class NativeCallDeclineQueue {
    /**
     * Builds a decline item and schedules it as unique background work. Every early exit and every
     * exception reports onFailure on cachedState when it is not null.
     */
    public static void queueDecline(Context context, Map<String, ? extends Object> data, CallState cachedState) {
        try {
            JSONObject payload;
            try {
                Object payloadObject = data.get("payload");
                String payloadString = payloadObject == null ? null : payloadObject.toString();
                // A missing or null payload entry parses as "{}", so the lookups below return
                // empty strings instead of throwing.
                payload = new JSONObject(payloadString == null ? "{}" : payloadString);
            } catch (Exception parseError) {
                // Fall back to an empty payload and use the plain map values instead
                payload = new JSONObject();
            }
            // Payload keys are tried in the order listed. The plain "callId" map entry is used
            // only when none of them gives a non-blank value.
            String room = firstNonEmpty(payload, "room_id", "roomId", "callId");
            if (MessageUtils.isBlank(room)) {
                Object value = data.get("callId");
                String text = value == null ? null : value.toString();
                room = text == null ? null : MessageUtils.trim(text).toString();
                if (room == null) {
                    room = "";
                }
            }
            String caller = firstNonEmpty(payload, "callerEmail", "callerId", "caller");
            if (MessageUtils.isBlank(caller)) {
                Object value2 = data.get("caller");
                String text2 = value2 == null ? null : value2.toString();
                caller = text2 == null ? null : MessageUtils.trim(text2).toString();
                if (caller == null) {
                    caller = "";
                }
            }
            // Locale.ROOT keeps lower-casing the same on every device locale, so the same address
            // always yields the same hash below.
            String callerNorm = caller.toLowerCase(Locale.ROOT);
            String calleeNorm = firstNonEmpty(payload, "calleeEmail", "calleeId", "receiverEmail").toLowerCase(Locale.ROOT);
            String groupUuid = firstNonEmpty(payload, "groupUUID", "group_uuid");
            // Caller and callee must both contain '@'. The callee has no map fallback, so a
            // payload without a callee key always stops here.
            if (MessageUtils.isBlank(room) || callerNorm.indexOf('@') < 0 || calleeNorm.indexOf('@') < 0) {
                Log.e("NativeCallDecline", "Missing room/caller/callee; decline cannot be queued");
                if (cachedState != null) {
                    cachedState.onFailure();
                }
                return;
            }
            Map<String, Object> queueItem = new LinkedHashMap<>();
            queueItem.put("room", room);
            queueItem.put("caller", callerNorm);
            queueItem.put("callee", calleeNorm);
            queueItem.put("group", groupUuid);
            queueItem.put("ticket", firstNonEmpty(payload, "voipTicket"));
            queueItem.put("createdAt", Long.valueOf(System.currentTimeMillis()));
            Data inputData = new Data(queueItem);
            Data.toByteArrayInternal(inputData);
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(NativeCallDeclineWorker.class);
            ((WorkSpec) builder.workSpec).inputData = inputData;
            LinkedHashSet triggerSet = new LinkedHashSet<>();
            NetworkRequestCompat networkSpec = new NetworkRequestCompat(null);
            Set triggers = Collections.unmodifiableSet(triggerSet);
            Constraints constraints = new Constraints(networkSpec, 2, false, false, false, false, -1L, -1L, triggers);
            ((WorkSpec) builder.workSpec).constraints = constraints;
            TimeUnit unit = TimeUnit.SECONDS;
            builder.setBackoffDelay(10L);
            // Expedited scheduling is requested only on API 31 and above.
            if (Build.VERSION.SDK_INT >= 31) {
                WorkSpec workSpec = (WorkSpec) builder.workSpec;
                workSpec.expedited = true;
                workSpec.outOfQuotaPolicy = 1;
            }
            // The unique work name is derived from room and callee so repeated declines collapse
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String idBase = room + "|" + calleeNorm;
            byte[] bytes = idBase.getBytes(Charsets.UTF_8);
            byte[] hash = digest.digest(bytes);
            String suffix = ArraysKt.joinToString(hash, "", "", "", -1, "...", new ValueTransformer(0));
            Context applicationContext = context.getApplicationContext();
            // The application context is passed so the work manager is not tied to a short-lived
            // component.
            Operation operation = WorkManager.getInstance(applicationContext).enqueueUnique("native-decline-" + suffix, builder.build());
            operation.future.addListener(new TaskRunner(operation, room, cachedState, 0), MoreExecutors.directExecutor());
        } catch (Exception error) {
            Log.e("NativeCallDecline", "Unable to queue decline", error);
            if (cachedState != null) {
                cachedState.onFailure();
            }
        }
    }

    /**
     * Returns the first value that is non-empty after trimming and is not the literal text "null".
     * Returns "" when no key matches, never null.
     */
    public static final String firstNonEmpty(JSONObject payload, String... keys) {
        for (String key : keys) {
            String value = payload.optString(key, "");
            String trimmed = MessageUtils.trim(value).toString();
            if (trimmed.length() > 0 && !trimmed.equals("null")) {
                return trimmed;
            }
        }
        return "";
    }
}
