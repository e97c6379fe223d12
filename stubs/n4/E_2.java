// Stand-in for Firebase Messaging's WakeLockHolder: an intent marked wakeful holds the wake lock until completed.
package n4;

import android.content.Intent;

public final class E_2 {
    public static final String EXTRA_WAKEFUL_INTENT = "com.google.firebase.iid.WakeLockHolder.wakefulintent";

    /** completeWakefulIntent: a wakeful intent gives up its hold; others are left alone. */
    public static synchronized void b(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_WAKEFUL_INTENT, false)) {
            intent.putExtra(EXTRA_WAKEFUL_INTENT, false);
        }
    }
}
