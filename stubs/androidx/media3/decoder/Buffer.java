// Stand-in for media3's decoder Buffer: a set of flags (C.BUFFER_FLAG_*).
package androidx.media3.decoder;

import androidx.media3.common.C;

public abstract class Buffer {
    private int flags;

    public final void addFlag(int flag) {
        flags |= flag;
    }

    /** Whether every bit of flag is set. */
    protected final boolean getFlag(int flag) {
        return (flags & flag) == flag;
    }

    public final boolean isEndOfStream() {
        return getFlag(C.BUFFER_FLAG_END_OF_STREAM);
    }

    public final boolean isFirstSample() {
        return getFlag(C.BUFFER_FLAG_FIRST_SAMPLE);
    }

    /** Clears the flags. */
    public void clear() {
        flags = 0;
    }
}
