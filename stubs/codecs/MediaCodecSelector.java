// Stand-in for media3's MediaCodecUtil decoder queries, answered from the platform's MediaCodecList.
package codecs;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import media.Format;

import java.util.ArrayList;
import java.util.List;

public final class MediaCodecSelector {
    private MediaCodecSelector() {
    }

    /** Decoders for mimeType in platform order; secure asks for secure playback, tunneling for tunneled playback. */
    public static List<DecoderInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling) throws DecoderQueryException {
        List<DecoderInfo> decoders = new ArrayList<>();
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) {
                        continue;
                    }
                    MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                    if (secure && !capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)
                            || tunneling && !capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) {
                        continue;
                    }
                    decoders.add(new DecoderInfo(info.getName(), mimeType, capabilities));
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        return decoders;
    }

    /** The MIME type whose decoders can also play format, or null. */
    public static String getAlternativeMimeType(Format format) {
        if ("audio/eac3-joc".equals(format.sampleMimeType)) {
            return "audio/eac3";
        }
        return null;
    }
}
