package decoder;

/** Runs the decoder's decode loop until it is released or fails. */
public final class DecodeThread extends Thread {
    private final SimpleDecoder decoder;

    public DecodeThread(SimpleDecoder decoder) {
        super("SimpleDecoder:Decoder");
        this.decoder = decoder;
    }

    @Override
    public void run() {
        try {
            while (decoder.decodeOutputBuffer()) {
                // Keep decoding.
            }
        } catch (InterruptedException e) {
            // Not expected.
            throw new IllegalStateException(e);
        }
    }
}
