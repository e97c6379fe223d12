// Stand-in for datatransport's Logging helper.
package R2;

import android.util.Log;

public final class r0_2 {
    /** The log tag for a component ("TRuntime." + tag, cut to 23 characters). */
    public static String c(String tag) {
        String full = "TRuntime." + tag;
        return full.length() > 23 ? full.substring(0, 23) : full;
    }

    public static void a(String tag, String format, Object arg) {
        String t = c(tag);
        if (Log.isLoggable(t, Log.DEBUG)) Log.d(t, String.format(format, arg));
    }

    public static void b(String tag, String message, Throwable error) {
        String t = c(tag);
        if (Log.isLoggable(t, Log.ERROR)) Log.e(t, message, error);
    }
}
