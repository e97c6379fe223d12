// Stand-in for WebRTC's org.webrtc.EglBase (plain: no GPU context is made).
package org.webrtc;

import android.view.Surface;

public interface EglBase {
  int[] CONFIG_PLAIN = {0};
  int[] CONFIG_RECORDABLE = {1};

  interface Context {}

  static EglBase create(Context shared, int[] config) { return new EglBase14Impl(); }

  Context getEglBaseContext();
  void createSurface(Surface surface);
  void makeCurrent();
  void swapBuffers(long presentationTimeNs);
  void release();
}
