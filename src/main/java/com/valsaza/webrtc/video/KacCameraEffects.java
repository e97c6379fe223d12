/*
 * Turns each camera frame into an upright ARGB bitmap of at most 720 px, starts person
 * segmentation on a smaller copy, and blends every pixel between the original and either a blurred
 * copy or a cover-scaled office picture. Segmentation runs asynchronously, so a frame is blended
 * with the newest mask already published, possibly one from an earlier frame or none at all. The
 * blended result is converted to I420 and cached; later frames reuse it briefly, and errors fall
 * back to it. Callers release the segmenter, cached buffer and office bitmap through close, and
 * status reports readiness and the latest error message.
 */
package com.valsaza.webrtc.video;

import components.ComponentContainer;
import components.ExecutorProvider;
import components.TaskRunner;

import segmentation.Segmenter;
import segmentation.SegmentationResult;

import segmenter.SegmenterFactory;
import segmenter.SegmenterImpl;
import segmenter.SegmenterOptions;

import segmenterconfig.SegmenterConfig;

import configlogging.ConfigConverter;

import logevents.LoggedEvent;

import telemetry.EventLogger;
import telemetry.EventLoggerProvider;
import telemetry.LogEventType;
import telemetry.LogTask;
import telemetry.OptionsRecord;
import telemetry.OptionsRecordBuilder;
import telemetry.SegmenterLogRecord;
import telemetry.SegmenterType;

import image.InputImage;

