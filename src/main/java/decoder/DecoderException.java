package decoder;

import com.google.android.gms.common.internal.Preconditions;

/** Thrown when a decoder error occurs. */
public abstract class DecoderException extends Exception {

    /**
     * @param message The detail message for this exception.
     */
    public DecoderException(String message) {
        super(message);
        Preconditions.checkNotEmpty(message, "Detail message must not be empty");
    }

    public DecoderException() {}

    /**
     * @param message The detail message for this exception.
     * @param code Not used.
     */
    public DecoderException(String message, int code) {
        super(message);
    }

    /**
     * @param message The detail message for this exception.
     * @param cause The cause.
     */
    public DecoderException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause The cause.
     */
    public DecoderException(Throwable cause) {
        super(cause);
    }
}
