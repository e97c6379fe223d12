// Stand-in for the short-named notification-channel helpers that IncomingCallManager calls before it
// makes a channel.
package com.dexterous.flutterlocalnotifications;

import android.app.NotificationChannel;

public final class a_2 {
    private a_2() {}

    /** Marks the start of channel creation; the host needs no preparation for NotificationChannel. */
    public static void n() {}

    public static void o(NotificationChannel channel) {
        channel.setSound(null, null);
    }
}
