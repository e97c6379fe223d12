// Stand-in for Firebase's EventHandler.
package eventbus;

public interface BusSubscriber {
    void onEvent(BusEvent event);
}
