// Stand-in for the WebRTC plugin's OrientationAwareScreenCapturer: stands in for the screen, delivering blank I420 frames
// of the requested size at the requested rate to its observer while capturing.
package com.valsaza.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

public class OrientationAwareScreenCapturer implements VideoCapturer {
  /** The capturer made last, so a run can end its projection as the system would. */
  public static volatile OrientationAwareScreenCapturer latest;

  private final Intent permission;
  private final MediaProjection.Callback callback;
  private CapturerObserver observer;
  private ScheduledExecutorService frames;
  public volatile boolean capturing, disposed;

  public OrientationAwareScreenCapturer(Intent permission, MediaProjection.Callback callback) {
    this.permission = permission;
    this.callback = callback;
    latest = this;
  }

  @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
    if (helper == null || observer == null) throw new IllegalArgumentException("Capturer not initialized");
    this.observer = observer;
  }

  @Override public synchronized void startCapture(int width, int height, int framerate) {
    if (disposed || permission == null) throw new IllegalStateException("Projection unavailable");
    capturing = true;
    frames = Executors.newSingleThreadScheduledExecutor(task -> {
      Thread thread = new Thread(task, "screen-frames");
      thread.setDaemon(true);
      return thread;
    });
    frames.scheduleAtFixedRate(() -> {
      VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(width, height), 0, System.nanoTime());
      observer.onFrameCaptured(frame);
      frame.release();
    }, 0, 1000 / framerate, TimeUnit.MILLISECONDS);
  }

  @Override public synchronized void stopCapture() {
    capturing = false;
    if (frames != null) frames.shutdownNow();
    frames = null;
  }

  @Override public void changeCaptureFormat(int width, int height, int framerate) {}

  @Override public void dispose() {
    stopCapture();
    disposed = true;
  }

  @Override public boolean isScreencast() { return true; }

  /** The system ended the projection (user revoked it): frames stop and the callback hears onStop. */
  public void projectionStopped() {
    stopCapture();
    callback.onStop();
  }
}
