// Stand-in for media3's DecoderCounters: `g` dropped buffers, `e` rendered output buffers.
package e0;

public class c_2 {
    public int e;
    public int g;
}
