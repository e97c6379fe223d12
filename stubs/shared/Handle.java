// Stand-in for a handle on a library object (owner): the RTSP client's message listener, or a frame for FrameProcessor.
package shared;

import android.net.Uri;

import java.util.Map;

import com.google.common.base.Preconditions;
import streaming.MessageHeaders;
import streaming.RtpInfoParser;
import streaming.SdpParser;
import streaming.StreamClient;

public final class Handle {
    public final Object owner;

    public Handle(Object owner) {
        this.owner = owner;
    }

    /** Queues a SETUP for each media's control URL (against Content-Base, else the client URI) and starts with the first. */
    public void onDescribeResponse(Envelope response) {
        StreamClient client = (StreamClient) owner;
        String contentBase = ((MessageHeaders) response.headers).value("Content-Base");
        Uri base = contentBase == null ? client.uri : Uri.parse(contentBase);
        for (Map<String, String> media : ((SdpParser.Description) response.body).media) {
            String control = media.get("control");
            if (control != null) {
                client.setupQueue.add(RtpInfoParser.resolve(base, control));
            }
        }
        if (client.setupQueue.isEmpty()) {
            client.listener.onSessionTerminated("No playable track.", null);
            return;
        }
        client.continueSetup();
    }

    /** Playing -> ready; a seek asked for while pausing is played from. */
    public void onPauseResponse() {
        StreamClient client = (StreamClient) owner;
        Preconditions.checkState(client.state == 2);
        client.state = 1;
        if (client.pendingSeekPositionUs != util.Common.TIME_UNSET) {
            client.play(client.pendingSeekPositionUs / 1000);
        }
    }
}
