/*
 * Lets several WebRTC video capturers share one screen capture. A single static Session owns the
 * projection capturer and texture helper, and each KacSharedScreenCapturer registers a Lease on
 * it. Every captured frame is fanned out to each open lease's observer. acquire, release and
 * cleanup run under the class monitor. The first lease creates the session and supplies its
 * permission intent, and the session is disposed when its last lease is released or the system
 * ends projection.
 */
package com.valsaza.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.valsaza.webrtc.utils.EglUtils;

import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

final class KacSharedScreenCapturer implements VideoCapturer {
  /**
   * The current shared session, or null; a closed one is replaced on the next acquire.
   */
  private static volatile Session active;

  public static final class Session {
    final OrientationAwareScreenCapturer capturer;
    final SurfaceTextureHelper helper;
    final CopyOnWriteArrayList<Lease> leases = new CopyOnWriteArrayList<>();
    /**
     * Set by a system stop or by cleanup; once set, frames are dropped and new leases fail.
     */
    volatile boolean closed;
    /**
     * Guarded by the class monitor in cleanup, so disposal happens only once.
     */
    boolean disposed;
    public Session(Context context, Intent permission) {
      helper = SurfaceTextureHelper.create("KAC-shared-display", EglUtils.getRootEglBaseContext());
      if (helper == null) throw new IllegalStateException("Screen capture EGL unavailable");
      capturer =
          new OrientationAwareScreenCapturer(
              permission,
              new MediaProjection.Callback() {
                // The system ending projection routes into systemStopped.
                @Override public void onStop() { systemStopped(); }
              });
      final Session session = this;
      capturer.initialize(
          helper,
          context,
          new CapturerObserver() {
            @Override public void onCapturerStarted(boolean success) {}
            @Override public void onCapturerStopped() {}
            @Override public void onFrameCaptured(VideoFrame frame) {
              if (session.closed) return;
              // The copy-on-write list lets leases be added or removed during delivery. One
              // consumer's exception is logged and does not block the others.
              for (Lease lease : session.leases) {
                if (lease.closed) continue;
                try {
                  lease.observer.onFrameCaptured(frame);
                } catch (RuntimeException error) {
                  Log.w("KAC-capture", "Consumer frame failed", error);
                }
              }
            }
          });
    }
    public void systemStopped() {
      if (closed) return;
      closed = true;
      for (Lease lease : leases) lease.systemStopped();
      // Leases are notified first, then disposal runs on a separate thread rather than inside the
      // projection callback.
      new Thread(this::runCleanup, "KAC-capture-cleanup").start();
    }
    private void runCleanup() { cleanup(this); }
  }

  public static final class Lease {
    final Session session;
    final CapturerObserver observer;
    final MediaProjection.Callback callback;
    volatile boolean closed;
    public Lease(Session session, CapturerObserver observer, MediaProjection.Callback callback) {
      this.session = session;
      this.observer = observer;
      this.callback = callback;
    }
    public void systemStopped() {
      // The closed flag is shared with release, so observer.onCapturerStopped runs at most once
      // per lease.
      if (closed) return;
      closed = true;
      try {
        observer.onCapturerStopped();
      } catch (RuntimeException error) {
        Log.w("KAC-capture", "Consumer stop failed", error);
      }
      try {
        if (callback != null) callback.onStop();
      } catch (RuntimeException error) {
        Log.w("KAC-capture", "Stop notification failed", error);
      }
    }
  }

  private final Intent permission;
  private final MediaProjection.Callback stoppedCallback;
  private Context context;
  private CapturerObserver observer;
  private Lease lease;
  private boolean disposed;

  public KacSharedScreenCapturer(Intent permission, MediaProjection.Callback stoppedCallback) {
    this.permission = permission;
    this.stoppedCallback = stoppedCallback;
  }

  public static boolean isActive() {
    Session current = active;
    return current != null && !current.closed;
  }

  private static synchronized Lease acquire(
      Context context,
      Intent permission,
      int width,
      int height,
      CapturerObserver observer,
      MediaProjection.Callback callback) {
    Session session = active;
    // A session closed by the system is disposed and replaced by a new one.
    if (session != null && session.closed) {
      cleanup(session);
      session = null;
    }
    boolean created = session == null;
    if (created) {
      // Only a new session needs the permission intent; joining an open session does not.
      if (permission == null) {
        throw new IllegalStateException(
            "Screen capture ended. Grant screen capture permission again.");
      }
      session = new Session(context, permission);
      active = session;
    }
    Lease lease = new Lease(session, observer, callback);
    session.leases.add(lease);
    try {
      if (created) {
        // Only the creating lease sets the size: the longer side is capped at 1280, and both sides
        // are rounded down to even numbers, never below 2. For 2560x1440 the scale is 0.5, giving
        // 1280x720; 1000x600 keeps scale 1.0.
        double scale = Math.min(1.0, 1280.0 / Math.max(width, height));
        int targetWidth = Math.max(2, (int) (width * scale) / 2 * 2);
        int targetHeight = Math.max(2, (int) (height * scale) / 2 * 2);
        session.capturer.startCapture(targetWidth, targetHeight, 15);
      }
      // A system stop during startCapture makes this lease fail.
      if (session.closed) throw new IllegalStateException("Screen capture was stopped");
      observer.onCapturerStarted(true);
      return lease;
    } catch (RuntimeException error) {
      lease.closed = true;
      session.leases.remove(lease);
      if (session.leases.isEmpty()) cleanup(session);
      throw error;
    }
  }

  private static synchronized void release(Lease lease) {
    Session session = lease.session;
    // observer.onCapturerStopped is sent only if a system stop has not already sent it.
    boolean wasClosed = lease.closed;
    lease.closed = true;
    session.leases.remove(lease);
    if (!wasClosed) {
      try {
        lease.observer.onCapturerStopped();
      } catch (RuntimeException ignored) {
      }
    }
    if (session.leases.isEmpty()) cleanup(session);
  }

  private static synchronized void cleanup(Session session) {
    // Repeated calls return early.
    if (session.disposed) return;
    session.disposed = true;
    session.closed = true;
    if (active == session) active = null;
    try {
      session.capturer.stopCapture();
    } catch (RuntimeException error) {
      Log.w("KAC-capture", "Capture cleanup failed", error);
    } finally {
      session.capturer.dispose();
      session.helper.dispose();
    }
  }

  @Override public void initialize(
      SurfaceTextureHelper textureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    if (disposed || capturerObserver == null) throw new IllegalStateException("Screen capturer unavailable");
    context = applicationContext.getApplicationContext();
    observer = capturerObserver;
  }

  @Override public void startCapture(int width, int height, int fps) {
    // Each instance holds at most one lease. initialize must come first, and stopCapture must run
    // before starting again.
    if (disposed || observer == null || lease != null) {
      throw new IllegalStateException("Screen capturer already started or disposed");
    }
    lease = acquire(context, permission, width, height, observer, stoppedCallback);
  }

  @Override public void stopCapture() {
    Lease current = lease;
    lease = null;
    if (current != null) release(current);
  }

  /**
   * The shared session's size is fixed when it is created, so format changes have no effect.
   */
  @Override public void changeCaptureFormat(int width, int height, int fps) {}

  @Override public void dispose() {
    // Releases any lease before marking the instance unusable.
    stopCapture();
    disposed = true;
  }

  @Override public boolean isScreencast() { return true; }
}
