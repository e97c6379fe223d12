// Stand-in for media3's RTSP SessionInfoListener: the session ended with a message and cause.
package events;

public interface SessionListener {
    void onSessionTerminated(String message, Throwable cause);
}
