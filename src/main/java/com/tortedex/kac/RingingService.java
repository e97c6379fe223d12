/*
 * Runs as a foreground service that, when created, posts an ongoing low-priority "Ringing…"
 * notification and loops the default ringtone through the MediaPlayer held in player. Start
 * commands do no work, so the ringing lasts from creation until the service is stopped. When that
 * happens, onDestroy stops and releases the player and removes the notification.
 */
package com.tortedex.kac;

import android.app.Notification;
import android.app.Service;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import app.update.PlatformShims;

import androidx.core.app.NotificationCompat;

/** Foreground service that loops the default ringtone while a call is ringing. */
public final class RingingService extends Service {
    public MediaPlayer player;
    public static final int FLAGS_NONE = 0;

    @Override
    public int onStartCommand(
            android.content.Intent intent,
            int flags,
            int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // ringing does not resume by itself.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(android.content.Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Build the foreground notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ringing_service_channel");
        builder.setSmallIcon(android.R.drawable.stat_sys_phone_call);
        builder.setContentTitle("Ringing…");
        builder.setContentText("Incoming call");
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        Notification notification = builder.build();
        // From Android 14 foreground start goes through PlatformShims.startRingingForeground;
        // older versions call startForeground directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PlatformShims.startRingingForeground(this, notification);
        } else {
            startForeground(987654, notification);
        }

        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            android.media.AudioAttributes attrs =
                    new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
            MediaPlayer mp = new MediaPlayer();
            // The player is stored before setup, so onDestroy can still release it if a later step
            // throws.
            this.player = mp;
            mp.setAudioAttributes(attrs);
            mp.setDataSource(this, uri);
            mp.setLooping(true);
            mp.setVolume(1.0F, 1.0F);
            // prepare() blocks the main thread while the ringtone loads. A failure in any step is
            // only logged, which leaves the notification up with no sound.
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            android.util.Log.e("IncomingCall", "RingingService.startPlayer error", e);
        }
    }

    @Override
    public void onDestroy() {
        // Stop and release are in separate try blocks, so a stop that throws, for example on a
        // player that never started, does not skip release.
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
        try {
            if (player != null) {
                player.release();
            }
        } catch (Exception e) {
        }
        player = null;

        // STOP_FOREGROUND_REMOVE drops foreground state and takes the ringing notification down
        // with it.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
