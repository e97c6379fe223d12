// Stand-in for media3's RtspDescribeResponse: the response headers and the parsed SDP.
package shared;

public final class Envelope {
    public final Object headers;
    /** streaming.SdpParser.Description */
    public final Object body;

    /** kind and flag are the library's own and go unread. */
    public Envelope(int kind, Object headers, Object body, boolean flag) {
        this.headers = headers;
        this.body = body;
    }
}
