// Stand-in for media3's MediaCodecUtil.DecoderQueryException.
package codecs;

public final class DecoderQueryException extends Exception {
    public DecoderQueryException(Throwable cause) {
        super("Failed to query underlying media codecs", cause);
    }
}
