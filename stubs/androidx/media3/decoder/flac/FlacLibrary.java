// Stand-in for media3's FlacLibrary: available only when the native flacJNI library loads.
package androidx.media3.decoder.flac;

public final class FlacLibrary {
    private static Boolean available;

    public static synchronized boolean isAvailable() {
        if (available == null) {
            try {
                System.loadLibrary("flacJNI");
                available = true;
            } catch (UnsatisfiedLinkError e) {
                available = false;
            }
        }
        return available;
    }
}
