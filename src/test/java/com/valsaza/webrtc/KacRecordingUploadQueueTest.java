/*
 * Drives the plugin's recording upload queue through the channel: enqueue a file with its owner,
 * URL and headers, poll states until the background upload settles, and discard. UploadRoutes on
 * StubServer records what arrived and can be set to answer an id with a status code or with
 * another id. The tests check which enqueues are refused with RECORDING_UPLOAD before anything is
 * stored, which headers reach the server, how HTTP answers map to states, and when the source file
 * is removed or kept.
 */
package com.valsaza.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.tortedex.kac.MainActivity;
import io.flutter.embedding.engine.FlutterEngine;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.StubServer;
import server.UploadRoutes;

@RunWith(RobolectricTestRunner.class)
public class KacRecordingUploadQueueTest {
  /**
   * Format string filled with a recording id; enqueue refuses a URL whose id differs from the
   * enqueued one.
   */
  private static final String URL = "https://uploads.portal.example/api/recordings/%s/upload";
  private static final byte[] AUDIO = "recorded audio".getBytes(StandardCharsets.UTF_8);
  private Application app;
  private FlutterEngine engine;

  @Before public void setUp() throws Exception {
    // The framework installs AndroidKeyStore at process start.
    AndroidKeyStoreProvider.install();
    StubServer.start();
    // Clears answers and uploads left by earlier tests.
    UploadRoutes.reset();
    app = RuntimeEnvironment.getApplication();
    // The app's start registers the plugin's channel.
    engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
  }

  private static String id(int n) {
    // Every id shares one prefix and ends in the number zero-padded to 12 digits; id(7), for
    // example, ends in 000000000007.
    return String.format("5f0c2a9e-0000-4000-8000-%012d", n);
  }

  private File recording(String id, byte[] content) throws Exception {
    File file = new File(app.getFilesDir(), "call_recordings/" + id + ".m4a");
    // Creates call_recordings on first use so the write below has a directory.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content);
    return file;
  }

  private Reply call(String method, Map<String, Object> arguments) throws Exception {
    Reply reply = new Reply();
    engine.callFromDart(FlutterWebRTCPlugin.CHANNEL, method, arguments, reply);
    // Awaits the answer, so every helper built on call() returns a Reply that has already been
    // answered.
    return reply.await();
  }

  private Reply enqueue(String id, String owner, String url, File file, Map<String, String> headers)
      throws Exception {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("id", id);
    arguments.put("owner", owner);
    arguments.put("url", url);
    arguments.put("path", file.getPath());
    arguments.put("headers", headers);
    return call("kacRecordingUploadEnqueue", arguments);
  }

  private Reply enqueue(String id, File file) throws Exception {
    return enqueue(id, "ana@example.com", String.format(URL, id), file,
        Map.of("Authorization", "Bearer t1", "X-Trace", "7"));
  }

  private Map<?, ?> states(String... ids) throws Exception {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("ids", Arrays.asList(ids));
    return (Map<?, ?>) call("kacRecordingUploadStates", arguments).value;
  }

  /** The state once the worker has settled (no longer queued, uploading or processing). */
  private Map<?, ?> settled(String id) throws Exception {
    // 400 polls 50 ms apart bound the wait at about 20 s; any status other than queued, uploading
    // or processing counts as settled, failures included.
    for (int i = 0; i < 400; i++) {
      Map<?, ?> state = (Map<?, ?>) states(id).get(id);
      if (!Arrays.asList("queued", "uploading", "processing").contains(state.get("status"))) return state;
      Thread.sleep(50);
    }
    throw new AssertionError("Upload did not settle");
  }

  @Test public void enqueuedRecordingIsUploadedThenRemoved() throws Exception {
    String id = id(1);
    File file = recording(id, AUDIO);

    // A null error code means the enqueue was accepted.
    assertNull(enqueue(id, file).code);
    assertEquals("complete", settled(id).get("status"));

    assertArrayEquals(AUDIO, UploadRoutes.uploaded(id));
    // Headers are looked up in lower case: Authorization is forwarded and X-Trace is dropped.
    assertEquals("Bearer t1", UploadRoutes.header(id, "authorization"));
    assertNull(UploadRoutes.header(id, "x-trace"));
    // After a complete upload the source file is deleted.
    assertFalse(file.exists());
  }

  @Test public void statesReportEachRecording() throws Exception {
    String id = id(2);
    // A 503 answer leaves the work in retrying.
    UploadRoutes.answer(id, 503);
    enqueue(id, recording(id, AUDIO));

    assertEquals("retrying", settled(id).get("status"));
    // An id that was never enqueued reports pending.
    assertEquals("pending", ((Map<?, ?>) states(id(99)).get(id(99))).get("status"));
    Map<String, Object> bad = new HashMap<>();
    bad.put("ids", Arrays.asList(id, "../" + id));
    // A single path-like id in the list makes the whole states call fail with RECORDING_UPLOAD.
    assertEquals("RECORDING_UPLOAD", call("kacRecordingUploadStates", bad).code);
  }

