package app.call;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoCodecSupportTest {

    /** Adds an AVC decoder to the platform codec list, with the given performance points ("WxH@fps"). */
    private static void addAvcDecoder(String name, String... points) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        for (String point : points) {
            String[] parts = point.split("@");
            format.setString("performance-point-" + parts[0] + "-range", parts[1] + "-" + parts[1]);
        }
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build());
    }

    // The platform reads its codec list once, so each test adds all its decoders before the query.
    @Test
    public void levelFollowsDecoderPerformancePoints() {
        addAvcDecoder("c2.plain.avc.decoder");
        addAvcDecoder("c2.hd.avc.decoder", "1920x1080@60");
        assertEquals(2, VideoCodecSupport.getAvcPerformanceLevel(false));
        // No decoder offers secure playback.
        assertEquals(0, VideoCodecSupport.getAvcPerformanceLevel(true));
    }

    @Test
    public void decodersWithoutPointsGiveZero() {
        addAvcDecoder("c2.plain.avc.decoder");
        assertEquals(0, VideoCodecSupport.getAvcPerformanceLevel(false));
    }

    @Test
    public void firstDecoderWithPointsDecides() {
        addAvcDecoder("c2.sd.avc.decoder", "640x480@30");
        addAvcDecoder("c2.hd.avc.decoder", "1920x1080@60");
        assertEquals(1, VideoCodecSupport.getAvcPerformanceLevel(false));
    }
}
