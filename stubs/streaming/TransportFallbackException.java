// Stand-in for media3's RtspUdpUnsupportedTransportException: the server refused a UDP transport, so TCP is to be tried.
package streaming;

import errors.StreamException;

public final class TransportFallbackException extends StreamException {
    public TransportFallbackException(String message) {
        super(message);
    }
}
