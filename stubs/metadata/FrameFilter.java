// Stand-in for media3's Id3Decoder.FramePredicate: decides which ID3 frames are decoded.
package metadata;

public interface FrameFilter {
    boolean supportsFormat(int majorVersion, int id0, int id1, int id2, int id3);
}
