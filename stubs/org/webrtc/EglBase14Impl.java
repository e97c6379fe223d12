// Stand-in for WebRTC's org.webrtc.EglBase14Impl (plain: tracks the current context, no GPU).
package org.webrtc;

import android.view.Surface;

public final class EglBase14Impl implements EglBase {
  /** b() drops the calling thread's current context. */
  public static final class EglConnection {
    static final ThreadLocal<EglBase14Impl> current = new ThreadLocal<>();

    public static void b() { current.remove(); }
  }

  private Surface surface;
  private boolean released;

  /**
   * Gives an empty Context holding no EGL context to share, unlike the library's, which wraps its
   * real one.
   */
  @Override public Context getEglBaseContext() { return new Context() {}; }
  @Override public void createSurface(Surface surface) {
    if (this.surface != null) throw new IllegalStateException("Already has an EGLSurface");
    this.surface = surface;
  }
  @Override public void makeCurrent() {
    if (released) throw new IllegalStateException("EglBase released");
    EglConnection.current.set(this);
  }
  @Override public void swapBuffers(long presentationTimeNs) {
    if (surface == null) throw new IllegalStateException("No EGLSurface - can't swap buffers");
  }
  @Override public void release() {
    if (released) return;
    released = true;
    surface = null;
    if (EglConnection.current.get() == this) EglConnection.b();
  }
}
