/*
 * Tests KacCameraEffects on synthetic 64x64 I420 frames, a striped gray background with a bright
 * square subject. Frames go in through onFrame() and come back processed, but the effect applies
 * only once status() reports ready, which awaitReady() polls for after a first frame. The tests
 * check blur and office background replacement by sampling luma inside and outside the subject,
 * the reuse of a recent render, the refusal of bad modes and images, and the fallback frame after
 * close().
 */
package com.valsaza.webrtc.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KacCameraEffectsTest {
    private static final int SIZE = 64;
    /**
     * Nanoseconds per millisecond, used to build frame timestamps.
     */
    private static final long MS = 1_000_000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Gray background in 1-px columns of luma 90 / 110, with a bright 24x24 subject (luma 200) in the middle. */
    private static VideoFrame frame(long timestampNs) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(SIZE, SIZE);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // The subject spans x and y from 20 to 43, so (32,32) lies inside, while (4,4),
                // (5,4), (2,2) and (61,61) lie in the background.
                boolean subject = x >= 20 && x < 44 && y >= 20 && y < 44;
                buffer.getDataY().put(y * SIZE + x, (byte) (subject ? 200 : x % 2 == 0 ? 90 : 110));
            }
        }
        // Each chroma plane is a quarter of the luma plane, 32x32 = 1024 samples, set to the
        // neutral 128 so the frame has no color.
        for (int i = 0; i < SIZE * SIZE / 4; i++) {
            buffer.getDataU().put(i, (byte) 128);
            buffer.getDataV().put(i, (byte) 128);
        }
        return new VideoFrame(buffer, 0, timestampNs);
    }

    private static int luma(VideoFrame frame, int x, int y) {
        VideoFrame.I420Buffer buffer = (VideoFrame.I420Buffer) frame.getBuffer();
        // Indexes by getStrideY() rather than SIZE, so it also reads output buffers whose rows are
        // padded.
        return buffer.getDataY().get(y * buffer.getStrideY() + x) & 255;
    }

    private static void awaitReady(KacCameraEffects effects) throws InterruptedException {
        // Polls up to 100 times 50 ms apart, about 5 s.
        for (int i = 0; i < 100 && !(Boolean) effects.status().get("ready"); i++) {
            Thread.sleep(50);
        }
        assertEquals(true, effects.status().get("ready"));
    }

    @Test
    public void blurKeepsSubjectOnceMaskArrivesAndReusesRecentFrame() throws Exception {
        KacCameraEffects effects = new KacCameraEffects("blur", null);
        Map<String, Object> before = effects.status();
        assertEquals(false, before.get("ready"));
        assertEquals("blur", before.get("mode"));

        // The first frame, sent before the effect is ready, still comes back at full width.
        VideoFrame first = effects.onFrame(frame(0));
        assertEquals(SIZE, first.getBuffer().getWidth());
        awaitReady(effects);
        // An empty error string means the effect loaded without a problem.
        assertEquals("", effects.status().get("error"));

        VideoFrame masked = effects.onFrame(frame(100 * MS));
        // Subject luma stays within 3 of 200.
        assertTrue(Math.abs(luma(masked, 32, 32) - 200) <= 3);
        // The striped background is smoothed: both stripe values move towards their mean.
        assertTrue(Math.abs(luma(masked, 4, 4) - 90) >= 5);
        assertTrue(Math.abs(luma(masked, 5, 4) - 110) >= 5);

        // Within 83 ms of the last render the cached frame is handed out again, at the new timestamp.
        VideoFrame reused = effects.onFrame(frame(150 * MS));
        assertSame(masked.getBuffer(), reused.getBuffer());
        assertEquals(150 * MS, reused.getTimestampNs());
        // At 183 ms the last render, at 100 ms, is 83 ms old, so the cache no longer applies and a
        // new buffer comes back.
        assertNotSame(masked.getBuffer(), effects.onFrame(frame(183 * MS)).getBuffer());
        effects.close();
    }

    @Test
    public void officeReplacesBackgroundBehindSubject() throws Exception {
        File office = folder.newFile("office.png");
        Bitmap blue = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // 0xff0000ff is opaque blue in ARGB.
        blue.eraseColor(0xff0000ff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(office.toPath(), png.toByteArray());
        KacCameraEffects effects = new KacCameraEffects("office", office.getPath());
        effects.onFrame(frame(0));
        awaitReady(effects);

        VideoFrame result = effects.onFrame(frame(100 * MS));
        assertTrue(Math.abs(luma(result, 32, 32) - 200) <= 3);
        // Pure blue in BT.601 studio range has luma 41.
        assertTrue(Math.abs(luma(result, 2, 2) - 41) <= 3);
        // Corners on both sides of the subject are background.
        assertTrue(Math.abs(luma(result, 61, 61) - 41) <= 3);
        effects.close();
    }

    // Legacy graphics decode files without a FileDescriptor; invalid image data then decodes to null.
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void unknownModeAndUnreadableOfficeImageAreRefused() throws Exception {
        // An unknown mode throws IllegalArgumentException at construction.
        assertThrows(IllegalArgumentException.class, () -> new KacCameraEffects("sepia", null));
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notImage = folder.newFile("office.txt");
        Files.write(notImage.toPath(), "not an image".getBytes());
        assertThrows(IllegalArgumentException.class, () -> new KacCameraEffects("office", notImage.getPath()));
    }

    @Test
    public void afterCloseFramesGetBlackFallbackAndError() {
        KacCameraEffects effects = new KacCameraEffects("blur", null);
        effects.onFrame(frame(0));
        effects.close();

        VideoFrame fallback = effects.onFrame(frame(200 * MS));
        // After close, every frame is replaced by a 16x16 frame of luma 16, black in studio range,
        // that keeps the input timestamp.
        assertEquals(16, fallback.getBuffer().getWidth());
        assertEquals(16, luma(fallback, 0, 0));
        assertEquals(200 * MS, fallback.getTimestampNs());
        Map<String, Object> status = effects.status();
        // Status then reports not ready together with a non-empty error.
        assertEquals(false, status.get("ready"));
        assertFalse(((String) status.get("error")).isEmpty());
    }
}
