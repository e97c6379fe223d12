/*
 * Foreground service that keeps screen sharing running behind an ongoing notification. The starter
 * passes a ResultReceiver under "ready". It receives code 0 once the service is in the foreground,
 * or code 1 with the error text under "error" if starting fails.
 */
package com.valsaza.webrtc;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

public final class KacScreenShareService extends Service {
  /**
   * Cleared when the service is destroyed; other classes in the package can read it.
   */
  static volatile boolean captureActive;

  @Nullable @Override public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onCreate() {
    super.onCreate();
    // Notification channels exist only from Android 8, so the channel is created there and older
    // versions use a plain builder.
    if (Build.VERSION.SDK_INT >= 26) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
          .createNotificationChannel(KacRecorderNotifications.screenShareChannel());
    }
  }

  @Override public void onDestroy() {
    captureActive = false;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no receiver to answer, so the service simply stops.
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    ResultReceiver ready = intent.getParcelableExtra("ready");
    try {
      Notification.Builder builder =
          Build.VERSION.SDK_INT >= 26
              ? KacRecorderNotifications.screenShareBuilder(this)
              : new Notification.Builder(this);
      builder
          .setSmallIcon(android.R.drawable.presence_video_online)
          .setContentTitle("Sharing your screen")
          .setContentText(
              "Call participants can see your screen. Stop from the call or Android sharing control.")
          .setOngoing(true);
      // The media projection type is always declared. Microphone and camera types are added only
      // when their runtime permissions are granted.
      if (Build.VERSION.SDK_INT >= 29) {
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
          type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
          type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        startForeground(7752, builder.build(), type);
      } else {
        startForeground(7752, builder.build());
      }
      if (ready != null) ready.send(0, null);
      return START_NOT_STICKY;
    } catch (Exception error) {
      // Any start failure is reported through the receiver, and then the service stops itself.
      Bundle failure = new Bundle();
      failure.putString("error", error.toString());
      if (ready != null) ready.send(1, failure);
      stopSelf();
      return START_NOT_STICKY;
    }
  }
}
