// Stand-in for media3's MediaMetricsListener: the formats and frame counts it keeps.
package f0;

public class j_2 {
    public media.Format o;
    public media.Format w;
    public int y;
    public int z;
}
