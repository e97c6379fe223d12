// Stand-in for media3's MediaLoadData: `B` is the track format.
package r0;

public class g_2 {
    public final media.Format B;

    public g_2(media.Format trackFormat) {
        this.B = trackFormat;
    }
}
