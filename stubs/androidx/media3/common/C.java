// Stand-in for media3's C: the buffer flags.
package androidx.media3.common;

public final class C {
    public static final int BUFFER_FLAG_END_OF_STREAM = 4;
    public static final int BUFFER_FLAG_FIRST_SAMPLE = 1 << 27;

    private C() {
    }
}
