// Stand-in for WebRTC's org.webrtc.VideoCapturer.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);
  void startCapture(int width, int height, int framerate);
  /**
   * Declares no InterruptedException, which the library's stopCapture throws.
   */
  void stopCapture();
  void changeCaptureFormat(int width, int height, int framerate);
  void dispose();
  boolean isScreencast();
}
