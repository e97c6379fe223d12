// Stand-in for WebRTC's org.webrtc.GlRectDrawer (plain renderer: draws nothing).
package org.webrtc;

public class GlRectDrawer {
  boolean released;

  public void release() { released = true; }
}
