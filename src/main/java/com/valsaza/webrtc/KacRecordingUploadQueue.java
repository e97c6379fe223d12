/*
 * Accepts three Flutter channel methods: queue a call recording for background upload, report
 * upload states, and discard a queued upload. handle filters the method names and runs each
 * accepted call on one single-thread executor, so channel work leaves the caller's thread and runs
 * in submission order. Enqueue validates the ID, endpoint, recording path and headers, encrypts
 * the kept headers with an AES-GCM key held in the Android keystore, and writes one JSON
 * descriptor per ID. It then submits unique WorkManager work named PREFIX plus the ID, which runs
 * KacRecordingUploadWorker with only the ID as input. States are read back from that unique work's
 * WorkInfo.
 */
package com.valsaza.webrtc;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.NetworkRequestCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

/** Queues call recordings on-device for background upload. */
final class KacRecordingUploadQueue {
  /**
   * One thread runs every channel call, so an enqueue and a discard arriving through handle never
   * overlap.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();
  /**
   * Alias of the keystore entry that key() loads or creates; under another alias, stored
   * credentials would no longer decrypt because key() would generate a new key.
   */
  private static final String KEY = "kac.recording.upload.credentials.v1";
  static final String CHANNEL = "kac_recording_uploads";
  /**
   * Each unique work name is PREFIX followed by the recording ID, and every request is also tagged
   * with PREFIX alone.
   */
  static final String PREFIX = "kac-recording-upload-";

  private KacRecordingUploadQueue() {}

  /**
   * Returns false for any other method so the caller can route it elsewhere; for the three handled
   * names it returns true at once and answers the Result later from the IO thread.
   */
  public static boolean handle(Context appContext, MethodCall call, Result result) {
    if (!Arrays.asList("kacRecordingUploadEnqueue", "kacRecordingUploadStates",
        "kacRecordingUploadDiscard").contains(call.method)) return false;
    Context context = appContext.getApplicationContext();
    IO.execute(() -> handleCall(call, result, context));
    return true;
  }

  /**
   * Every exception, including validation SecurityExceptions and WorkManager timeouts, becomes the
   * same RECORDING_UPLOAD error, so the Dart side cannot tell causes apart.
   */
  private static void handleCall(MethodCall call, Result result, Context context) {
    try {
      if (call.method.equals("kacRecordingUploadEnqueue")) {
        result.success(enqueue(context, call));
      } else if (call.method.equals("kacRecordingUploadDiscard")) {
        String id = checkedId((String) call.argument("id"));
        // Cancel the unique upload work for this recording and wait for it.
        WorkManager workManager = WorkManager.getInstance(context);
        // Must equal PREFIX + id as used when enqueuing, or the cancel would match no work.
        String workName = "kac-recording-upload-" + id;
        workManager.cancelUniqueWork(workName).future.get(10, TimeUnit.SECONDS);
        // Only the descriptor is removed here; the recording file is left in place.
        descriptor(context, id).delete();
        result.success(Boolean.TRUE);
      } else {
        // A null list yields an empty map, while one invalid ID throws and fails the whole batch.
        List<String> ids = (List<String>) call.argument("ids");
        HashMap<String, Object> out = new HashMap<>();
        if (ids != null) for (String id : ids) out.put(checkedId(id), state(context, id));
        result.success(out);
      }
    } catch (Exception e) {
      result.error("RECORDING_UPLOAD",
          "Upload could not be queued. The local recording is kept for retry.", null);
    }
  }

