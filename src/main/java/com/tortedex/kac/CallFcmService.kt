/*
 * Handles Firebase data messages for calls, either showing an incoming call or ending one that is
 * already ringing. The message type comes from "type" or "notification_type", and the room id
 * comes from one of three keys. Call messages pass several filters in turn: an answered-elsewhere
 * marker kept for five minutes in SharedPreferences, a server status check using the voipTicket,
 * and a 3-second per-room duplicate guard kept in the shared recentCallTimes map. End-type
 * messages stop RingingService, clear the active call through IncomingCallManager and, for missed
 * calls, post a missed-call notification. Incoming calls are normalised into a JSON payload, saved
 * to PendingCallStore and then passed to IncomingCallManager.showIncomingCall.
 */
package com.tortedex.kac

import app.call.IncomingCallManager
import call.PendingCallStore

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Collections

import org.json.JSONObject

class CallFcmService : FirebaseMessagingService() {
  override fun onNewToken(token: String) {
    Log.d("CallFcmService", "FCM token refreshed")
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    // Takes the first of the two keys that is present, even if its value is blank, and lower-cases
    // it; if neither key is present the type is empty and the message is ignored.
    val type = listOf(data["type"], data["notification_type"])
      .mapNotNull { it }
      .firstOrNull()
      ?.lowercase()
      .orEmpty()
    val isCallMessage = type in setOf("call", "incoming_call", "incoming_group_call")
    // Takes the first non-empty value among the three room keys; room ids are compared lower-cased
    // below.
    val roomId = listOf(data["room_id"], data["roomId"], data["callId"])
      .mapNotNull { it }
      .firstOrNull { it.isNotEmpty() }
      .orEmpty()
    // Lower-cased room id used as key for dismissal and duplicate tracking.
    val roomKey = roomId.lowercase()
    Log.i("CallFcmService", "KAC_CALL_TRACE received type=$type hasRoom=${roomKey.isNotEmpty()}")
    if (type.isEmpty()) return

    if (isCallMessage && roomId.isEmpty()) {
      Log.w("CallFcmService", "KAC_CALL_TRACE skip=missing_room")
      return
    }

    val prefs = applicationContext.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
    val myDeviceId = prefs.getString("flutter.call_device_id", "").orEmpty()
    val answeringDeviceId = data["answeredDevice"].orEmpty()
    // The device that answered the call ignores its own answered_elsewhere message, so it neither
    // records a dismissal nor ends its own call.
    if (type == "answered_elsewhere" && myDeviceId.isNotBlank() && answeringDeviceId == myDeviceId) {
      Log.i("CallFcmService", "KAC_CALL_TRACE skip=answering_device")
      return
    }

    val dismissedRooms = applicationContext.getSharedPreferences("call_dismissed_rooms", MODE_PRIVATE)
    if (type == "answered_elsewhere") {
      // Records when the room was answered on another device, so call pushes for that room
      // arriving within the next five minutes are dropped.
      dismissedRooms.edit().putLong(roomKey, System.currentTimeMillis()).apply()
    }
    // A room that was never dismissed reads 0, so now minus 0 is far above five minutes and the
    // call is not skipped.
    val dismissedAt = if (isCallMessage) dismissedRooms.getLong(roomKey, 0L) else 0L
    val fiveMinutesMs = 5L * 60L * 1000L
    if (isCallMessage && System.currentTimeMillis() - dismissedAt < fiveMinutesMs) {
      Log.i("CallFcmService", "KAC_CALL_TRACE skip=recently_answered_elsewhere")
      return
    }

    if (isCallMessage) {
      val ticket = data["voipTicket"].orEmpty()
      var statusConnection: java.net.HttpURLConnection? = null
      // Ask the server whether the call is still ringing; network failures let the call through.
      if (ticket.isNotBlank()) try {
        val url = java.net.URL(
          "https://admin.example/api/users/voip-call/status",
        )
        statusConnection = (url.openConnection() as java.net.HttpURLConnection).apply {
          connectTimeout = 3000
          readTimeout = 3000
          setRequestProperty("Authorization", "Bearer $ticket")
        }
        val responseCode = statusConnection.responseCode
        if (responseCode == 200) {
          val body = statusConnection.inputStream.bufferedReader().use { it.readText() }
          if (JSONObject(body).optString("status") != "ringing") {
            Log.i("CallFcmService", "KAC_CALL_TRACE skip=not_ringing")
            return
          }
          Log.i("CallFcmService", "KAC_CALL_TRACE status=ringing")
        } else if (responseCode in setOf(401, 404, 410)) {
          Log.w("CallFcmService", "KAC_CALL_TRACE skip=ticket_status http=$responseCode")
          return
        } else {
          Log.w("CallFcmService", "KAC_CALL_TRACE status_unavailable http=$responseCode")
        }
      } catch (e: Exception) {
        Log.w("CallFcmService", "Call status check unavailable", e)
      } finally {
        // Also runs when a return inside the try block exits early, so the connection is always
        // disconnected.
        statusConnection?.disconnect()
      }

      val now = System.currentTimeMillis()
      // recentCallTimes lives in the companion object, so the duplicate guard is shared by every
      // instance of the service in the process. For example, a second push for the same room 1.2 s
      // after the first is dropped.
      val last = recentCallTimes[roomKey] ?: 0L
      if (roomKey.isNotEmpty() && now - last < 3000L) {
        Log.i("CallFcmService", "KAC_CALL_TRACE skip=duplicate_push")
        return
      }
      if (roomKey.isNotEmpty()) recentCallTimes[roomKey] = now
    }

    // missed_call, end_call, cancel_call and answered_elsewhere all end the
    // incoming call and stop the ringing service.
    if (type == "missed_call" ||
        type == "end_call" ||
        type == "cancel_call" ||
        type == "answered_elsewhere"
    ) {
      // If the end message carries no room id, the room of the pending call held in
      // PendingCallStore is ended instead.
      val endRoomId = roomId.ifEmpty { PendingCallStore.currentRoomId }
      Log.d("CallFcmService", "Ending incoming call on cancel push for room: $endRoomId")

      if (roomKey.isNotEmpty()) {
        // Clears the duplicate guard so that a new call to the same room is not dropped as a
        // duplicate push.
        recentCallTimes.remove(roomKey)
      }
      IncomingCallManager.endIncomingCall(applicationContext, endRoomId, "fcm cancel/missed_call")

      val serviceIntent = Intent(applicationContext, RingingService::class.java)
      applicationContext.stopService(serviceIntent)
      IncomingCallManager.clearActiveCall()

      val callerName = data["callerName"]?.takeIf { it.isNotBlank() } ?: "Someone"
      val callType = if (data["callType"] == "video") "video" else "voice"

      if (type == "missed_call") {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // The channel is created only when it does not already exist, so its settings are set on
          // first use.
          val channelId = missedCallChannelId
          var channel = nm.getNotificationChannel(channelId)
          if (channel == null) {
            channel = NotificationChannel(channelId, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT).apply {
              setShowBadge(true)
              enableVibration(false)
              enableLights(false)
            }
            nm.createNotificationChannel(channel)
          }
        }

        val openIntent = Intent(this, MainActivity::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // A time-based request code keeps this PendingIntent separate from those of earlier
        // missed-call notifications.
        val pendingIntent = PendingIntent.getActivity(
          this,
          System.currentTimeMillis().toInt(),
          openIntent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(this, missedCallChannelId)
          .setSmallIcon(android.R.drawable.sym_call_missed)
          .setContentTitle("Missed $callType call")
          .setContentText("You missed a $callType call from $callerName")
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setAutoCancel(true)
          .setContentIntent(pendingIntent)
          .build()

        // The id comes from the clock modulo 10000, so separate missed calls usually get separate
        // notifications instead of replacing one another.
        nm.notify((System.currentTimeMillis() % 10000).toInt(), notification)
      }
      return
    }

    if (!isCallMessage) return

    // Prefers the id fields and falls back to the email fields; a missing callType defaults to
    // "audio".
    val callerId = data["callerId"] ?: data["callerEmail"].orEmpty()
    var callerName = data["callerName"]
    val calleeId = data["calleeId"] ?: data["calleeEmail"].orEmpty()
    val callType = data["callType"] ?: "audio"

    // Skips blank URLs and the literal text "null"; if nothing is left, pUrl is null and put()
    // leaves "pictureURL" out of the payload.
    val pUrl = listOf(
        data["pictureURL"],
        data["photoUrl"],
        data["profile_photo_url"],
        data["avatarUrl"]
    ).firstOrNull { !it.isNullOrBlank() && it != "null" }

    val groupName = data["groupName"]
    val groupUUID = data["groupUUID"]

    val recentMeetingCode = data["meeting_code"] ?: System.currentTimeMillis().toString()

    // A group call with both a group UUID and a group name always shows the group name. Otherwise
    // a blank caller name falls back to the group name, then the caller id, then "Incoming call".
    if (!groupUUID.isNullOrBlank() && !groupName.isNullOrBlank()) {
        callerName = groupName
    } else if (callerName.isNullOrBlank()) {
        callerName = if (!groupName.isNullOrBlank()) groupName else if (callerId.isNotBlank()) callerId else "Incoming call"
    }

    // Writes each value under both spellings, for example room_id and roomId, so a reader that
    // uses either key finds it.
    val payload = JSONObject().apply {
        put("voipTicket", data["voipTicket"].orEmpty())
        put("notification_type", "call")
        put("callType", callType)
        put("callerId", callerId)
        put("callerEmail", callerId)
        put("calleeId", calleeId)
        put("calleeEmail", calleeId)
        put("callerName", callerName)
        put("pictureURL", pUrl)
        put("room_id", roomId)
        put("roomId", roomId)
        put("groupName", groupName)
        put("groupUUID", groupUUID)
        put("meeting_code", recentMeetingCode)
        put("meetingCode", recentMeetingCode)
    }

    // The payload is stored before the notification is shown, so it is still saved even if showing
    // the call fails.
    PendingCallStore.savePendingCall(payload.toString())

    try {
        val remoteUserId = if (callerId.isBlank()) calleeId else callerId
        val shown = IncomingCallManager.showIncomingCall(
            applicationContext,
            roomId,
            remoteUserId,
            payload.toString(),
            callerName,
            pUrl,
        )
        Log.i(
            "CallFcmService",
            "KAC_CALL_TRACE native_notification_shown=$shown",
        )
    } catch (e: Throwable) {
        // Catches Throwable, so a failure to show the call is only logged and never escapes
        // onMessageReceived.
        Log.e("CallFcmService", "Failed to show incoming call", e)
    }
  }

  companion object {
    private val recentCallTimes = Collections.synchronizedMap(mutableMapOf<String, Long>())
  }

  private val missedCallChannelId = "missed_calls_v2"
}
