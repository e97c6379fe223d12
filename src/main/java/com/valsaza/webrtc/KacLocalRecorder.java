/*
 * Records a call to an MP4 file by mixing microphone and remote playback audio into mono 48 kHz
 * AAC, and optionally draws the newest screen-capture frame into an H.264 encoder surface. Audio
 * callbacks resample incoming PCM into two ring queues guarded by one lock. A runnable on a
 * dedicated handler thread pulls 10 ms blocks from those queues, draws video about every 66 ms of
 * audio time, and drains both encoders into the muxer. Packets are buffered until every expected
 * track has been added. The expected call order is constructor, start, optionally startScreen,
 * then stop, which finalizes the file, renames the ".partial" file and releases everything.
 */
package com.valsaza.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.valsaza.webrtc.utils.EglUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.VideoSink;
import org.webrtc.audio.JavaAudioDeviceModule;

final class KacLocalRecorder {
  /**
   * BLOCK is 480 samples, which is 10 ms of audio at the 48000 Hz output rate.
   */
  private static final int RATE = 48000, BLOCK = 480;
  /**
   * Goes through micSamples so that muting discards microphone audio before it is queued.
   */
  final JavaAudioDeviceModule.SamplesReadyCallback input =
      samples -> micSamples(samples);
  final JavaAudioDeviceModule.PlaybackSamplesReadyCallback output =
      samples -> remoteSamples(samples);
  private final boolean withVideo;
  final Handler worker;
  private final HandlerThread thread =
      new HandlerThread("KAC-recorder");
  private final int W, H;
  private final File finalFile, partial;
  private final Tile screenFrame = new Tile();
  private MediaCodec audio, video;
  private MediaMuxer muxer;
  private EglBase egl;
  private GlRectDrawer drawer;
  private VideoFrameDrawer frames;
  private Surface surface;
  private VideoCapturer screen;
  /**
   * Guards both PcmQueues, which audio callbacks fill and encodeBlock drains.
   */
  private final Object gate = new Object();
  private final PcmQueue mic = new PcmQueue(), remote = new PcmQueue();
  /**
   * These stay -1 until the encoder reports INFO_OUTPUT_FORMAT_CHANGED and the track is added.
   */
  private int audioIndex = -1, videoIndex = -1;
  private boolean muxing = false, audioEos = false, videoEos = false;
  /**
   * These are volatile because callers set them from other threads while the worker reads them.
   */
  private volatile boolean closing = false, paused = false, muted = false;
  private volatile Exception failure;
  private volatile boolean projectionStopped = false;
  /**
   * samples counts the mono samples fed to AAC and is the clock for every timestamp; nextTickNs is
   * the wall-clock time at which the next 10 ms block is due.
   */
  private long samples = 0, nextVideoUs = 0, lastAudioPts = -1, lastVideoPts = -1, nextTickNs;
  private final ArrayList<Packet> pending = new ArrayList<>();
  private int pendingBytes = 0;
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (closing || failure != null) return;
      try {
        // While paused, the deadline follows the wall clock so resuming causes no burst of
        // catch-up blocks, and samples does not advance, so paused time is absent from the file.
        if (paused) { nextTickNs = System.nanoTime(); }
        else {
      long now = System.nanoTime();
      // Encodes one block per elapsed 10 ms, at most 20 per run. For example, if the tick is 25 ms
      // late, three blocks are encoded and the deadline ends up 5 ms in the future.
      for (int i = 0; now >= nextTickNs && i < 20; i++) {
        encodeBlock();
        nextTickNs += 10_000_000L;
      }
      // If the tick is still more than 200 ms behind after the cap, the backlog is dropped rather
      // than filled with silent blocks.
      if (now - nextTickNs > 200_000_000L) nextTickNs = now;
      long pts = samples * 1_000_000L / RATE;
      // A frame is drawn every 66,666 µs of audio time, about 15 fps, matching KEY_FRAME_RATE.
      if (withVideo && pts >= nextVideoUs) {
        draw(pts);
        nextVideoUs = pts + 66_666L;
      }
      drain(audio, false, false);
      if (withVideo) drain(video, true, false);
      }
        // Reposting every 5 ms, half a block, keeps encoding close to real time; an exception
        // skips the repost, which ends the loop.
        worker.postDelayed(this, 5);
      } catch (Exception error) {
        failure = error;
        Log.e("KAC-recording", "Capture failed", error);
      }
    }
  };

  public KacLocalRecorder(String path, boolean video, int width, int height) {
    withVideo = video;
    W = width; H = height;
    finalFile = new File(path);
    partial = new File(path + ".partial");
    thread.start();
    worker = new Handler(thread.getLooper());
  }

  /**
   * Configures mono AAC-LC at 128 kbps, whose 8192-byte input limit holds a 960-byte block. With
   * video, it sets up a surface-input AVC encoder wrapped in a recordable EGL surface. Checked
   * exceptions are rethrown unchanged.
   */
  public void start() {
    try {
      finalFile.getParentFile().mkdirs();
      muxer = new MediaMuxer(partial.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      MediaFormat a = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1);
      a.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      a.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
      a.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
      audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
      audio.configure(a, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      audio.start();
      if (withVideo) {
        MediaFormat v = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H);
        v.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        v.setInteger(MediaFormat.KEY_BIT_RATE, 1_500_000);
        v.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        v.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        video.configure(v, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        surface = video.createInputSurface();
        video.start();
        egl = EglBase.create(EglUtils.getRootEglBaseContext(), EglBase.CONFIG_RECORDABLE);
        egl.createSurface(surface);
        egl.makeCurrent();
        drawer = new GlRectDrawer();
        frames = new VideoFrameDrawer();
      }
      // The deadline is set just before the first post, so the first tick encodes exactly one
      // block.
      nextTickNs = System.nanoTime();
      worker.post(tick);
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  public void startScreen(Context context, Intent permission) {
    screen = new KacSharedScreenCapturer(permission, new MediaProjection.Callback() {
      @Override public void onStop() {
        // Projection ends that occur during stop are ignored; other ends are left for the caller
        // to poll through projectionStopped().
        if (!closing) projectionStopped = true;
      }
    });
    screen.initialize(null, context, new CapturerObserver() {
      @Override public void onCapturerStarted(boolean success) {
        // Storing a failure stops the tick at its next run.
        if (!success) failure = new IllegalStateException("Screen capture did not start");
      }
      @Override public void onCapturerStopped() {}
      @Override public void onFrameCaptured(VideoFrame frame) { screenFrame.onFrame(frame); }
    });
    screen.startCapture(W, H, 15);
  }

  public void muted(boolean value) {
    // Clearing the queue drops microphone audio already buffered, so none of it is heard after
    // muting.
    muted = value;
    if (value) synchronized (gate) { mic.clear(); }
  }
  public void pause(boolean value) {
    paused = value;
    // Both queues are emptied so audio buffered before the change does not leak across a pause
    // boundary.
    synchronized (gate) { mic.clear(); remote.clear(); }
    nextTickNs = System.nanoTime();
  }

  /**
   * Setting closing first stops ticking and enqueueing. One block is encoded if none has been, and
   * a final frame is drawn before video end-of-stream. Then, for up to 6 s, an empty end-of-stream
   * buffer is queued to audio once and both encoders are drained. A stored failure is thrown only
   * after the muxer stops. The result holds the path and the duration; for example, 96000 samples
   * give 2000 ms.
   */
  public Map<String, Object> stop() throws Exception {
    closing = true;
    worker.removeCallbacks(tick);
    try {
      if (audio == null) throw new IllegalStateException("Recorder did not initialize");
      if (samples == 0) encodeBlock();
      if (withVideo) { draw(samples * 1_000_000L / RATE); video.signalEndOfInputStream(); }
      long end = System.nanoTime() + 6_000_000_000L;
      boolean signaled = false;
      while (System.nanoTime() < end && (!audioEos || (withVideo && !videoEos))) {
        if (!signaled) {
          int index = audio.dequeueInputBuffer(10_000);
          if (index >= 0) {
            audio.queueInputBuffer(index, 0, 0, samples * 1_000_000L / RATE,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            signaled = true;
          }
        }
        drain(audio, false, true);
        if (withVideo) drain(video, true, true);
      }
      if (!audioEos || (withVideo && !videoEos) || !muxing) {
        throw new IllegalStateException("Encoder did not finalize");
      }
      muxer.stop();
      muxing = false;
      muxer.release();
      muxer = null;
      if (failure != null) throw failure;
      if (!partial.renameTo(finalFile)) throw new IllegalStateException("Cannot save local recording");
      HashMap<String, Object> result = new HashMap<>();
      result.put("path", finalFile.getPath());
      result.put("durationMs", samples * 1000 / RATE);
      return result;
    } finally {
      release();
      thread.quitSafely();
    }
  }

  public boolean projectionStopped() { return projectionStopped; }
  public Exception error() { return failure; }

  /**
   * Stops capture before the GL objects and the encoder surface are released. Codec and muxer stop
   * errors are ignored so that release still runs, and muxer.stop is tried only while muxing.
   */
  public void release() {
    worker.removeCallbacks(tick);
    closing = true;
    if (screen != null) {
      try { screen.stopCapture(); } catch (Exception ignored) {}
      screen.dispose();
      screen = null;
    }
    screenFrame.release();
    if (frames != null) frames.release();
    if (drawer != null) drawer.release();
    if (egl != null) egl.release();
    if (surface != null) surface.release();
    for (MediaCodec codec : new MediaCodec[]{audio, video}) {
      if (codec != null) {
        try { codec.stop(); } catch (Exception ignored) {}
        codec.release();
      }
    }
    if (muxer != null) {
      try { if (muxing) muxer.stop(); } catch (Exception ignored) {}
      muxer.release();
      muxer = null;
    }
  }

  /**
   * Each dequeue returns immediately unless waitOnce is set, in which case it waits up to 10 ms. A
   * format change adds the track and tries to start the muxer, and other negative codes are
   * skipped. The loop returns after the end-of-stream buffer.
   */
  private void drain(MediaCodec codec, boolean isVideo, boolean waitOnce) {
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    while (true) {
      int index = codec.dequeueOutputBuffer(info, waitOnce ? 10_000 : 0);
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER) break;
      if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        int track = muxer.addTrack(codec.getOutputFormat());
        if (isVideo) videoIndex = track; else audioIndex = track;
        startMuxer();
        continue;
      }
      if (index < 0) continue;
      ByteBuffer buffer = codec.getOutputBuffer(index);
      packet(isVideo ? videoIndex : audioIndex, buffer, info);
      boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
      codec.releaseOutputBuffer(index, false);
      if (end) { if (isVideo) videoEos = true; else audioEos = true; break; }
    }
  }

  /**
   * Clears to a fixed opaque background, letterboxes the latest screen frame, and stamps the
   * buffer with the presentation time in nanoseconds.
   */
  private void draw(long presentationUs) {
    egl.makeCurrent();
    GLES20.glViewport(0, 0, W, H);
    GLES20.glClearColor(0.165f, 0.039f, 0.039f, 1);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    screenFrame.draw(frames, drawer, 0, 0, W, H);
    egl.swapBuffers(presentationUs * 1000);
  }

  private void encodeBlock() {
    int input = audio.dequeueInputBuffer(10_000);
    // If no input buffer is free, output is drained to free the encoder, and samples stays
    // unchanged so the block is retried on the next pass.
    if (input < 0) { drain(audio, false, false); return; }
    ByteBuffer buffer = audio.getInputBuffer(input);
    buffer.clear();
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    synchronized (gate) {
      for (int i = 0; i < BLOCK; i++) {
        // An empty queue yields 0, so an underrun becomes silence and the timing is kept.
        int local = mic.isEmpty() ? 0 : mic.removeFirst();
        int far = remote.isEmpty() ? 0 : remote.removeFirst();
        // The sum is clamped to 16 bits; for example, 30000 + 10000 gives 32767.
        buffer.putShort((short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, local + far)));
      }
    }
    // The timestamp comes from samples before the increment, so block n starts at n × 10,000 µs.
    audio.queueInputBuffer(input, 0, BLOCK * 2, samples * 1_000_000L / RATE, 0);
    samples += BLOCK;
  }

  // Downmixes to mono and resamples to RATE by picking the nearest source frame.
  private void enqueue(JavaAudioDeviceModule.AudioSamples samples, PcmQueue queue) {
    if (paused || closing || samples.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT) return;
    byte[] bytes = samples.getData();
    int channels = samples.getChannelCount(), rate = samples.getSampleRate();
    if (channels < 1 || rate < 1) return;
    ByteBuffer source = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    int frames = bytes.length / (channels * 2);
    // For example, 441 frames at 44100 Hz give 480 output samples.
    int out = (int)((long)frames * RATE / rate);
    synchronized (gate) {
      for (int i = 0; i < out; i++) {
        // Takes the floor of the source position, clamped to the last frame; for example, output
        // 100 at 44100 Hz reads frame 91.
        int src = Math.min(frames - 1, (int)((long)i * rate / RATE));
        int sum = 0;
        // The channels are averaged into one mono sample.
        for (int c = 0; c < channels; c++) sum += source.getShort((src * channels + c) * 2);
        queue.addLast((short)(sum / channels));
      }
    }
  }
  private void micSamples(JavaAudioDeviceModule.AudioSamples samples) {
    if (!muted) enqueue(samples, mic);
  }
  private void remoteSamples(JavaAudioDeviceModule.AudioSamples samples) {
    enqueue(samples, remote);
  }

  private void packet(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
    // Empty buffers and codec-config buffers are skipped.
    if (info.size <= 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return;
    boolean isVideo = withVideo && track == videoIndex;
    // Each track's timestamps are made non-negative and strictly increasing; for example, a
    // repeated 1000 after 1000 becomes 1001.
    long min = isVideo ? lastVideoPts + 1 : lastAudioPts + 1;
    info.presentationTimeUs = Math.max(min, Math.max(0, info.presentationTimeUs));
    if (isVideo) lastVideoPts = info.presentationTimeUs; else lastAudioPts = info.presentationTimeUs;
    if (muxing) { muxer.writeSampleData(track, buffer, info); return; }
    // Bytes are copied because drain releases the codec buffer right after this call. Passing 4
    // MiB of copied data throws, which ends the tick.
    Packet saved = new Packet();
    saved.track = track;
    saved.data = new byte[info.size];
    buffer.position(info.offset);
    buffer.limit(info.offset + info.size);
    buffer.get(saved.data);
    saved.info = new MediaCodec.BufferInfo();
    saved.info.set(0, saved.data.length, info.presentationTimeUs, info.flags);
    pending.add(saved);
    pendingBytes += saved.data.length;
    if (pendingBytes > 4 * 1024 * 1024) throw new IllegalStateException("Encoder track did not initialize");
  }

  private void startMuxer() {
    // Starts only once audio, and video when enabled, have tracks. Saved packets are then written
    // in their original order.
    if (muxing || audioIndex < 0 || (withVideo && videoIndex < 0)) return;
    muxer.start();
    muxing = true;
    for (Packet saved : pending) {
      muxer.writeSampleData(saved.track, ByteBuffer.wrap(saved.data), saved.info);
    }
    pending.clear();
    pendingBytes = 0;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Holds one I420 copy of the newest captured frame, accepting at most one frame per 60 ms. Its
   * methods are synchronized because capture and drawing run on different threads.
   */
  public static final class Tile implements VideoSink {
    boolean closed = false;
    VideoFrame latest;
    long lastNs;

    private Tile() {}

    @Override public synchronized void onFrame(VideoFrame frame) {
      if (closed || System.nanoTime() - lastNs < 60_000_000L) return;
      VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
      if (buffer == null) return;
      // The previous copy is released before it is replaced, so only one frame is held.
      if (latest != null) latest.release();
      latest = new VideoFrame(buffer, frame.getRotation(), frame.getTimestampNs());
      lastNs = System.nanoTime();
    }
    public synchronized void draw(VideoFrameDrawer frames, GlRectDrawer drawer, int x, int y, int width, int height) {
      if (latest == null) return;
      // Fits the frame inside the target while keeping its aspect ratio. For example, a 1080x2400
      // frame in 720x1280 gives 576x1280, offset 72 px horizontally.
      float ratio = latest.getRotatedWidth() / (float)latest.getRotatedHeight();
      int w = width, h = (int)(w / ratio);
      if (h > height) { h = height; w = (int)(h * ratio); }
      frames.drawFrame(latest, drawer, null, x + (width - w) / 2, y + (height - h) / 2, w, h);
    }
    public synchronized void release() { closed = true; if (latest != null) latest.release(); latest = null; }
  }

  /**
   * A fixed ring of RATE/5 = 9600 samples, which is 200 ms at 48 kHz. It has no locking of its
   * own, so callers hold gate.
   */
  public static final class PcmQueue {
    private final short[] data = new short[RATE / 5];
    private int head = 0, count = 0;

    private PcmQueue() {}

    public boolean isEmpty() { return count == 0; }
    public short removeFirst() {
      if (count == 0) return 0;
      short value = data[head];
      head = (head + 1) % data.length;
      count--;
      return value;
    }
    // Drops the oldest sample when full.
    public void addLast(short value) {
      // When full, the oldest sample is dropped.
      if (count == data.length) { head = (head + 1) % data.length; count--; }
      data[(head + count) % data.length] = value;
      count++;
    }
    public void clear() { head = count = 0; }
  }
  /**
   * An encoded sample copied out of the codec, with its own BufferInfo at offset 0, waiting for
   * the muxer to start.
   */
  public static final class Packet {
    int track; byte[] data; MediaCodec.BufferInfo info;

    private Packet() {}
  }
}
