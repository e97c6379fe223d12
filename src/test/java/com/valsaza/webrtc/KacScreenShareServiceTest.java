/*
 * Starts KacScreenShareService with a ResultReceiver in the ready extra and checks that, after
 * create and one start command, the service is in the foreground and has sent result code 0.
 */
package com.valsaza.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KacScreenShareServiceTest {
  @Test public void answersReadyOnceInForeground() {
    // Starts at -1 so a receiver that never fires fails the check; the array lets the anonymous
    // receiver write the code.
    int[] code = {-1};
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), KacScreenShareService.class)
        .putExtra("ready", new ResultReceiver(new Handler(Looper.getMainLooper())) {
          @Override protected void onReceiveResult(int resultCode, Bundle data) { code[0] = resultCode; }
        });
    KacScreenShareService service =
        Robolectric.buildService(KacScreenShareService.class, intent).create().startCommand(0, 1).get();

    assertEquals(0, code[0]);
    assertNotNull(org.robolectric.Shadows.shadowOf(service).getLastForegroundNotification());
  }
}
