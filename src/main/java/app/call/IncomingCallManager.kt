/*
 * Runs the native side of an incoming call. showIncomingCall filters repeats, records the call in
 * ActiveCall and CallRegistry, and starts RingingService. It then posts a call-style notification
 * with full-screen, accept and decline intents, and starts avatar loading, a 60-second timeout
 * runnable and a status-polling task. endIncomingCall takes those same pieces down and resets the
 * shared state. Both methods find the notification id as NOTIFICATION_ID plus the hash of
 * ActiveCall.notificationKey, so the two must always use that same formula. dispatchCallAction
 * forwards actions to Flutter through MainActivity.methodChannel, or keeps the latest one while
 * that channel is null.
 */
package app.call

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.dispatch2.ActionRunnable
import app.update.AvatarLoader
import app.update.CallRegistry
import app.update.CallStartTask
import app.update.CallStatusMonitor
import app.update.CallerPhotoUpdater
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import call.PendingCallStore
import app.worker.TaskRunner
import com.dexterous.flutterlocalnotifications.a_2
import com.tortedex.kac.CallActionReceiver
import com.tortedex.kac.IncomingCallActivity
import com.tortedex.kac.MainActivity
import com.tortedex.kac.RingingService
import io.flutter.view.r_2
import org.json.JSONObject
import java.net.URLEncoder

object IncomingCallManager {
    /**
     * Clears the in-memory state of the current call.
     */
    @JvmStatic
    fun resetCallState() {
        // The pending key, caller and call id are cleared, the media type goes back to "audio",
        // and handledFlag is lowered, so the next showIncomingCall starts clean.
        ActiveCall.pendingKey = null
        ActiveCall.mediaType = "audio"
        ActiveCall.defaultCaller = ""
        ActiveCall.currentCallId = ""
        MainActivity.handledFlag.set(false)
    }

    /**
     * Forgets the call after an end-type push: the in-memory call state and the pending call
     * payload, so a later push without a room id does not target the ended call. A call that is
     * still current was not the one ended (a push for an older room), so it is left as it is.
     */
    fun clearActiveCall() {
        if (ActiveCall.currentCallId.isNotBlank()) return
        resetCallState()
        PendingCallStore.clear()
    }

