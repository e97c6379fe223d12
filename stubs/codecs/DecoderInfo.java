// Stand-in for media3's MediaCodecInfo (a decoder's name, MIME type and platform capabilities).
package codecs;

public final class DecoderInfo {
    public final String name;
    public final String mimeType;
    public final android.media.MediaCodecInfo.CodecCapabilities codecInfo;

    public DecoderInfo(String name, String mimeType, android.media.MediaCodecInfo.CodecCapabilities codecInfo) {
        this.name = name;
        this.mimeType = mimeType;
        this.codecInfo = codecInfo;
    }
}
