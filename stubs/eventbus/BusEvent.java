// Stand-in for Firebase's Event: a type and its payload.
package eventbus;

public final class BusEvent {
    public final Class type;
    public final Object payload;

    public BusEvent(Class type, Object payload) {
        this.type = type;
        this.payload = payload;
    }
}
