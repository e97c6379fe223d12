/*
 * Calls the recording methods of the WebRTC plugin channel through the engine that MainActivity
 * builds, the way Dart would. call() packs alternating names and values into the argument map and
 * returns an unanswered Reply. A start is only answered after the foreground service the plugin
 * requested has run, so tests put runStartedService() between the call and await(). Video starts
 * first ask the activity for screen-capture consent, which answerConsent() answers. The tests
 * cover a full audio record, stop and upload, and the error codes for overlapping starts, an early
 * stop, cancellation and refused consent.
 */
package com.valsaza.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.tortedex.kac.MainActivity;
import io.flutter.embedding.engine.FlutterEngine;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.webrtc.audio.JavaAudioDeviceModule;
import server.StubServer;
import server.UploadRoutes;

@RunWith(RobolectricTestRunner.class)
public class KacRecorderBridgeTest {
  /**
   * Fixed recording id; both the recording path and the upload URL are built from it.
   */
  private static final String ID = "5f0c2a9e-0000-4000-8000-000000000100";
  private Application app;
  private ActivityController<MainActivity> main;
  private FlutterEngine engine;
  private MethodCallHandlerImpl handler;
  private String path;

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The app's start registers the plugin on its channel, as Flutter's plugin registration would.
    main = Robolectric.buildActivity(MainActivity.class).setup();
    engine = main.get().getFlutterEngine();
    // The test later feeds the handler's sample adapters directly, so the channel's handler must
    // be this concrete class.
    handler = (MethodCallHandlerImpl) engine.handlers.get(FlutterWebRTCPlugin.CHANNEL);
    // The recording path lies under the app's files directory, in call_recordings, named by the id
    // with an .m4a extension.
    path = new File(app.getFilesDir(), "call_recordings/" + ID + ".m4a").getPath();
    // The device's AAC encoder takes the configured 8 KiB input buffers.
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
        new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
  }

  private Reply call(String method, Object... pairs) {
    Map<String, Object> arguments = new HashMap<>();
    // Arguments alternate key and value: an odd count throws ArrayIndexOutOfBoundsException, and a
    // non-String key throws ClassCastException.
    for (int i = 0; i < pairs.length; i += 2) arguments.put((String) pairs[i], pairs[i + 1]);
    Reply reply = new Reply();
    // No await here, so tests that must act before the answer arrives, such as running the service
    // or answering consent, keep the Reply and await it later.
    engine.callFromDart(FlutterWebRTCPlugin.CHANNEL, method, arguments, reply);
    return reply;
  }

  /** The foreground service started for the recording, run as the system would. */
  private void runStartedService() {
    // Takes the next started service from the application shadow, so each call consumes one start;
    // if none was started, intent is null and the next line throws.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(KacRecorderService.class.getName(), intent.getComponent().getClassName());
    // startCommand(0, 1) delivers the intent with flags 0 and start id 1; afterwards the service
    // must have posted a foreground notification.
    KacRecorderService service =
        Robolectric.buildService(KacRecorderService.class, intent).create().startCommand(0, 1).get();
    assertNotNull(shadowOf(service).getLastForegroundNotification());
  }

  /** The screen-capture consent that the recorder asked the activity for, answered by the user. */
  private void answerConsent(int code, Intent data) {
    ShadowActivity activity = shadowOf(main.get());
    // Consumes the next activity started for a result, which must carry request code 28751;
    // receiveResult then feeds the code and data back to the activity.
    ShadowActivity.IntentForResult consent = activity.getNextStartedActivityForResult();
    assertEquals(28751, consent.requestCode);
    activity.receiveResult(consent.intent, code, data);
  }

  @Test public void audioRecordingStopsIntoFileWithDurationAndIsUploaded() throws Exception {
    // The start stays unanswered until the started service has run; only then does await() see
    // TRUE.
    Reply start = call("kacRecordingStart", "path", path, "video", false);
    runStartedService();
    assertEquals(Boolean.TRUE, start.await().value);
    // Status is a map whose active entry is true while recording; calling pause with paused false
    // answers true.
    assertEquals(true, ((Map<?, ?>) call("kacRecordingStatus").await().value).get("active"));
    assertEquals(true, call("kacRecordingPause", "paused", false).await().value);

    // 960 samples of 16 bits make 1920 bytes; as stereo at 48000 Hz that is 480 frames, 10 ms per
    // block, so 30 blocks give about 300 ms. Only the odd, high byte of each little-endian sample
    // is set, from i % 64, so the signal is not silent.
    byte[] tone = new byte[960 * 2];
    for (int i = 0; i < tone.length; i += 2) tone[i + 1] = (byte) (i % 64);
    for (int i = 0; i < 30; i++) {
      JavaAudioDeviceModule.AudioSamples samples =
          new JavaAudioDeviceModule.AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 2, 48000, tone);
      // Each block goes to both the record and the playback adapter that the handler exposes.
      handler.recordSamplesReadyCallbackAdapter.onWebRtcAudioRecordSamplesReady(samples);
      handler.playbackSamplesReadyCallbackAdapter.onWebRtcAudioTrackSamplesReady(samples);
      // The recorder's worker ticks on the (paused) looper clock and counts blocks by real time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
    // A failed stop would carry a code and a message; assertNull shows the message when a code is
    // set.
    Reply stop = call("kacRecordingStop").await();
    assertNull(stop.message, stop.code);
    Map<?, ?> stopped = (Map<?, ?>) stop.value;

    assertEquals(path, stopped.get("path"));
    // The stopped map reports the path it wrote and a positive durationMs.
    assertTrue((Long) stopped.get("durationMs") > 0);
    byte[] recorded = Files.readAllBytes(new File(path).toPath());
    assertTrue(recorded.length > 0);
    // No .partial file remains beside the finished recording.
    assertFalse(new File(path + ".partial").exists());

    // The keystore provider and StubServer are brought up only now, for the upload half of the
    // test.
    AndroidKeyStoreProvider.install();
    StubServer.start();
    assertNull(call("kacRecordingUploadEnqueue", "id", ID, "owner", "ana@example.com",
        "url", "https://uploads.portal.example/api/recordings/" + ID + "/upload", "path", path,
        "headers", Map.of("Authorization", "Bearer t1")).await().code);
    Object status = null;
    // Polls up to 400 times, 50 ms apart, about 20 s, until this id's upload status is complete;
    // the sleep sits in the loop's update clause.
    for (int i = 0; i < 400 && !"complete".equals(status); i++, Thread.sleep(50)) {
      status = ((Map<?, ?>) ((Map<?, ?>) call("kacRecordingUploadStates", "ids", List.of(ID)).await().value)
          .get(ID)).get("status");
    }
    assertEquals("complete", status);
    // The server received exactly the bytes of the recorded file.
    assertArrayEquals(recorded, UploadRoutes.uploaded(ID));
  }

  @Test public void secondStartIsRefusedWhileStarting() throws Exception {
    Reply first = call("kacRecordingStart", "path", path);
    // A second start while the first is still unanswered is refused with LOCAL_RECORDING, and the
    // first still succeeds once its service runs.
    assertEquals("LOCAL_RECORDING", call("kacRecordingStart", "path", path).await().code);
    runStartedService();
    assertEquals(Boolean.TRUE, first.await().value);
  }

  @Test public void stopBeforeTheServiceReportsFailsTheStart() throws Exception {
    Reply start = call("kacRecordingStart", "path", path);
    // A stop while the start waits for its service answers RECORDER_STOP; the pending start then
    // answers RECORDER_START once the service has run.
    assertEquals("RECORDER_STOP", call("kacRecordingStop").await().code);
    runStartedService();
    assertEquals("RECORDER_START", start.await().code);
  }

  @Test public void cancelPendingAnswersCallEndedAndLateConsentIsIgnored() throws Exception {
    Reply start = call("kacRecordingStart", "path", path, "video", true);
    // A video start waits for consent, so it has no answer yet.
    assertFalse(start.answered());

    assertEquals(true, call("kacRecordingCancelPending").await().value);
    assertEquals("CALL_ENDED", start.await().code);
    // The consent screen is still open, so a new start is refused until it returns.
    assertEquals("LOCAL_RECORDING", call("kacRecordingStart", "path", path).await().code);
    answerConsent(Activity.RESULT_OK, new Intent());
    // Consent granted after the cancellation starts no service.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test public void refusedConsentAndMissingActivityFailVideoStart() throws Exception {
    Reply start = call("kacRecordingStart", "path", path, "video", true);
    answerConsent(Activity.RESULT_CANCELED, null);
    // Cancelled consent answers SCREEN_PERMISSION and starts no service.
    assertEquals("SCREEN_PERMISSION", start.await().code);
    assertNull(shadowOf(app).getNextStartedService());
    // Once the activity is gone the plugin has no binding, and a video start fails.
    main.pause().stop().destroy();
    assertEquals("LOCAL_RECORDING", call("kacRecordingStart", "path", path, "video", true).await().code);
  }
}
