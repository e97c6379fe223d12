package decoder;

import androidx.media3.decoder.Buffer;

/** Output buffer decoded by a {@link Decoder}. */
public abstract class OutputBuffer extends Buffer {

    /** Timestamp copied from the input buffer that produced this output. */
    public long timeUs;

    /**
     * Whether the buffer lies before the decoder's output start time. Such buffers are released
     * instead of being queued for output.
     */
    public boolean shouldSkip;

    /**
     * Resets the buffer before it is returned to the decoder's pool of available output buffers.
     */
    public abstract void resetBuffer();

    /**
     * Releases the buffer.
     */
    public abstract void releaseBuffer();
}
