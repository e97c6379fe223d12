// Stand-in for datatransport's Logging helper.
package com.google.android.datatransport.runtime.logging;

import android.util.Log;

public final class Logging {
    /** The log tag for a component ("TRuntime." + tag, cut to 23 characters). */
    public static String getTag(String tag) {
        String full = "TRuntime." + tag;
        return full.length() > 23 ? full.substring(0, 23) : full;
    }

    public static void d(String tag, String format, Object arg) {
        String t = getTag(tag);
        if (Log.isLoggable(t, Log.DEBUG)) Log.d(t, String.format(format, arg));
    }

    public static void e(String tag, String message, Throwable error) {
        String t = getTag(tag);
        if (Log.isLoggable(t, Log.ERROR)) Log.e(t, message, error);
    }
}
