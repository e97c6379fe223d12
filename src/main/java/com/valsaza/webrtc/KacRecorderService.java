/*
 * Foreground service that keeps a recording alive: each start command posts an ongoing
 * notification and enters the foreground with the microphone type, adding media projection when
 * the "video" extra is true. It then reports to the "ready" ResultReceiver with 0 on success or 1
 * plus an "error" string on failure, and stops itself on failure. The bridge waits for that report
 * before starting the recorder.
 */
package com.valsaza.webrtc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

public final class KacRecorderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26+ the channel is created here, before any start command builds a notification
        // on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var manager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(KacRecorderNotifications.createChannel());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start) {
        // With no intent there is neither receiver nor flag to act on, so the service just stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // May be null; then success or failure is never reported.
        var ready = (ResultReceiver) intent.getParcelableExtra("ready");
        try {
            var builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? KacRecorderNotifications.newBuilder(this)
                    : new Notification.Builder(this);
            builder
                    .setSmallIcon(android.R.drawable.presence_video_online)
                    .setContentTitle("Recording call")
                    .setContentText("Saving call recording on this device")
                    .setOngoing(true);
            // Video needs the media-projection type in addition to the microphone type.
            var type = intent.getBooleanExtra("video", false)
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            // Typed startForeground exists only from API 29; older versions use the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(7751, builder.build(), type);
            } else {
                startForeground(7751, builder.build());
            }
            // 0 is the code the bridge treats as running in the foreground.
            if (ready != null) ready.send(0, null);
        } catch (Exception exception) {
            var error = new Bundle();
            error.putString("error", exception.toString());
            if (ready != null) ready.send(1, error);
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
