// Stand-in for media3's MediaMetricsListener: the formats and frame counts it keeps.
package f0;

public class j_2 {
    public X.G_2 o;
    public X.G_2 w;
    public int y;
    public int z;
}
