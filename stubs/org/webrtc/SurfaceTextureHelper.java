// Stand-in for WebRTC's org.webrtc.SurfaceTextureHelper (plain: no texture thread).
package org.webrtc;

public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {}

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void dispose() {}
}