import vision.SegmenterClient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/** Frame-based camera effects: blurs or replaces the background behind a segmented person. */
public final class KacCameraEffects {
    /**
     * Mask at the segmenter's output resolution; values is row-major with width*height entries,
     * stored as passed and read only through sample.
     */
    public static final class Mask {
        final int width;
        final int height;
        final float[] values;
        public Mask(int width, int height, float[] values) { this.width = width; this.height = height; this.values = values; }
    }
    /**
     * Static, so one thread runs the completion listeners of every instance in turn; mask and
     * error writes from callbacks never run concurrently.
     */
    private static final ExecutorService COMPLETION = Executors.newSingleThreadExecutor();
    /**
     * Cast to SegmenterImpl to submit work and to SegmenterClient to close it.
     */
    private final Segmenter segmenter;
    /**
     * Always "blur" or "office"; the constructor rejects anything else.
     */
    private final String mode;
    /**
     * Decoded only in office mode; stays null in blur mode and is recycled and cleared by close.
     */
    private Bitmap office;
    /**
     * Set by segment through compareAndSet and cleared by the listener or a failed start, so
     * frames arriving in between skip segmentation. Its scaled copy keeps the aspect ratio: a
     * 720x1280 input becomes 256x455, since 256*1280/720 rounds to 455.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Published by the completion thread, read once per frame by render into a local. A
     * probability of 0.2 or less gives pure background and 0.8 or more pure subject; 0.5 gives t =
     * 0.5 and a smoothstep weight of 0.5. While null, every pixel is background.
     */
    private volatile Mask mask;
    /**
     * User-facing message; an empty string means no current error, and a successful segmentation
     * resets it.
     */
    private volatile String error = "";
    /**
     * Checked by render, segment and the listener, so results that arrive after close are dropped.
     */
    private volatile boolean closed;
    /**
     * This object owns one reference; each frame handed out takes another through copyCached, and
     * replaced buffers are released. The 16x16 fallback uses Y 16 and U, V 128 (-128 as a signed
     * byte), black in studio range.
     */
    private VideoFrame.I420Buffer cached;
    /**
     * Timestamp of the frame that produced cached; a frame less than 83,000,000 ns later reuses
     * it.
     */
    private long lastNs;
    /**
     * Reuse also requires this to match the incoming rotation, because a rotated frame changes the
     * output dimensions. The fallback path does not set it.
     */
    private int cachedRotation = -1;
    /**
     * Together with backgroundHeight, the size officePixels was built for; a different frame size
     * rebuilds it.
     */
    private int backgroundWidth;
    private int backgroundHeight;
    private int[] officePixels;
    /**
     * Throws IllegalArgumentException for an unknown mode or an office file that fails to decode;
     * officePath is ignored in blur mode. The segmenter comes from the shared component container
     * with a default config. A creation event is logged only when the logger allows it for the
     * current time, and that time is stored in lastLogged before the task is queued.
     */
    public KacCameraEffects(String mode, String officePath) { if (!(mode.equals("blur") || mode.equals("office"))) throw new IllegalArgumentException("Unknown camera effect"); this.mode = mode; if (mode.equals("office") && (office = BitmapFactory.decodeFile(officePath)) == null) throw new IllegalArgumentException("Office background could not be loaded"); SegmenterConfig config = new SegmenterConfig(); ComponentContainer container = ComponentContainer.getInstance(); segmenter = new SegmenterImpl((SegmenterOptions) ((SegmenterFactory) container.get(SegmenterFactory.class)).create(config), (Executor) ((ExecutorProvider) container.get(ExecutorProvider.class)).executor.get()); EventLogger logger = EventLoggerProvider.get(); LogEventType eventType = LogEventType.ON_DEVICE_SEGMENTATION_CREATE; long now = SystemClock.elapsedRealtime(); if (logger.shouldLog(eventType, now)) { logger.lastLogged.put(eventType, now); SegmenterLogRecord record = new SegmenterLogRecord(1); record.segmenterType = SegmenterType.TYPE_THICK; OptionsRecordBuilder optionsBuilder = new OptionsRecordBuilder(); optionsBuilder.options = ConfigConverter.convert(config); record.optionsRecord = new OptionsRecord(optionsBuilder); LoggedEvent event = new LoggedEvent(record, 1); String tag = logger.getTag(); TaskRunner.INSTANCE.execute(new LogTask(logger, event, eventType, tag, 0)); } }
    // On failure, returns the last rendered frame or a 16x16 black frame.
    public synchronized VideoFrame onFrame(VideoFrame source) { try { return render(source); } catch (RuntimeException e) { error = "Camera effect failed. Try Original or retry the effect."; if (cached == null) { VideoFrame.I420Buffer fallback = JavaI420Buffer.allocate(16, 16); for (int i = 0; i < 256; i++) fallback.getDataY().put(i, (byte) 16); for (int i = 0; i < 64; i++) { fallback.getDataU().put(i, (byte) -128); fallback.getDataV().put(i, (byte) -128); } cached = fallback; } return copyCached(source.getTimestampNs()); } }
    // Reuses the last rendered frame for up to 83 ms while the rotation is unchanged.
    private VideoFrame render(VideoFrame source) { if (closed) throw new IllegalStateException("Camera effect closed"); if (cached != null && cachedRotation == source.getRotation() && source.getTimestampNs() - lastNs < 83_000_000L) return copyCached(source.getTimestampNs()); Bitmap input = toUpright(source); Bitmap blur = null; try { segment(input); int w = input.getWidth(), h = input.getHeight(); int[] subject = new int[w * h]; input.getPixels(subject, 0, w, 0, 0, w, h); int[] background; if (mode.equals("office")) background = office(w, h); else { blur = blur(input); background = new int[w * h]; blur.getPixels(background, 0, w, 0, 0, w, h); } Mask current = mask; for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) { int i = y * w + x; float probability = current == null ? 0f : sample(current, (x + .5f) / w, (y + .5f) / h); float t = Math.max(0f, Math.min(1f, (probability - .2f) / .6f)); float smooth = t * t * (3f - 2f * t); int fg = subject[i], bg = background[i]; int r = Math.round(((bg >> 16) & 255) * (1f - smooth) + ((fg >> 16) & 255) * smooth); int g = Math.round(((bg >> 8) & 255) * (1f - smooth) + ((fg >> 8) & 255) * smooth); int b = Math.round((bg & 255) * (1f - smooth) + (fg & 255) * smooth); subject[i] = 0xff000000 | (r << 16) | (g << 8) | b; } VideoFrame.I420Buffer frame = toI420(subject, w, h); if (cached != null) cached.release(); cached = frame; lastNs = source.getTimestampNs(); cachedRotation = source.getRotation(); return copyCached(source.getTimestampNs()); } finally { input.recycle(); if (blur != null) blur.recycle(); } }
    // Starts person segmentation on a copy at most 256 px wide; only one request runs at a time.
    private void segment(Bitmap input) { if (closed || !busy.compareAndSet(false, true)) return; int tw = Math.min(256, input.getWidth()), th = Math.max(1, Math.round(tw * input.getHeight() / (float) input.getWidth())); Bitmap scaled = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888); new Canvas(scaled).drawBitmap(input, null, new Rect(0, 0, tw, th), new Paint(Paint.FILTER_BITMAP_FLAG)); try { ((SegmenterImpl) segmenter).process(InputImage.fromBitmap(scaled)).addOnCompleteListener(COMPLETION, task -> { try { if (closed || !task.isSuccessful()) { if (!closed) error = "Person detection is unavailable. Try Original or retry the effect."; return; } SegmentationResult result = (SegmentationResult) task.getResult(); java.nio.ByteBuffer buffer = result.buffer.duplicate().order(ByteOrder.nativeOrder()); buffer.rewind(); float[] values = new float[result.width * result.height]; buffer.asFloatBuffer().get(values); mask = new Mask(result.width, result.height, values); error = ""; } catch (Exception e) { if (!closed) error = "Person detection failed. Try Original."; } finally { scaled.recycle(); busy.set(false); } }); } catch (Exception e) { scaled.recycle(); busy.set(false); error = "Person detection could not start. Try Original."; } }
    // Office image scaled to cover w x h and centered; cached per size.
    private int[] office(int w, int h) { if (officePixels != null && backgroundWidth == w && backgroundHeight == h) return officePixels; Bitmap buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(buffer); float scale = Math.max(w / (float) office.getWidth(), h / (float) office.getHeight()); Matrix matrix = new Matrix(); matrix.setScale(scale, scale); matrix.postTranslate((w - office.getWidth() * scale) / 2f, (h - office.getHeight() * scale) / 2f); canvas.drawBitmap(office, matrix, new Paint(Paint.FILTER_BITMAP_FLAG)); officePixels = new int[w * h]; buffer.getPixels(officePixels, 0, w, 0, 0, w, h); buffer.recycle(); backgroundWidth = w; backgroundHeight = h; return officePixels; }
    // Bilinear lookup of the mask at normalized coordinates.
    private static float sample(Mask m, float nx, float ny) { float x = Math.max(0f, Math.min(m.width - 1, nx * m.width - .5f)), y = Math.max(0f, Math.min(m.height - 1, ny * m.height - .5f)); int x0 = (int) x, y0 = (int) y, x1 = Math.min(x0 + 1, m.width - 1), y1 = Math.min(y0 + 1, m.height - 1); float dx = x - x0, dy = y - y0; float top = m.values[y0 * m.width + x0] * (1 - dx) + m.values[y0 * m.width + x1] * dx; float bottom = m.values[y1 * m.width + x0] * (1 - dx) + m.values[y1 * m.width + x1] * dx; return top * (1 - dy) + bottom * dy; }
    /**
     * The retain gives the returned frame its own reference, which the receiver's release
     * balances. Rotation is 0 because cached pixels are already upright.
     */
    private VideoFrame copyCached(long timestampNs) { cached.retain(); return new VideoFrame(cached, 0, timestampNs); }
    // Three 5x5 box-blur passes on a 1/12-size copy, scaled back up.
    private static Bitmap blur(Bitmap input) { int w = Math.max(4, input.getWidth() / 12), h = Math.max(4, input.getHeight() / 12); Bitmap small = Bitmap.createScaledBitmap(input, w, h, true); int[] src = new int[w * h], tmp = new int[w * h]; small.getPixels(src, 0, w, 0, 0, w, h); for (int pass = 0; pass < 3; pass++) { for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) { int r = 0, g = 0, b = 0, n = 0; for (int yy = Math.max(0, y - 2); yy <= Math.min(h - 1, y + 2); yy++) for (int xx = Math.max(0, x - 2); xx <= Math.min(w - 1, x + 2); xx++) { int c = src[yy * w + xx]; r += (c >> 16) & 255; g += (c >> 8) & 255; b += c & 255; n++; } tmp[y * w + x] = 0xff000000 | ((r / n) << 16) | ((g / n) << 8) | (b / n); } int[] swap = src; src = tmp; tmp = swap; } small.setPixels(src, 0, w, 0, 0, w, h); Bitmap result = Bitmap.createScaledBitmap(small, input.getWidth(), input.getHeight(), true); small.recycle(); return result; }
    /**
     * Uses integer BT.601 studio-range coefficients; since shift binds looser than addition, each
     * sum is rounded as (sum + 128) >> 8. White (255,255,255) gives Y = 56228 >> 8 + 16 = 235 and
     * U = V = 128. Chroma averages each 2x2 block, and count shrinks for edge blocks when a
     * dimension is odd.
     */
    private static VideoFrame.I420Buffer toI420(int[] rgb, int w, int h) { JavaI420Buffer b = JavaI420Buffer.allocate(w, h); java.nio.ByteBuffer y = b.getDataY(), u = b.getDataU(), v = b.getDataV(); for (int row = 0; row < h; row++) for (int col = 0; col < w; col++) { int c = rgb[row * w + col], r = (c >> 16) & 255, g = (c >> 8) & 255, bl = c & 255; y.put(b.getStrideY() * row + col, (byte) (clamp((66 * r + 129 * g + 25 * bl + 128 >> 8) + 16))); } for (int row = 0; row < h; row += 2) for (int col = 0; col < w; col += 2) { int r = 0, g = 0, bl = 0, count = 0; for (int yy = row; yy < Math.min(row + 2, h); yy++) for (int xx = col; xx < Math.min(col + 2, w); xx++) { int c = rgb[yy * w + xx]; r += (c >> 16) & 255; g += (c >> 8) & 255; bl += c & 255; count++; } r /= count; g /= count; bl /= count; u.put(b.getStrideU() * (row / 2) + col / 2, (byte) (clamp((-38 * r - 74 * g + 112 * bl + 128 >> 8) + 128))); v.put(b.getStrideV() * (row / 2) + col / 2, (byte) (clamp((112 * r - 94 * g - 18 * bl + 128 >> 8) + 128))); } return b; }
    /**
     * Keeps results in 0..255 before the byte cast; values above 127 become negative bytes with
     * the same unsigned bits.
     */
    private static int clamp(int x) { return Math.max(0, Math.min(255, x)); }
    // Converts the frame to an upright ARGB bitmap, at most 720 px on the long side with even dimensions.
    private static Bitmap toUpright(VideoFrame frame) { VideoFrame.I420Buffer b = frame.getBuffer().toI420(); try { int sw = b.getWidth(), sh = b.getHeight(); float scale = Math.min(1f, 720f / Math.max(sw, sh)); int w = Math.max(2, ((int)(sw * scale)) & ~1), h = Math.max(2, ((int)(sh * scale)) & ~1); int[] pixels = new int[w * h]; java.nio.ByteBuffer y = b.getDataY(), u = b.getDataU(), v = b.getDataV(); for (int row = 0; row < h; row++) for (int col = 0; col < w; col++) { int sx = col * sw / w, sy = row * sh / h; int yy = (y.get(b.getStrideY() * sy + sx) & 255) - 16; int uu = (u.get((sy / 2) * b.getStrideU() + sx / 2) & 255) - 128; int vv = (v.get((sy / 2) * b.getStrideV() + sx / 2) & 255) - 128; int c = Math.max(0, yy) * 298; pixels[row * w + col] = 0xff000000 | (clamp(c + 409 * vv + 128 >> 8) << 16) | (clamp(c - 100 * uu - 208 * vv + 128 >> 8) << 8) | clamp(c + 516 * uu + 128 >> 8); } Bitmap oriented = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888); if (frame.getRotation() == 0) return oriented; Matrix m = new Matrix(); m.postRotate(frame.getRotation()); Bitmap rotated = Bitmap.createBitmap(oriented, 0, 0, w, h, m, true); if (rotated != oriented) oriented.recycle(); return rotated; } finally { b.release(); } }
    /**
     * Synchronized with onFrame, so it cannot run in the middle of a render. The closed flag makes
     * a pending listener discard its result, and a failing segmenter close is ignored. Later
     * onFrame calls hit the closed check, set error, and return a new 16x16 black frame.
     */
    public synchronized void close() { closed = true; try { ((SegmenterClient) segmenter).close(); } catch (RuntimeException ignored) {} mask = null; if (cached != null) { cached.release(); cached = null; } if (office != null) { office.recycle(); office = null; } officePixels = null; }
    /**
     * Not synchronized; it reads only volatile fields and the final mode. "ready" is true once a
     * mask has been published and close has not run.
     */
    public Map<String, Object> status() { HashMap<String, Object> result = new HashMap<>(); result.put("ready", mask != null && !closed); result.put("error", error); result.put("mode", mode); return result; }
}
