/*
 * Collects one method-channel answer for the tests in this package; await() runs the main looper
 * between short latch waits so handlers that answer through posted messages can finish.
 */
package com.valsaza.webrtc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.plugin.common.MethodChannel.Result;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Dart side's end of one method call: keeps the answer and waits for it while running the main looper. */
final class Reply implements Result {
  private final CountDownLatch done = new CountDownLatch(1);
  volatile Object value;
  volatile String code, message;

  @Override public void success(Object result) { value = result; done.countDown(); }
  @Override public void error(String errorCode, String message0, Object details) { code = errorCode; message = message0; done.countDown(); }
  @Override public void notImplemented() { code = "notImplemented"; done.countDown(); }

  Reply await() throws InterruptedException {
    // 1000 rounds of idle plus a 10 ms wait bound the wait at about 10 s; on success code stays
    // null, which callers use as their success test.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.await(10, TimeUnit.MILLISECONDS)) return this;
    }
    throw new AssertionError("No answer");
  }

  boolean answered() { return done.getCount() == 0; }
}
