// Stand-in for the WebRTC plugin's OrientationAwareScreenCapturer (plain capture device: no frames).
package com.valsaza.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

public class OrientationAwareScreenCapturer implements VideoCapturer {
  /** The capturer made last, so a run can end its projection as the system would. */
  public static volatile OrientationAwareScreenCapturer latest;

  private final Intent permission;
  private final MediaProjection.Callback callback;
  public volatile boolean capturing, disposed;

  public OrientationAwareScreenCapturer(Intent permission, MediaProjection.Callback callback) {
    this.permission = permission;
    this.callback = callback;
    latest = this;
  }

  @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
    if (helper == null || observer == null) throw new IllegalArgumentException("Capturer not initialized");
  }

  @Override public void startCapture(int width, int height, int framerate) {
    if (disposed || permission == null) throw new IllegalStateException("Projection unavailable");
    capturing = true;
  }

  @Override public void stopCapture() { capturing = false; }

  @Override public void changeCaptureFormat(int width, int height, int framerate) {}

  @Override public void dispose() { disposed = true; }

  @Override public boolean isScreencast() { return true; }

  /** The system ended the projection (user revoked it): the callback hears onStop. */
  public void projectionStopped() {
    capturing = false;
    callback.onStop();
  }
}
