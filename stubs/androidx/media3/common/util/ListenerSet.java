// Stand-in for media3's ListenerSet: its Event, one event handed to one listener.
package androidx.media3.common.util;

public final class ListenerSet {
    private ListenerSet() {
    }

    public interface Event {
        void invoke(Object listener);
    }
}
