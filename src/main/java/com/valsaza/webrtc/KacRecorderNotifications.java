package com.valsaza.webrtc;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/** Notification channels and builders for local recording, screen sharing and uploads (API 26+). */
@TargetApi(26)
final class KacRecorderNotifications {
  static final String RECORDING = "kac_recording";
  static final String SCREEN_SHARE = "kac_screen_share";

  private KacRecorderNotifications() {}

  public static NotificationChannel createChannel() {
    return new NotificationChannel(RECORDING, "Call recording", NotificationManager.IMPORTANCE_LOW);
  }

  public static Notification.Builder newBuilder(Context context) {
    return new Notification.Builder(context, RECORDING);
  }

  public static NotificationChannel screenShareChannel() {
    return new NotificationChannel(SCREEN_SHARE, "Screen sharing", NotificationManager.IMPORTANCE_LOW);
  }

  public static Notification.Builder screenShareBuilder(Context context) {
    return new Notification.Builder(context, SCREEN_SHARE);
  }

  public static NotificationChannel channel() {
    return new NotificationChannel(
        KacRecordingUploadQueue.CHANNEL, "Recording uploads", NotificationManager.IMPORTANCE_LOW);
  }

  public static Notification.Builder builder(Context context) {
    return new Notification.Builder(context, KacRecordingUploadQueue.CHANNEL);
  }

  public static Notification.Builder uploadBuilder(Context context) {
    return builder(context);
  }

  public static void startForegroundService(Context context, Intent service) {
    context.startForegroundService(service);
  }
}