  @Test public void discardCancelsAndForgetsButKeepsTheFile() throws Exception {
    String id = id(3);
    File file = recording(id, AUDIO);
    UploadRoutes.answer(id, 503);
    enqueue(id, file);
    settled(id);

    Map<String, Object> arguments = new HashMap<>();
    arguments.put("id", id);
    // Discard answers TRUE for an enqueued id.
    assertEquals(Boolean.TRUE, call("kacRecordingUploadDiscard", arguments).value);

    assertEquals("cancelled", ((Map<?, ?>) states(id).get(id)).get("status"));
    // Discard deletes the queue's descriptor file but keeps the recording, and the state becomes
    // cancelled.
    assertFalse(KacRecordingUploadQueue.descriptor(app, id).getBaseFile().exists());
    assertTrue(file.exists());
  }

  @Test public void enqueueChecksIdUrlHeadersOwnerAndFile() throws Exception {
    String id = id(4);
    File file = recording(id, AUDIO);
    String owner = "ana@example.com";
    Map<String, String> auth = Map.of("Authorization", "Bearer t1");
    // Each URL differs from the accepted form in exactly one way, plain http, an explicit port,
    // another recording's id, or a query string, and each one is refused.
    for (String url : new String[] {
        "http://uploads.portal.example/api/recordings/" + id + "/upload",
        "https://uploads.portal.example:8443/api/recordings/" + id + "/upload",
        "https://uploads.portal.example/api/recordings/" + id(5) + "/upload",
        String.format(URL, id) + "?x=1"}) {
      assertEquals(url, "RECORDING_UPLOAD", enqueue(id, owner, url, file, auth).code);
    }
    // An id made of only its first segment is refused even with a matching URL.
    assertEquals("RECORDING_UPLOAD", enqueue("5f0c2a9e", owner, String.format(URL, "5f0c2a9e"), file, auth).code);
    // A header value containing CR LF is refused.
    assertEquals("RECORDING_UPLOAD",
        enqueue(id, owner, String.format(URL, id), file, Map.of("Authorization", "Bearer t1\r\nX: y")).code);
    // Headers without Authorization are refused.
    assertEquals("RECORDING_UPLOAD",
        enqueue(id, owner, String.format(URL, id), file, Map.of("X-Trace", "7")).code);
    // None of the refused enqueues left a descriptor behind.
    assertFalse(KacRecordingUploadQueue.descriptor(app, id).getBaseFile().exists());

    UploadRoutes.answer(id, 503);
    // The same id, URL and headers are then accepted, and enqueuing that id again under another
    // owner is refused.
    assertNull(enqueue(id, owner, String.format(URL, id), file, auth).code);
    assertEquals("RECORDING_UPLOAD", enqueue(id, "eve@example.com", String.format(URL, id), file, auth).code);

    String empty = id(6);
    // An empty recording file is refused and leaves no descriptor.
    assertEquals("RECORDING_UPLOAD", enqueue(empty, recording(empty, new byte[0])).code);
    assertFalse(KacRecordingUploadQueue.descriptor(app, empty).getBaseFile().exists());
  }

  @Test public void refusedCredentialsFailAndKeepTheFile() throws Exception {
    String id = id(7);
    File file = recording(id, AUDIO);
    UploadRoutes.answer(id, 403);
    enqueue(id, file);

    // A 403 answer maps to auth and keeps the file.
    assertEquals("auth", settled(id).get("status"));
    assertTrue(file.exists());

    // Enqueued again with the same credentials, the failed work is submitted again.
    enqueue(id, file);
    assertEquals("complete", settled(id).get("status"));
  }

  @Test public void busyServerAndForeignIdAreRetried() throws Exception {
    String busy = id(8), foreign = id(9);
    File busyFile = recording(busy, AUDIO), foreignFile = recording(foreign, AUDIO);
    // A 429 answer leaves the work in retrying, as 503 does.
    UploadRoutes.answer(busy, 429);
    enqueue(busy, busyFile);
    assertEquals("retrying", settled(busy).get("status"));
    // The server answers this upload with a different recording's id, which also leaves the work
    // retrying; neither file is deleted.
    UploadRoutes.answer(foreign, id(10));
    enqueue(foreign, foreignFile);
    assertEquals("retrying", settled(foreign).get("status"));

    assertTrue(busyFile.exists());
    assertTrue(foreignFile.exists());
  }
}
