// Stand-in for media3's Util: device description and millisecond to microsecond conversion.
package util;

import android.os.Build;

public final class Common {
    public static final long TIME_UNSET = -9223372036854775807L;
    public static final String DEVICE_DESCRIPTION = Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT;

    private Common() {
    }

    public static long toMicros(long timeMs) {
        return timeMs == TIME_UNSET ? TIME_UNSET : timeMs * 1000;
    }
}
