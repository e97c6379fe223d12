// Stand-in for media3's RtspRequest: a sent request kept by CSeq until its response arrives.
package streaming;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PendingRequest {
    public final int method;
    public final Uri uri;
    public final MessageHeaders headers;
    /** The headers given by the caller, sent again on a retry. */
    public final Map<String, String> extra;

    public PendingRequest(int method, Uri uri, MessageHeaders headers, Map<String, String> extra) {
        this.method = method;
        this.uri = uri;
        this.headers = headers;
        this.extra = extra;
    }

    /** Request line, "Name: value" lines, an empty line and the (empty) body. */
    public List<String> toLines() {
        List<String> lines = new ArrayList<>();
        lines.add(MessageParser.methodName(method) + " " + MessageParser.withoutUserInfo(uri) + " RTSP/1.0");
        for (Map.Entry<String, String> header : headers.entries.entries()) {
            lines.add(header.getKey() + ": " + header.getValue());
        }
        lines.add("");
        lines.add("");
        return lines;
    }
}
