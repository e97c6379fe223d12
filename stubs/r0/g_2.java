// Stand-in for media3's MediaLoadData: `B` is the track format.
package r0;

public class g_2 {
    public final X.G_2 B;

    public g_2(X.G_2 trackFormat) {
        this.B = trackFormat;
    }
}
