// Stand-in for media3's RtspDescribeResponse: the response headers and the parsed SDP.
package shared;

public final class Envelope {
    public final int kind;
    public final Object headers;
    /** streaming.SdpParser.Description */
    public final Object body;
    public final boolean flag;

    public Envelope(int kind, Object headers, Object body, boolean flag) {
        this.kind = kind;
        this.headers = headers;
        this.body = body;
        this.flag = flag;
    }
}
