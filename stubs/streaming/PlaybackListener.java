// Stand-in for media3's RTSP PlaybackEventListener.
package streaming;

import java.util.List;

public interface PlaybackListener {
    /** timing: the RtpInfoParser.Timing of each track. */
    void onPlaybackStarted(long startPositionUs, List timing);

    void onPlaybackError(Exception error);
}
