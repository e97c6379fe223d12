package app.call;

import android.media.MediaCodecInfo;

import app.update.PlatformShims;
import codecs.DecoderInfo;
import codecs.DecoderQueryException;
import codecs.MediaCodecSelector;
import frozen.FrozenListBuilder;
import media.Format;
import media.FormatBuilder;
import media.MimeTypes;

import java.util.List;

public abstract class VideoCodecSupport {
    /**
     * Returns 2 if a decoder's performance points cover HD at 60 fps. Returns 1 if they do not.
     * Returns 0 if no decoder lists performance points or the query fails.
     */
    public static int getAvcPerformanceLevel(boolean secure) {
        try {
            FormatBuilder builder = new FormatBuilder();
            builder.sampleMimeType = MimeTypes.normalize("video/avc");
            Format format = new Format(builder);
            if (format.sampleMimeType != null) {
                List decoderInfos = MediaCodecSelector.getDecoderInfos(format.sampleMimeType, secure, false);
                String alternativeMimeType = MediaCodecSelector.getAlternativeMimeType(format);
                // Decoders for the alternative MIME type, if there is one, are appended after the
                // primary ones, so primary decoders are checked first.
                List decoderInfos2 = alternativeMimeType == null ? EmptyListHolder.EMPTY : MediaCodecSelector.getDecoderInfos(alternativeMimeType, secure, false);
                FrozenListBuilder builder2 = FrozenListBuilder.builder();
                builder2.addAll(decoderInfos);
                builder2.addAll(decoderInfos2);
                ArrayImmutableList build = builder2.build();
                for (int i = 0; i < build.size; i++) {
                    DecoderInfo decoderInfo = (DecoderInfo) build.get(i);
                    MediaCodecInfo.CodecCapabilities mediaCodecInfo = decoderInfo.codecInfo;
                    if (mediaCodecInfo != null) {
                        MediaCodecInfo.VideoCapabilities videoCapabilities = mediaCodecInfo.getVideoCapabilities();
                        if (videoCapabilities != null) {
                            List<MediaCodecInfo.VideoCapabilities.PerformancePoint> supportedPerformancePoints = videoCapabilities.getSupportedPerformancePoints();
                            if (supportedPerformancePoints != null && !supportedPerformancePoints.isEmpty()) {
                                PlatformShims.prepare();
                                MediaCodecInfo.VideoCapabilities.PerformancePoint hd60PerformancePoint = PlatformShims.hd60PerformancePoint();
                                for (int i2 = 0; i2 < supportedPerformancePoints.size(); i2++) {
                                    if (supportedPerformancePoints.get(i2).covers(hd60PerformancePoint)) {
                                        return 2;
                                    }
                                }
                                // Only the first decoder that reports performance points decides
                                // the result. Later decoders are never examined.
                                return 1;
                            }
                        }
                    }
                }
            }
        } catch (DecoderQueryException ignored) {
        }
        // Also reached when the MIME type is null or a decoder query throws DecoderQueryException.
        return 0;
    }
}
