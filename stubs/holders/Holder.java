// Stand-in for a library's mutable single-value holder.
package holders;

public final class Holder {
    public Object value;

    public Holder(Object value) {
        this.value = value;
    }
}
