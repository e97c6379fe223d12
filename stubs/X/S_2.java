// Stand-in for media3's TrackGroup: `a` is the number of formats.
package X;

public final class S_2 {
    public final int a;
    public final G_2[] formats;

    public S_2(G_2... formats) {
        this.formats = formats;
        this.a = formats.length;
    }
}
