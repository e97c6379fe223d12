// Stand-in for media3's SEI consumer callback (presentation time + SEI bytes).
package a0;

public interface l_2 {
    void e(long presentationTimeUs, t_2 seiBuffer);
}