  /**
   * Returns the state map from state(), or a map with status complete when the recording file no
   * longer exists.
   */
  private static synchronized Object enqueue(Context context, MethodCall call)
      throws IOException, URISyntaxException, InvalidAlgorithmParameterException,
          InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
          NoSuchProviderException, UnrecoverableKeyException, CertificateException,
          BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException,
          InterruptedException, ExecutionException, TimeoutException {
    String id = checkedId((String) call.argument("id"));
    String owner = (String) call.argument("owner");
    String url = (String) call.argument("url");
    String path = (String) call.argument("path");
    // The URL must be the upload endpoint for this exact ID, so a descriptor cannot point one
    // recording at another recording's endpoint.
    checkUrl(url, id);

    Map<String, Object> rawHeaders = (Map<String, Object>) call.argument("headers");
    JSONObject credentials = new JSONObject();
    // Only Authorization, Cookie and Accept, in any letter case, are kept and other headers are
    // dropped; a null value or a CR or LF in any header still rejects the call, so no stored value
    // can split a request header line.
    if (rawHeaders != null) for (Map.Entry<String, Object> header : rawHeaders.entrySet()) {
      String name = header.getKey();
      String value = (String) header.getValue();
      if (value == null || value.contains("\r") || value.contains("\n")) {
        throw new SecurityException("Invalid credentials");
      }
      if (name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Cookie")
          || name.equalsIgnoreCase("Accept")) {
        credentials.put(name, value);
      }
    }
    // Sign-in is inferred from an owner containing an at sign and at least one kept header.
    if (owner == null || !owner.contains("@") || credentials.length() == 0) {
      throw new SecurityException("Sign in required");
    }

    JSONObject descriptor = new JSONObject()
        .put("id", id).put("path", path).put("owner", owner).put("url", url);
    File recording = recordingFile(context, descriptor);
    // A missing file returns complete without saving a descriptor or submitting work.
    if (!recording.isFile()) return Collections.singletonMap("status", "complete");
    if (recording.length() == 0) throw new IOException("Empty recording");
    String credentialJson = credentials.toString();
    boolean sameCredential = false;
    // With an existing descriptor, the owner must match, and sameCredential is true only when the
    // decrypted stored headers equal the new JSON string exactly.
    try {
      JSONObject old = read(context, id);
      if (!owner.equals(old.optString("owner"))) {
        throw new SecurityException("Recording owner changed");
      }
      sameCredential = credentialJson.equals(decrypt(old.getString("credentials")));
    } catch (FileNotFoundException ignored) {}
    // The descriptor is saved before the work is submitted, because the worker receives only the
    // ID and must find the URL, path and headers here.
    descriptor.put("credentials", encrypt(credentialJson));
    save(context, id, descriptor);

    WorkManager workManager = WorkManager.getInstance(context);
    List<WorkInfo> current = workManager.getWorkInfosForUniqueWork(PREFIX + id)
        .get(10, TimeUnit.SECONDS);
    // Only the first WorkInfo for the unique name is consulted.
    boolean alreadyActive = !current.isEmpty()
        && !current.get(0).getState().isFinished();
    // Existing work is kept only while it is still queued, blocked or running, the credentials are
    // unchanged and force is not true. Otherwise work is submitted again under the same name.
    if (alreadyActive && sameCredential && !Boolean.TRUE.equals(call.argument("force"))) {
      return state(context, id);
    }

    LinkedHashSet<Object> triggers = new LinkedHashSet<>();
    NetworkRequestCompat networkRequest = new NetworkRequestCompat(null);
    Set triggerSet = CollectionsKt.toSet(triggers);
    Constraints constraints = new Constraints(networkRequest, 2, false, false, false, false, -1L, -1L, triggerSet);
    OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(KacRecordingUploadWorker.class);
    LinkedHashMap<String, Object> inputValues = new LinkedHashMap<>();
    // The ID is the only input value passed to the worker.
    inputValues.put("id", id);
    Data input = new Data(inputValues);
    Data.toByteArrayInternal(input);
    WorkSpec spec = builder.workSpec;
    spec.inputData = input;
    spec.constraints = constraints;
    builder.setBackoffDelay(30L);
    builder.tags.add(PREFIX);
    OneTimeWorkRequest work = builder.build();
    // Waits up to 10 seconds; a timeout reaches handleCall as the generic error while the
    // descriptor written above stays saved.
    workManager.enqueueUnique(PREFIX + id, work).future
        .get(10, TimeUnit.SECONDS);

    Map<String, Object> state = state(context, id);
    // The queued notice is shown only when the work is not already uploading or processing, and
    // any RuntimeException from it is swallowed so a notification problem never fails the enqueue.
    if (!"uploading".equals(state.get("status")) && !"processing".equals(state.get("status"))) {
      try {
        Notification notification =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? KacRecorderNotifications.builder(context)
                : new Notification.Builder(context))
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Recording upload queued")
            .setContentText("Waiting for network or an upload slot. Local file is safe.")
            .setOnlyAlertOnce(true)
            .setAutoCancel(true).build();
        // Masking to 29 bits keeps the offset between 0 and 536870911, so the largest ID is
        // 537680912 and stays a positive int, and the same recording always reuses one
        // notification slot.
        notifications(context).notify(810001 + (id.hashCode() & 0x1fffffff), notification);
      } catch (RuntimeException ignored) {}
    }
    return state;
  }

  /**
   * With no work under the name, the status is pending and the map carries no percent.
   */
  private static Map<String, Object> state(Context context, String id)
      throws InterruptedException, ExecutionException, TimeoutException {
    List<WorkInfo> workInfos = WorkManager.getInstance(context)
        .getWorkInfosForUniqueWork(PREFIX + id).get(10, TimeUnit.SECONDS);
    HashMap<String, Object> out = new HashMap<>();
    if (workInfos.isEmpty()) {
      out.put("status", "pending");
      return out;
    }
    WorkInfo workInfo = workInfos.get(0);
    WorkInfo.State state = workInfo.getState();
    Data progress = workInfo.getProgress();
    // Mapping by WorkInfo.State ordinal: 1 RUNNING uses the worker's progress status, defaulting
    // to uploading; 2 SUCCEEDED is complete; 3 FAILED uses the worker's output status, defaulting
    // to failed; 5 CANCELLED is cancelled. ENQUEUED and BLOCKED become retrying after at least one
    // run attempt, otherwise queued.
    int stateIndex = state.ordinal();
    String status;
    if (stateIndex == 1) {
      status = progress.getString("status");
      if (status == null) status = "uploading";
    } else if (stateIndex == 2) {
      status = "complete";
    } else if (stateIndex == 3) {
      status = workInfo.getOutputData().getString("status");
      if (status == null) status = "failed";
    } else if (stateIndex == 5) {
      status = "cancelled";
    } else if (workInfo.getRunAttemptCount() > 0) {
      status = "retrying";
    } else {
      status = "queued";
    }
    out.put("status", status);
    // Percent comes only from progress data and must be an Integer; absent or any other type
    // reports 0.
    Object percent = progress.getKeyValueMap().get("percent");
    out.put("percent", percent instanceof Integer ? (int) percent : 0);
    return out;
  }

  /**
   * For ID abc, only https on the one fixed host with path /api/recordings/abc/upload passes; an
   * explicit port must be 443, and any user info, query or fragment is rejected.
   */
  public static void checkUrl(String url, String callId) throws URISyntaxException {
    URI uri = new URI(url);
    if (!"https".equals(uri.getScheme())
        || !"uploads.portal.example".equals(uri.getHost())
        || (uri.getPort() != -1 && uri.getPort() != 443)
        || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
        || !uri.getPath().equals("/api/recordings/" + callId + "/upload")) {
      throw new SecurityException("Invalid upload endpoint");
    }
  }

  public static String checkedId(String id) {
    // Exactly 36 characters drawn from hex digits and hyphens, which keeps the ID free of path
    // separators when used in file and work names.
    if (id == null || !id.matches("[a-fA-F0-9-]{36}")) {
      throw new IllegalArgumentException("Invalid recording ID");
    }
    return id;
  }

  public static File recordingFile(Context context, JSONObject descriptor)
      throws IOException, JSONException {
    String id = checkedId(descriptor.getString("id"));
    // Canonical paths resolve dot segments and symbolic links before the prefix check, so a path
    // that escapes the data directory through them is rejected.
    File file = new File(descriptor.getString("path")).getCanonicalFile();
    File filesRoot = context.getFilesDir().getCanonicalFile();
    File dataRoot = context.getApplicationInfo().dataDir != null
        ? new File(context.getApplicationInfo().dataDir).getCanonicalFile() : filesRoot;
    // The separator appended to the root stops a sibling directory whose name merely starts with
    // the root name from matching; the file must also sit directly in a call_recordings folder and
    // be named id.mp4 or id.m4a.
    if (!file.getPath().startsWith(dataRoot.getPath() + File.separator)
        || !file.getParentFile().getName().equals("call_recordings")
        || (!file.getName().equals(id + ".mp4") && !file.getName().equals(id + ".m4a"))) {
      throw new SecurityException("Invalid recording file");
    }
    return file;
  }

  /**
   * AtomicFile replaces the descriptor only on finishWrite; on any failure failWrite discards the
   * partial write and the previous file survives, then the error is rethrown.
   */
  public static synchronized void save(Context context, String id, JSONObject descriptor)
      throws IOException {
    AtomicFile file = descriptor(context, id);
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(descriptor.toString().getBytes(StandardCharsets.UTF_8));
      file.finishWrite(output);
    } catch (Exception error) {
      if (output != null) file.failWrite(output);
      throw error;
    }
  }

  public static synchronized JSONObject read(Context context, String id)
      throws IOException, JSONException {
    try (InputStream input = descriptor(context, id).openRead()) {
      // A descriptor larger than 128 KiB makes bytes throw instead of being parsed.
      return new JSONObject(new String(bytes(input, 128 * 1024), StandardCharsets.UTF_8));
    }
  }

  public static AtomicFile descriptor(Context context, String id) {
    // The no-backup directory is excluded from automatic backup, and it is created on first use.
    File folder = new File(context.getNoBackupFilesDir(), "recording_uploads");
    if (!folder.exists() && !folder.mkdirs()) throw new IllegalStateException("Upload queue unavailable");
    return new AtomicFile(new File(folder, checkedId(id) + ".json"));
  }

  /**
   * Throws once the running total would exceed maxLength; a stream of exactly maxLength bytes is
   * accepted.
   */
  public static byte[] bytes(InputStream input, int maxLength) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = input.read(buffer)) != -1) {
      if (output.size() + read > maxLength) throw new IOException("Response too large");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  public static NotificationManager notifications(Context context) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channel creation runs on every call, and creating a channel that already exists has no
      // effect.
      manager.createNotificationChannel(KacRecorderNotifications.channel());
    }
    return manager;
  }

  /**
   * Loads the key under KEY or creates it once on first use; synchronized so concurrent callers
   * cannot both generate it.
   */
  public static synchronized SecretKey key() throws IOException, InvalidAlgorithmParameterException,
      KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
      UnrecoverableKeyException, CertificateException {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
    return generator.generateKey();
  }

  public static String encrypt(String value)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          UnrecoverableKeyException, CertificateException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    // Stored as base64 IV, a colon, then base64 ciphertext with the GCM tag; the keystore picks a
    // fresh IV on each init, so equal headers give different strings.
    return Base64.encodeToString(cipher.getIV(), 2) + ":"
        + Base64.encodeToString(
        cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), 2);
  }

  public static String decrypt(String value)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          UnrecoverableKeyException, CertificateException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException {
    // Splits at the first colon, which base64 output never contains, and checks a 128-bit tag; a
    // tampered or foreign value fails in doFinal.
    String[] parts = value.split(":", 2);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(),
        new GCMParameterSpec(128, Base64.decode(parts[0], 2)));
    return new String(cipher.doFinal(Base64.decode(parts[1], 2)), StandardCharsets.UTF_8);
  }
}
