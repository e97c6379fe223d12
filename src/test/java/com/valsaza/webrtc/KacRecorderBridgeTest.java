package com.valsaza.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import J5.o;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import l.X0_2;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.webrtc.audio.JavaAudioDeviceModule;

@RunWith(RobolectricTestRunner.class)
public class KacRecorderBridgeTest {
  private Application app;
  private MethodCallHandlerImpl handler;
  private String path;

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    handler = new MethodCallHandlerImpl(app);
    path = new File(app.getFilesDir(), "call_recordings/a.m4a").getPath();
    // The device's AAC encoder takes the configured 8 KiB input buffers.
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
        new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
  }

  private Reply call(String method, Object... pairs) {
    Map<String, Object> arguments = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) arguments.put((String) pairs[i], pairs[i + 1]);
    Reply reply = new Reply();
    handler.onMethodCall(new o(method, arguments), reply);
    return reply;
  }

  /** The foreground service started for the recording, run as the system would. */
  private void runStartedService() {
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(KacRecorderService.class.getName(), intent.getComponent().getClassName());
    Robolectric.buildService(KacRecorderService.class, intent).create().startCommand(0, 1);
  }

  private X0_2 bindActivity() {
    X0_2 binding = new X0_2(Robolectric.buildActivity(Activity.class).setup().get());
    handler.setBinding(binding);
    return binding;
  }

  @Test public void audioRecordingStopsIntoFileWithDuration() throws Exception {
    Reply start = call("kacRecordingStart", "path", path, "video", false);
    runStartedService();
    assertEquals(Boolean.TRUE, start.await().value);
    assertEquals(true, ((Map<?, ?>) call("kacRecordingStatus").await().value).get("active"));
    assertEquals(true, call("kacRecordingPause", "paused", false).await().value);

    byte[] tone = new byte[960 * 2];
    for (int i = 0; i < tone.length; i += 2) tone[i + 1] = (byte) (i % 64);
    for (int i = 0; i < 30; i++) {
      JavaAudioDeviceModule.AudioSamples samples =
          new JavaAudioDeviceModule.AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 2, 48000, tone);
      handler.recordSamplesReadyCallbackAdapter.onWebRtcAudioRecordSamplesReady(samples);
      handler.playbackSamplesReadyCallbackAdapter.onWebRtcAudioTrackSamplesReady(samples);
      // The recorder's worker ticks on the (paused) looper clock and counts blocks by real time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
    Reply stop = call("kacRecordingStop").await();
    assertNull(stop.message, stop.code);
    Map<?, ?> stopped = (Map<?, ?>) stop.value;

    assertEquals(path, stopped.get("path"));
    assertTrue((Long) stopped.get("durationMs") > 0);
    assertTrue(new File(path).length() > 0);
    assertFalse(new File(path + ".partial").exists());
  }

  @Test public void secondStartIsRefusedWhileStarting() throws Exception {
    Reply first = call("kacRecordingStart", "path", path);
    assertEquals("LOCAL_RECORDING", call("kacRecordingStart", "path", path).await().code);
    runStartedService();
    assertEquals(Boolean.TRUE, first.await().value);
  }

  @Test public void cancelPendingAnswersCallEndedAndLateConsentIsIgnored() throws Exception {
    X0_2 binding = bindActivity();
    Reply start = call("kacRecordingStart", "path", path, "video", true);
    assertFalse(start.answered());

    assertEquals(true, call("kacRecordingCancelPending").await().value);
    assertEquals("CALL_ENDED", start.await().code);
    // The consent screen is still open, so a new start is refused until it returns.
    assertEquals("LOCAL_RECORDING", call("kacRecordingStart", "path", path).await().code);
    assertTrue(binding.onActivityResult(28751, Activity.RESULT_OK, new Intent()));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test public void refusedConsentAndMissingActivityFailVideoStart() throws Exception {
    assertEquals("LOCAL_RECORDING", call("kacRecordingStart", "path", path, "video", true).await().code);
    X0_2 binding = bindActivity();
    Reply start = call("kacRecordingStart", "path", path, "video", true);
    assertTrue(binding.onActivityResult(28751, Activity.RESULT_CANCELED, null));
    assertEquals("SCREEN_PERMISSION", start.await().code);
    assertNull(shadowOf(app).getNextStartedService());
  }
}
