// Stand-in for WebRTC's org.webrtc.VideoFrameDrawer (plain renderer: keeps the last frame's size).
package org.webrtc;

import android.graphics.Matrix;

public class VideoFrameDrawer {
  int lastWidth, lastHeight;

  public void drawFrame(VideoFrame frame, GlRectDrawer drawer, Matrix transform,
      int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    if (drawer.released) throw new IllegalStateException("Drawer released");
    lastWidth = frame.getRotatedWidth();
    lastHeight = frame.getRotatedHeight();
  }

  public void release() {}
}
