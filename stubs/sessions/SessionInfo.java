// Stand-in for an RTSP Session header's value: the session id and its timeout.
package sessions;

public final class SessionInfo {
    public final Object id;
    public final long timeoutMs;

    public SessionInfo(Object id, long timeoutMs) {
        this.id = id;
        this.timeoutMs = timeoutMs;
    }
}
