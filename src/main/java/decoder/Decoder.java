package decoder;

/** A decoder fed with input buffers and drained of output buffers. */
public interface Decoder {
    void setOutputStartTimeUs(long outputStartTimeUs);

    /** An input buffer to fill, or null when none is free. */
    Object dequeueInputBuffer() throws DecoderException;

    void queueInputBuffer(InputBuffer inputBuffer) throws DecoderException;

    /** The next decoded buffer, or null when none is ready. */
    OutputBuffer dequeueOutputBuffer() throws DecoderException;

    void flush();

    void release();
}
