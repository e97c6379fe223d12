// Stand-in for media3's Util: millisecond to microsecond conversion.
package util;


public final class Common {
    public static final long TIME_UNSET = -9223372036854775807L;

    private Common() {
    }

    public static long toMicros(long timeMs) {
        return timeMs == TIME_UNSET ? TIME_UNSET : timeMs * 1000;
    }
}
