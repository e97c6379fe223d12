// Stand-in for WebRTC's org.webrtc.JavaI420Buffer: reference-counted I420 planes on the Java heap.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width, height, strideUV;
  private final ByteBuffer y, u, v;
  private final AtomicInteger refs = new AtomicInteger(1);

  private JavaI420Buffer(int width, int height) {
    this.width = width;
    this.height = height;
    strideUV = (width + 1) / 2;
    int chroma = strideUV * ((height + 1) / 2);
    y = ByteBuffer.allocateDirect(width * height);
    u = ByteBuffer.allocateDirect(chroma);
    v = ByteBuffer.allocateDirect(chroma);
  }

  public static JavaI420Buffer allocate(int width, int height) { return new JavaI420Buffer(width, height); }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return y.slice(); }
  @Override public ByteBuffer getDataU() { return u.slice(); }
  @Override public ByteBuffer getDataV() { return v.slice(); }
  @Override public int getStrideY() { return width; }
  @Override public int getStrideU() { return strideUV; }
  @Override public int getStrideV() { return strideUV; }
  @Override public VideoFrame.I420Buffer toI420() { retain(); return this; }
  @Override public void retain() { refs.incrementAndGet(); }
  /**
   * Reaching zero frees nothing; the library's allocate frees its natively allocated planes then,
   * while these direct buffers wait for the garbage collector.
   */
  @Override public void release() {
    if (refs.decrementAndGet() < 0) throw new IllegalStateException("Buffer released too often");
  }
}
