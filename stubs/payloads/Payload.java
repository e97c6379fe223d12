// Stand-in for a library's delivered payload.
package payloads;

public final class Payload {
    public final Object value;

    public Payload(Object value) {
        this.value = value;
    }
}
