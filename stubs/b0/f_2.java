// Stand-in for media3's decoder Buffer: a set of flags (4 = end of stream, 134217728 = first sample).
package b0;

public abstract class f_2 {
    private int flags;

    /** Adds flag. */
    public final void a(int flag) {
        flags |= flag;
    }

    /** Whether every bit of flag is set. */
    public final boolean c(int flag) {
        return (flags & flag) == flag;
    }

    /** Clears the flags. */
    public void clear() {
        flags = 0;
    }
}
