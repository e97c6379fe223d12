// Stand-in for datatransport's Uploader: `i` is its event store.
package q2;

public class h {
    public final r2.d_2 i;

    public h(r2.d_2 store) {
        this.i = store;
    }
}
