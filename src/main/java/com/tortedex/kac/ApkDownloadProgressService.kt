/*
 * Runs a foreground service that keeps an ongoing notification showing the state of an app update
 * download. onCreate enters the foreground straight away with an indeterminate "Preparing"
 * notification. Each start command resets the start time and restarts progressTicker, which polls
 * UpdateDownloadHelper on the main thread every 1.4 s and reposts the notification with real or
 * estimated progress. When the helper reports any state other than "downloading", or the Cancel
 * action arrives, dismissProgress removes the notification and stops the service.
 */
package com.tortedex.kac

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import app.update.UpdateDownloadHelper

class ApkDownloadProgressService : Service() {
  /**
   * Bound to the main looper, so the ticker runs on the same thread as the lifecycle callbacks
   * that read and write the fields below.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Reset by every start command, so the estimated progress curve restarts from its minimum of 23
   * each time.
   */
  private var downloadStartedAt: Long = 0L
  private var prepareRequested = false
  /**
   * Reschedules itself at the end of each pass, so it keeps polling until dismissProgress or
   * onDestroy removes it.
   */
  private val progressTicker: Runnable = Runnable {
    val state = UpdateDownloadHelper.getState(this)
    if (state.state != "downloading") {
      dismissProgress()
      return@Runnable
    }

    // When the helper gives no progress value, the bar uses the time-based estimate instead of
    // going indeterminate.
    val notification = buildNotification(
      title = "Downloading app update",
      progress = state.progress
        ?: estimateInitialProgress(SystemClock.elapsedRealtime() - downloadStartedAt),
      text = "Tap Cancel to stop this update download",
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Calling startForeground again with the same NOTIFICATION_ID replaces the existing
      // notification rather than adding a second one.
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    handler.postDelayed(progressTicker, 1_400L)
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  override fun onCreate() {
    super.onCreate()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      manager.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "App update progress", NotificationManager.IMPORTANCE_LOW),
      )
    }

    // Entering the foreground here means a notification is shown even before the first start
    // command has been handled.
    val notification = buildNotification(
      progress = null,
      title = "Preparing app update…",
      text = "Tap to open app",
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      @Suppress("DEPRECATION")
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  override fun onDestroy() {
    handler.removeCallbacks(progressTicker)
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The Cancel button's PendingIntent sends this action back to this service, which clears the
    // download and tears down the notification.
    if (intent?.action == ACTION_CANCEL_DOWNLOAD) {
      UpdateDownloadHelper.clearDownload(this)
      dismissProgress()
      return START_NOT_STICKY
    }
    prepareRequested = intent?.action == ACTION_PREPARE_UPDATE
    downloadStartedAt = SystemClock.elapsedRealtime()
    // Removing pending callbacks first keeps repeated start commands from running several ticker
    // loops in parallel.
    handler.removeCallbacks(progressTicker)
    handler.post(progressTicker)
    return START_STICKY
  }

  private fun dismissProgress() {
    handler.removeCallbacks(progressTicker)
    @Suppress("DEPRECATION")
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun buildNotification(title: String, progress: Int?, text: String): Notification {
    val openUpdateIntent = Intent(this, MainActivity::class.java).apply {
      action = OPEN_DOWNLOADED_UPDATE_ACTION
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // A fixed request code with FLAG_UPDATE_CURRENT means each rebuild reuses the same
    // PendingIntent rather than creating new ones.
    val openPendingIntent = PendingIntent.getActivity(
      this,
      NOTIFICATION_ID,
      openUpdateIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val cancelIntent = Intent(this, ApkDownloadProgressService::class.java).apply {
      action = ACTION_CANCEL_DOWNLOAD
    }
    val cancelPendingIntent = PendingIntent.getService(
      this,
      NOTIFICATION_ID,
      cancelIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle(title)
      .setContentText(text)
      .setContentIntent(openPendingIntent)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setProgress(100, progress ?: 0, progress == null)
      .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", cancelPendingIntent)
      .build()
  }

  /**
   * Rises from 23 toward 87 as time passes, for example 0 s gives 23 and 16 s gives 23 + 0.632 ×
   * 64 ≈ 63; coerceIn keeps the result between 23 and 87.
   */
  private fun estimateInitialProgress(elapsedMillis: Long): Int {
    val seconds = elapsedMillis / 1_000.0
    val curve = 1.0 - kotlin.math.exp(-seconds / 16.0)
    return (23.0 + (curve * 64.0)).toInt().coerceIn(23, 87)
  }

  companion object {
    private const val ACTION_PREPARE_UPDATE = "com.tortedex.kac.PREPARE_UPDATE_DOWNLOAD"
    private const val ACTION_CANCEL_DOWNLOAD = "com.tortedex.kac.CANCEL_UPDATE_DOWNLOAD"
    private const val CHANNEL_ID = "kac_apk_progress_v2"
    private const val NOTIFICATION_ID = 762105
    private const val OPEN_DOWNLOADED_UPDATE_ACTION =
      "com.tortedex.kac.OPEN_DOWNLOADED_UPDATE"
  }
}
