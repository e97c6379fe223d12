// Stand-in for WebRTC's org.webrtc.VideoFrameDrawer (plain renderer: draws nothing).
package org.webrtc;

import android.graphics.Matrix;

public class VideoFrameDrawer {
  public void drawFrame(VideoFrame frame, GlRectDrawer drawer, Matrix transform,
      int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    if (drawer.released) throw new IllegalStateException("Drawer released");
  }

  public void release() {}
}
