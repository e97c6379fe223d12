// Stand-in for media3's RTSP MessageSender and RtspResponse in one class: as a sender, number is the next CSeq and
// content the StreamClient; as a response, number is the status, headers the MessageHeaders and content the body.
package messages;

import android.net.Uri;

import java.util.Map;

import streaming.MessageHeaders;
import streaming.PendingRequest;
import streaming.StreamClient;

public final class Exchange {
    public int number;
    public final Object headers;
    public final Object content;
    public PendingRequest last;

    public Exchange(int number, Object headers, Object content) {
        this.number = number;
        this.headers = headers;
        this.content = content;
    }

    /** Takes the next CSeq; adds Authorization once a challenge was parsed for the client's credentials. */
    public PendingRequest newRequest(int method, String sessionId, Map<String, String> extra, Uri uri) {
        StreamClient client = (StreamClient) content;
        MessageHeaders.Builder builder = new MessageHeaders.Builder(number++, client.userAgent, sessionId);
        if (client.authInfo != null && client.userInfo != null) {
            builder.add("Authorization", client.authInfo.authorization(client.userInfo, method, uri));
        }
        builder.addAll(extra);
        return new PendingRequest(method, uri, new MessageHeaders(builder), extra);
    }

    public void send(PendingRequest request) {
        StreamClient client = (StreamClient) content;
        client.pendingRequests.put(Integer.parseInt(request.headers.value("CSeq")), request);
        client.channel.send(request.toLines());
        last = request;
    }

    /** Sends the last request again with a new CSeq, the current session and credentials. */
    public void retryLast() {
        send(newRequest(last.method, ((StreamClient) content).sessionId, last.extra, last.uri));
    }
}
