// Stand-in for datatransport's EventStore.
package r2;

public interface d_2 {
}
