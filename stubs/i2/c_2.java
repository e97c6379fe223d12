// Stand-in for datatransport's CctTransportBackend: `a` its data encoder, `g` the read timeout in ms.
package i2;

public class c_2 {
    public final P3.c_2 a;
    public final int g;

    public c_2(P3.c_2 dataEncoder, int readTimeoutMs) {
        this.a = dataEncoder;
        this.g = readTimeoutMs;
    }
}
