// Stand-in for datatransport's TransportContext: the back end the events go to.
package k2;

public final class i_2 {
    public final String backendName;

    public i_2(String backendName) {
        this.backendName = backendName;
    }
}
