// Stand-in for media3's RtspClient: state, session and pending requests of one RTSP session (responses: ActionRunnable 10).
package streaming;

import android.net.Uri;
import android.util.SparseArray;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayDeque;

import events.SessionListener;
import messages.Exchange;
import shared.UserInfo;
import streams.StreamWriter;

public final class StreamClient {
    public final Exchange sender = new Exchange(0, null, this);
    public final SparseArray pendingRequests = new SparseArray();
    public final SessionListener listener;
    public final PlaybackListener playbackListener;
    public final String userAgent;
    public final StreamWriter channel;
    /** Track URIs still to be set up. */
    public final ArrayDeque<Uri> setupQueue = new ArrayDeque<>();
    /** Without user info: the credentials are kept in userInfo for the Authorization header. */
    public Uri uri;
    public UserInfo userInfo;
    public AuthInfo authInfo;
    public boolean receivedAuthChallenge;
    public String sessionId;
    public long sessionTimeoutMs = 60000L;
    /** -1 uninitialized, 0 init, 1 ready, 2 playing. */
    public int state = -1;
    public KeepAliveMonitor keepAliveMonitor;
    public long pendingSeekPositionUs = util.Common.TIME_UNSET;
    public int tracksSetUp;

    public StreamClient(Uri uri, String userAgent, StreamWriter channel, SessionListener listener, PlaybackListener playbackListener) {
        this.uri = MessageParser.withoutUserInfo(uri);
        this.userInfo = MessageParser.parseUserInfo(uri);
        this.userAgent = userAgent;
        this.channel = channel;
        this.listener = listener;
        this.playbackListener = playbackListener;
    }

    /** Sets up the next queued track, or starts playback from the beginning once all are set up. */
    public void continueSetup() {
        Uri track = setupQueue.poll();
        if (track == null) {
            play(0);
            return;
        }
        int channel = 2 * tracksSetUp++;
        String transport = "RTP/AVP;unicast;client_port=" + (50000 + channel) + "-" + (50001 + channel);
        sender.send(sender.newRequest(10, sessionId, ImmutableMap.of("Transport", transport), track));
    }

    public void play(long startMs) {
        sender.send(sender.newRequest(6, sessionId, ImmutableMap.of("Range", PlayRange.format(startMs)), uri));
    }

    /** While playing, errors go to the playback listener; before that they end the session. */
    public static void dispatchError(StreamClient client, Exception error) {
        if (client.state == 2) {
            client.playbackListener.onPlaybackError(error);
        } else {
            client.listener.onSessionTerminated(error.getMessage(), error);
        }
    }
}
