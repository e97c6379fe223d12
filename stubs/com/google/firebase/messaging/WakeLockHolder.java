// Stand-in for Firebase Messaging's WakeLockHolder: an intent marked wakeful holds the wake lock until completed.
package com.google.firebase.messaging;

import android.content.Intent;

public final class WakeLockHolder {
    public static final String EXTRA_WAKEFUL_INTENT = "com.google.firebase.iid.WakeLockHolder.wakefulintent";

    private WakeLockHolder() {
    }

    /** A wakeful intent gives up its hold; others are left alone. */
    public static synchronized void completeWakefulIntent(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_WAKEFUL_INTENT, false)) {
            intent.putExtra(EXTRA_WAKEFUL_INTENT, false);
        }
    }
}
