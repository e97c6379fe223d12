// Stand-in for WebRTC's org.webrtc.EglBase10Impl (EGL 1.0 variant); only its connection helper is used.
package org.webrtc;

public final class EglBase10Impl {
  public static final class EglConnection {
    static final ThreadLocal<Object> current = new ThreadLocal<>();

    /** Drops the calling thread's current EGL 1.0 context. */
    public static void a() { current.remove(); }
  }

  private EglBase10Impl() {}
}
