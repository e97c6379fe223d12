/*
 * Checks that several KacSharedScreenCapturer instances share one screen-capture session. Each
 * Consumer builds its own capturer, which it initializes and starts at 1920x1080 and 30 fps in its
 * constructor, and OrientationAwareScreenCapturer.latest exposes the device capturer behind them.
 * The tests check the frame size each consumer sees, that the session lasts until the last
 * capturer stops or is disposed, and that a system stop of the projection reaches every consumer
 * exactly once.
 */
package com.valsaza.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.projection.MediaProjection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class KacSharedScreenCapturerTest {
  /** One capture consumer: counts its stop notices and keeps the size of the last frame it received. */
  static final class Consumer extends MediaProjection.Callback implements CapturerObserver {
    /**
     * The counters change inside synchronized callbacks; frameSize is volatile because the test
     * thread polls it while frames are delivered.
     */
    int stopped, projectionStops;
    volatile String frameSize;
    /**
     * The consumer is both the capturer's projection callback and its observer, so one object
     * counts both kinds of stop.
     */
    final KacSharedScreenCapturer capturer = new KacSharedScreenCapturer(new Intent(), this);

    Consumer() {
      capturer.initialize(null, RuntimeEnvironment.getApplication(), this);
      capturer.startCapture(1920, 1080, 30);
    }

    @Override public void onCapturerStarted(boolean success) {}
    @Override public synchronized void onCapturerStopped() { stopped++; }
    @Override public void onFrameCaptured(VideoFrame frame) {
      frameSize = frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight();
    }
    @Override public synchronized void onStop() { projectionStops++; }
  }

  @Test public void everyLeaseReceivesFramesOfTheSessionSize() throws Exception {
    Consumer first = new Consumer(), second = new Consumer();
    // Waits up to 200 times 10 ms, about 2 s, for both consumers to see a frame.
    for (int i = 0; i < 200 && (first.frameSize == null || second.frameSize == null); i++) Thread.sleep(10);
    first.capturer.dispose();
    second.capturer.dispose();

    // 1920x1080 asked for, capped at 1280 on the long side.
    assertEquals("1280x720", first.frameSize);
    // The scale 1280/1920 = 2/3 turns the height of 1080 into 720, and both consumers get the same
    // size.
    assertEquals("1280x720", second.frameSize);
  }

  @Test public void lastReleaseTearsDownTheSharedSession() {
    Consumer first = new Consumer(), second = new Consumer();
    OrientationAwareScreenCapturer device = OrientationAwareScreenCapturer.latest;

    // Stopping one of the two leaves the shared session and the device capture running.
    first.capturer.stopCapture();
    assertTrue(KacSharedScreenCapturer.isActive());
    assertTrue(device.capturing);
    // Disposing the last capturer tears the session down, and each consumer saw exactly one
    // onCapturerStopped.
    second.capturer.dispose();

    assertFalse(KacSharedScreenCapturer.isActive());
    assertTrue(device.disposed);
    assertEquals(1, first.stopped);
    assertEquals(1, second.stopped);
  }

  @Test public void systemStopNotifiesEveryLeaseOnce() throws Exception {
    Consumer first = new Consumer(), second = new Consumer();
    OrientationAwareScreenCapturer device = OrientationAwareScreenCapturer.latest;

    // Acts as the system ending the projection; teardown is awaited for about 2 s, and the later
    // stop and dispose calls add no second notice.
    device.projectionStopped();
    for (int i = 0; i < 200 && !device.disposed; i++) Thread.sleep(10);
    first.capturer.stopCapture();
    second.capturer.dispose();

    assertTrue(device.disposed);
    assertFalse(KacSharedScreenCapturer.isActive());
    for (Consumer consumer : new Consumer[] {first, second}) {
      assertEquals(1, consumer.stopped);
      assertEquals(1, consumer.projectionStops);
    }
  }
}
