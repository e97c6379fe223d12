// Stand-in for media3's ListenerSet.Event: one event handed to one listener.
package b0;

public interface t_2 {
    void a(Object listener);
}
