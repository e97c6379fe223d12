// Stand-in for the short-named notification-channel helpers (API 26+) that IncomingCallManager uses:
// the incoming call channel calls_v2 and the ringing service's channel.
package io.flutter.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class r_2 {
    private static final String CALLS = "calls_v2";
    private static final String RINGING = "ringing_service_channel";

    private r_2() {}

    public static NotificationChannel b(NotificationManager manager) {
        return manager.getNotificationChannel(CALLS);
    }

    public static NotificationChannel y() {
        return new NotificationChannel(CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void x(NotificationChannel channel) {
        channel.setDescription("Incoming call alerts");
    }

    /** RingingService plays the ringtone, so the channel itself stays silent. */
    public static void z(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void B(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static NotificationChannel s(NotificationManager manager) {
        return manager.getNotificationChannel(RINGING);
    }

    public static NotificationChannel A() {
        return new NotificationChannel(RINGING, "Ringing", NotificationManager.IMPORTANCE_LOW);
    }

    public static void C(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void D(NotificationChannel channel) {
        channel.enableVibration(false);
    }
}
