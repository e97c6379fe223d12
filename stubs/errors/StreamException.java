// Stand-in for media3's RtspPlaybackException: an RTSP exchange failed.
package errors;

import java.io.IOException;

public class StreamException extends IOException {
    public StreamException(String message) {
        super(message);
    }

    public StreamException(Throwable cause) {
        super(cause);
    }
}