    /**
     * Ends the incoming call identified by [callId]. A dismissal for a call
     * other than the current one only clears that call's notification and
     * registry entry.
     */
    @JvmStatic
    fun endIncomingCall(context: Context, callId: String, reason: String): Boolean {
        // When callId is blank, nothing is touched and false is returned.
        if (callId.isBlank()) return false
        val callKey = ActiveCall.notificationKey(callId)
        val currentKey = ActiveCall.notificationKey(ActiveCall.currentCallId)
        // The stale-call branch applies only when the current call id is not blank and the two
        // notification keys differ. In that case only that call's notification and registry entry
        // are removed, while the ringing service, timers and ActiveCall are left alone.
        if (!ActiveCall.currentCallId.isBlank() && callKey != currentKey) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // This is the same id showIncomingCall used: key hash plus NOTIFICATION_ID, where any
            // Int overflow wraps the same way in both places.
            manager?.cancel(callKey.hashCode() + NOTIFICATION_ID)
            CallRegistry.dismissCall(context, callId)
            Log.d("IncomingCall", "Ignored dismissal for an older incoming call")
            return false
        }
        CallStatusMonitor.cancelForRoom(callId)
        // This bumps the counter whose value showIncomingCall captures and passes to
        // CallerPhotoUpdater.
        MainActivity.intentCounter.incrementAndGet()
        Log.d("IncomingCall", "endIncomingCall called by: $reason with callId: $callId")
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        if (callId.isNotEmpty()) notificationManager?.cancel(callKey.hashCode() + NOTIFICATION_ID)
        if (ActiveCall.currentCallId.isNotEmpty()) notificationManager?.cancel(currentKey.hashCode() + NOTIFICATION_ID)
        notificationManager?.cancel(OUTGOING_NOTIFICATION_ID)
        // This removes the 60-second ActionRunnable that showIncomingCall posted for this call.
        MainActivity.pendingActionRunnable?.let { MainActivity.mainHandler?.removeCallbacks(it) }
        context.stopService(Intent(context, RingingService::class.java))
        // Both ids are dismissed before resetCallState runs, because resetCallState blanks
        // currentCallId and the second dismissal would then lose its target.
        CallRegistry.dismissCall(context, callId)
        CallRegistry.dismissCall(context, ActiveCall.currentCallId)
        resetCallState()
        try {
            // setPackage keeps the cancel broadcast inside this app.
            context.sendBroadcast(
                Intent("com.tortedex.kac.ACTION_CANCEL_CALL").setPackage(context.packageName)
            )
        } catch (e: Exception) {
            Log.e("IncomingCall", "Failed to broadcast cancel", e)
        }
        val activity = IncomingCallActivity.instance
        // runOnUiThread lets this method be called from any thread and still finish the activity
        // on its UI thread.
        activity?.runOnUiThread {
            activity.finishAndRemoveTask()
        }
        return true
    }

    /**
     * Sends a native call notification action to Flutter, or caches it while
     * the channel is not ready yet.
     */
    @JvmStatic
    fun dispatchCallAction(action: String, map: Map<*, *>) {
        val channel = MainActivity.methodChannel
        if (channel != null) {
            // TaskRunner is posted to the main looper with the action name and map when the
            // channel exists.
            Handler(Looper.getMainLooper()).post(TaskRunner(channel, action, map, 29))
            return
        }
        Log.w("IncomingCall", "Channel not ready, caching pending action: $action")
        // Only one action is cached: a later call while the channel is null overwrites lastEntry.
        MainActivity.lastEntry = Pair(action, map)
    }

    /**
     * payload is the call's JSON; displayName and avatarUrl are optional. Returns false when the
     * call is already current or was filtered as a repeat; otherwise returns true after posting the
     * notification.
     */
    fun showIncomingCall(
        context: Context,
        callId: String,
        caller: String,
        payload: String,
        displayName: String?,
        avatarUrl: String?,
    ): Boolean {
        var displayName = displayName
        if (callId == ActiveCall.currentCallId && ActiveCall.currentCallId != "") {
            return false
        }
        val notifyKey = ActiveCall.notificationKey(callId)
            val nowMs = System.currentTimeMillis()
            val lastNotifiedMs = CallRegistry.callCache[notifyKey] ?: 0L
            // Skip a call that is already shown or was notified less than 1.5 s ago.
            if (CallRegistry.pendingCallIds.contains(notifyKey) || nowMs - lastNotifiedMs < 1500L) return false
            CallRegistry.pendingCallIds.add(notifyKey)
            CallRegistry.callCache[notifyKey] = nowMs

        // currentCallId is set before the notification is built. endIncomingCall compares against
        // it, and a second showIncomingCall for the same id returns false at once.
        ActiveCall.currentCallId = callId
        // The captured value is handed to CallerPhotoUpdater, tying the avatar work to this
        // showing of the call.
        val incomingCallHandledCounter =
            MainActivity.intentCounter.incrementAndGet()
        MainActivity.handledFlag.set(false)
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Each of the two channels is created only when its lookup returns null, so
                    // existing channel settings are not rebuilt on every call.
                    var channel = r_2.b(notificationManager)
                    if (channel == null) {
                        a_2.n()
                        channel = r_2.y()
                        r_2.x(channel)
                        r_2.z(channel)
                        r_2.B(channel)
                        notificationManager.createNotificationChannel(channel)
                    }
                    var outChannel =
                        r_2.s(notificationManager)
                    if (outChannel == null) {
                        a_2.n()
                        outChannel = r_2.A()
                        a_2.o(outChannel)
                        r_2.C(outChannel)
                        r_2.D(outChannel)
                        notificationManager.createNotificationChannel(outChannel)
                    }
                }
        // A failure to start RingingService is logged and does not stop the notification from
        // being posted.
        try {
            val intent = Intent(context, RingingService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceStarter.startForeground(context, intent)
            } else context.startService(intent)
        } catch (e: Exception) {
            Log.e("IncomingCall", "Failed to start RingingService", e)
        }
                val fullScreenIntent = Intent(context, IncomingCallActivity::class.java)
                fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                fullScreenIntent.putExtra("extra_call_id", callId)
                fullScreenIntent.putExtra("extra_caller", caller)
                fullScreenIntent.putExtra("extra_display_name", displayName)
                fullScreenIntent.putExtra("extra_avatar_url", avatarUrl)
                fullScreenIntent.putExtra("extra_payload", payload)
                // The three PendingIntents use request codes from the key's hash, key+"AC" and
                // key+"DC". This keeps them apart from each other and from other calls, while
                // FLAG_UPDATE_CURRENT refreshes their extras when the same call is shown again.
                val fullScreenPendingIntent =
                    PendingIntent.getActivity(
                        context,
                        ActiveCall.notificationKey(callId).hashCode(),
                        fullScreenIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                val requestKey =
                    ActiveCall.notificationKey(callId)
                // Accept opens MainActivity with call_action "accept" and all call extras; decline
                // goes as a broadcast to CallActionReceiver.
                val accPendingIntent =
                    PendingIntent.getActivity(
                        context,
                        (requestKey + "AC").hashCode(),
                        Intent(context, MainActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_call_id", callId)
                            .putExtra("extra_caller", caller)
                            .putExtra("extra_display_name", displayName)
                            .putExtra("extra_avatar_url", avatarUrl)
                            .putExtra("extra_payload", payload)
                            .putExtra("call_action", "accept")
                            .setAction("com.tortedex.kac.ACTION_ACCEPT"),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                val declinePendingIntent =
                    PendingIntent.getBroadcast(
                        context,
                        (requestKey + "DC").hashCode(),
                        Intent(context, CallActionReceiver::class.java)
                            .setAction("com.tortedex.kac.ACTION_DECLINE")
                            .putExtra("extra_call_id", callId)
                            .putExtra("extra_caller", caller)
                            .putExtra("extra_display_name", displayName)
                            .putExtra("extra_avatar_url", avatarUrl)
                            .putExtra("extra_payload", payload),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                // The title is chosen in this order: displayName, else ActiveCall.defaultCaller, each
                // used only if it is not blank, then the caller, then "Incoming call".
                // For example, with displayName "Support" and caller "+100", the title is
                // "Support". The choice is written back into displayName and used below.
                val callerNameToDisplay =
                    if (displayName != null) displayName else ActiveCall.defaultCaller
                val safeDisplayName =
                    if (callerNameToDisplay.isBlank())
                        null
                    else
                        callerNameToDisplay
                val finalCallerName =
                    (safeDisplayName ?: (if (!caller.isBlank()) caller else "Incoming call"))
                        .also { displayName = it }
                // This builds a caller record for the call style, named by the chosen title and
                // with no other fields set.
                val caller = Person.Builder().setName(finalCallerName).setImportant(true).build()
                val callStyle =
                    NotificationCompat.CallStyle.forIncomingCall(caller, declinePendingIntent, accPendingIntent)
                // The builder is kept, not only the built notification, because it is passed on to
                // CallerPhotoUpdater together with the pending intents.
                val incomingNotification = NotificationCompat.Builder(context, CHANNEL_ID)
                incomingNotification.setSmallIcon(android.R.drawable.sym_call_incoming)
                incomingNotification.setCategory(NotificationCompat.CATEGORY_CALL)
                incomingNotification.setPriority(NotificationCompat.PRIORITY_MAX)
                incomingNotification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                incomingNotification.setOngoing(true)
                incomingNotification.setAutoCancel(false)
                incomingNotification.setContentTitle(displayName)
                incomingNotification.setContentText("Incoming Call...")
                incomingNotification.setFullScreenIntent(fullScreenPendingIntent, true)
                incomingNotification.setDefaults(NotificationCompat.DEFAULT_ALL)
                incomingNotification.setStyle(callStyle)
                val built = incomingNotification.build()
                built.flags = built.flags or 0x20 or 0x2
                // This id is the one endIncomingCall cancels; it is also given to
                // CallerPhotoUpdater.
                val notificationId =
                    NOTIFICATION_ID + ActiveCall.notificationKey(callId).hashCode()
                notificationManager.notify(
                    notificationId,
                    built,
                )
                // Use the given avatar URL, else the first usable one from the payload.
                var avatarCandidate = if (avatarUrl != null && !avatarUrl.isBlank() && avatarUrl != "null") avatarUrl else {
                    try {
                        val avatarJson = JSONObject(payload)
                        listOf("pictureURL", "photoUrl", "profile_photo_url", "avatarUrl")
                            .map { avatarJson.optString(it, "") }
                            .firstOrNull { !it.isBlank() && it != "null" }
                    } catch (_: Exception) { null }
                }
                AvatarLoader.loadAvatar(avatarCandidate, CallerPhotoUpdater(
                        incomingCallHandledCounter,
                        callId,
                        notificationManager,
                        displayName,
                        incomingNotification,
                        fullScreenPendingIntent,
                        declinePendingIntent,
                        accPendingIntent,
                        notificationId,
                ))
                // Any earlier timeout runnable is removed before a new handler and ActionRunnable
                // replace them, so only one 60-second timeout is pending at a time.
                MainActivity.pendingActionRunnable?.let { MainActivity.mainHandler?.removeCallbacks(it) }
                val mainHandler =
                    Handler(Looper.getMainLooper())
                MainActivity.mainHandler = mainHandler
                MainActivity.pendingActionRunnable = ActionRunnable(5, context, callId)
                val handler = MainActivity.mainHandler
                if (handler != null) {
                    val runnable = MainActivity.pendingActionRunnable!!
                    handler.postDelayed(runnable, 60000L)
                }
                // Status polling needs either a signed ticket or a saved login
                // together with a device id.
                val voipTicket =
                    try {
                        // A payload that is not valid JSON gives an empty ticket, which leaves
                        // only the saved-login route.
                        JSONObject(payload).optString("voipTicket", "")
                    } catch (_: Exception) {
                        ""
                    }
                val sharedPreferences =
                    context
                        .applicationContext
                        .getSharedPreferences("FlutterSharedPreferences", 0)
                val callerJwt = sharedPreferences.getString("flutter.auth_jwt_token", "") ?: ""
                val authCookie = sharedPreferences.getString("flutter.auth_cookie_header", "") ?: ""
                val mobileDeviceId = sharedPreferences.getString("flutter.call_device_id", "").orEmpty()
                // A saved login needs a JWT or a cookie, plus a device id; without a device id,
                // only the ticket route is possible.
                val canUseSession = (!callerJwt.isBlank() || !authCookie.isBlank()) && !mobileDeviceId.isBlank()
                if (!callId.isBlank() && (canUseSession || !voipTicket.isBlank())) {
                    // The saved-login route puts the URL-encoded room and device ids in the query
                    // string, and the ticket route uses a fixed endpoint. canUseSession takes
                    // priority when both are available.
                    val i4 = if (canUseSession) {
                        "https://admin.example/api/users/call-session/status?room_id=" +
                            URLEncoder.encode(callId, "UTF-8") + "&device_id=" + URLEncoder.encode(mobileDeviceId, "UTF-8")
                    } else
                        "https://admin.example/api/users/voip-call/status"
                    Log.d("CallStatusWatcher", "Watching ringing room=$callId via ${if (canUseSession) "saved login" else "signed ticket"}")
                    // The task is keyed by room id callId, the same id endIncomingCall passes to
                    // CallStatusMonitor.cancelForRoom.
                    CallStatusMonitor.mainHandler.post(CallStartTask(callId, context, i4, canUseSession, callerJwt, authCookie, voipTicket))
                } else {
                    Log.w("CallStatusWatcher", "No signed ticket or saved login/device ID; open app and sign in")
                }
                // The method returns true even when status polling could not be started.
                return true
    }

    private const val NOTIFICATION_ID = 456321       // incoming call notification
    /**
     * This is a fixed id, not derived from a key, so endIncomingCall cancels it whichever call
     * ends.
     */
    private const val OUTGOING_NOTIFICATION_ID = 987654
    private const val CHANNEL_ID = "calls_v2"        // incoming call channel
}
