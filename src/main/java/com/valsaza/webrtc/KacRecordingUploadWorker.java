/*
 * Uploads one queued call recording as a WorkManager job, identified by the "id" input. doWork
 * reads the queued record, promotes itself to a foreground job, decrypts the stored request
 * headers and hands the file to KacRecordingUploadTransport. The transport's progress callbacks
 * feed both WorkManager progress data and an ongoing notification. A scheduled watchdog and
 * onStopped share the connection field and disconnect it from other threads to end a stalled or
 * cancelled transfer. The HTTP status and response body decide between success (local files
 * deleted), retry and failure, and each outcome posts a notice under notificationId + 1.
 */
package com.valsaza.webrtc;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class KacRecordingUploadWorker extends Worker {
  /**
   * Single-thread scheduler that runs checkStalled; it is created for each run and shut down in
   * the finally block of doWork.
   */
  private ScheduledExecutorService deadline;
  /**
   * Volatile because the watchdog thread and onStopped read it to disconnect while doWork is
   * blocked in the transfer.
   */
  private volatile HttpURLConnection connection;
  /**
   * Elapsed-realtime time of the last progress callback, which checkStalled compares against.
   */
  private volatile long lastActivity;
  /**
   * Set once the whole body has been sent; after that the stall watchdog no longer disconnects
   * while the server reply is awaited.
   */
  private volatile boolean waitingForServer;
  /**
   * Time of the last published progress update, used to limit updates to one per second; it starts
   * at 0, so the first update passes.
   */
  private long lastProgress;
  /**
   * The foreground progress notification uses this id and result notices use id + 1, so a notice
   * never replaces the progress notification.
   */
  private int notificationId;

  public KacRecordingUploadWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
    super(context, parameters);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context appContext = getApplicationContext();
    String id = getInputData().getString("id");
    try {
      KacRecordingUploadQueue.checkedId(id);
      // Masking the hash to 29 bits keeps the sum positive and below Integer.MAX_VALUE; for
      // example, a hash of -1 gives 810000 + 536870911 = 537680911.
      notificationId = 810_000 + (id.hashCode() & 0x1fff_ffff);
      JSONObject record;
      // A missing record leaves nothing to upload, so the work ends successfully instead of
      // retrying.
      try {
        record = KacRecordingUploadQueue.read(appContext, id);
      } catch (FileNotFoundException ignored) {
        return new Result.Success();
      }
      File file = KacRecordingUploadQueue.recordingFile(appContext, record);
      // An absent or empty file is a final failure, not a retry.
      if (!file.isFile() || file.length() <= 0) {
        return fail("missing", "Recording file is unavailable");
      }
      KacRecordingUploadQueue.checkUrl(record.getString("url"), id);
      // Waits at most 15 s for foreground promotion; a timeout or failure throws and the catch
      // below turns it into a retry.
      setForegroundAsync(foreground("Uploading call recording", 0, true))
          .get(15, TimeUnit.SECONDS);
      // Clears any result notice left by an earlier attempt of this upload.
      KacRecordingUploadQueue.notifications(appContext).cancel(notificationId + 1);
      JSONObject requestHeaders =
          new JSONObject(
              KacRecordingUploadQueue.decrypt(record.getString("credentials")));
      connection = (HttpURLConnection) new URL(record.getString("url")).openConnection();
      deadline = Executors.newSingleThreadScheduledExecutor();
      lastActivity = SystemClock.elapsedRealtime();
      // Checks every 30 s against a 120 s limit, so a stall is caught between 120 and 150 s after
      // the last progress.
      deadline.scheduleAtFixedRate(this::checkStalled, 30, 30, TimeUnit.SECONDS);
      // Copies the decrypted JSON object into a plain string map of request headers.
      Map<String, String> headers = new HashMap<>();
      Iterator<String> keys = requestHeaders.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        headers.put(key, requestHeaders.getString(key));
      }
      KacRecordingUploadTransport.Reply reply =
          KacRecordingUploadTransport.send(
              connection,
              file,
              id,
              headers,
              new KacRecordingUploadTransport.Listener() {
                @Override
                public void progress(int percent) {
                  KacRecordingUploadWorker.this.progress(percent, "uploading", false);
                }

                @Override
                public void sent() {
                  // Marks the server phase before the forced update, so the watchdog stops
                  // treating the silent wait as a stall.
                  waitingForServer = true;
                  KacRecordingUploadWorker.this.progress(100, "processing", true);
                }

                @Override
                public boolean stopped() {
                  // Lets the transport poll for WorkManager cancellation.
                  return isStopped();
                }
              });
      // A stopped job returns Retry without posting any notice.
      if (isStopped()) return new Result.Retry();
      // Auth rejections are not retried automatically, because the user must sign in again.
      if (reply.status == 401 || reply.status == 403)
        return fail("auth", "Open the app and sign in to upload");
      // Timeouts, conflicts, too-early, rate limits and any 5xx status are retried. Any other
      // non-200 status, such as 413, fails with the file kept.
      if (reply.status == 408
          || reply.status == 409
          || reply.status == 425
          || reply.status == 429
          || reply.status >= 500) return retryNotice();
      if (reply.status != 200) {
        return fail(
            "failed", "Upload not accepted (" + reply.status + "). Local file kept; retry in app.");
      }
      // A 200 counts only if the JSON body has success=true and echoes this id. Otherwise the job
      // retries, and a body that is not JSON throws into the retry path.
      JSONObject response = new JSONObject(reply.body);
      if (!response.optBoolean("success") || !id.equals(response.optString("id"))) {
        return retryNotice();
      }
      // Checked again so that a stop arriving after the reply leaves the local files in place.
      if (isStopped()) return new Result.Retry();
      // Deletes under the KacRecordingUploadQueue class monitor, so the removal is one step for
      // any code locking that class.
      synchronized (KacRecordingUploadQueue.class) {
        File descriptor = new File(file.getParentFile(), id + ".json");
        // The recording is deleted only when the sibling id.json is absent or was just deleted; if
        // that delete fails, the file stays alongside it.
        if (!descriptor.exists() || descriptor.delete()) file.delete();
        // The queue's own descriptor is removed in either case.
        KacRecordingUploadQueue.descriptor(appContext, id).delete();
      }
      postNotice("Recording uploaded", "Available in My recordings");
      return new Result.Success();
    } catch (Exception error) {
      // Only a SecurityException is final. Any other exception, such as a malformed record or
      // response body, becomes a retry.
      if (error instanceof SecurityException) {
        return fail("failed", "Upload needs attention. Local recording is kept.");
      }
      return retryNotice();
    } finally {
      // Runs on every exit path. The field is read once into a local because onStopped may read it
      // concurrently.
      if (deadline != null) deadline.shutdownNow();
      HttpURLConnection connection = this.connection;
      if (connection != null) connection.disconnect();
      this.connection = null;
    }
  }

  @Override
  public void onStopped() {
    HttpURLConnection connection = this.connection;
    if (connection != null) connection.disconnect();
  }

  // Drops the connection when the upload has made no progress for two minutes.
  private void checkStalled() {
    // For example, with the last progress at 10 s, a check at 140 s sees 130 s elapsed and
    // disconnects. Nothing happens once waitingForServer is set.
    if (!waitingForServer && SystemClock.elapsedRealtime() - lastActivity > 120_000) {
      HttpURLConnection connection = this.connection;
      if (connection != null) connection.disconnect();
    }
  }

  private void progress(int percent, String status, boolean force) {
    long now = SystemClock.elapsedRealtime();
    // Recorded on every call, even throttled ones, so the watchdog still sees activity.
    lastActivity = now;
    // Non-forced updates within 1000 ms of the previous one are dropped; forced ones, such as the
    // switch to processing, always go out.
    if (!force && now - lastProgress < 1000) return;
    lastProgress = now;
    Data data = new Data.Builder().putInt("percent", percent).putString("status", status).build();
    setProgressAsync(data);
    // Notification errors are swallowed so they cannot interrupt the upload.
    try {
      KacRecordingUploadQueue.notifications(getApplicationContext())
          .notify(
              notificationId,
              notification(
                  "processing".equals(status)
                      ? "Processing on server"
                      : "Uploading call recording",
                  percent,
                  true));
    } catch (RuntimeException ignored) {
    }
  }

  private Result retryNotice() {
    // No notice is posted for a stopped job.
    if (!isStopped()) {
      postNotice(
          "Upload pending",
          "Recording is safe on this phone. Retrying when connection and server are available.");
    }
    return new Result.Retry();
  }

  private Result fail(String status, String message) {
    // The failure reason is returned as output data under "status".
    postNotice("Recording saved on this phone", message);
    Data data = new Data.Builder().putString("status", status).build();
    return new Result.Failure(data);
  }

  private void postNotice(String title, String text) {
    try {
      Context context = getApplicationContext();
      Notification.Builder builder =
          Build.VERSION.SDK_INT >= 26
              ? KacRecorderNotifications.uploadBuilder(context)
              : new Notification.Builder(context);
      builder
          .setSmallIcon(android.R.drawable.stat_sys_upload)
          .setContentTitle(title)
          .setContentText(text)
          .setOnlyAlertOnce(true)
          .setAutoCancel(true);
      Intent intent =
          context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (intent != null) {
        // Uses the same request code and launch intent as the progress notification, so with
        // FLAG_UPDATE_CURRENT both share one PendingIntent.
        builder.setContentIntent(
            PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      }
      // Posted under notificationId + 1, apart from the foreground progress notification.
      KacRecordingUploadQueue.notifications(context).notify(notificationId + 1, builder.build());
    } catch (RuntimeException ignored) {
    }
  }

  private Notification notification(String title, int percent, boolean ongoing) {
    Context context = getApplicationContext();
    KacRecordingUploadQueue.notifications(context);
    Notification.Builder builder =
        Build.VERSION.SDK_INT >= 26
            ? KacRecorderNotifications.uploadBuilder(context)
            : new Notification.Builder(context);
    // At 100% the bar turns indeterminate and the text switches to waiting for the server.
    builder
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle(title)
        .setOnlyAlertOnce(true)
        .setOngoing(ongoing)
        .setContentText(percent >= 100 ? "File sent. Waiting for server confirmation" : percent + "% uploaded")
        .setProgress(100, percent, percent >= 100);
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (intent != null) {
      builder.setContentIntent(
          PendingIntent.getActivity(
              context,
              notificationId,
              intent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    return builder.build();
  }

  private ForegroundInfo foreground(String title, int percent, boolean ongoing) {
    Notification notification = notification(title, percent, ongoing);
    // Android 10 and later take an explicit foreground service type, declared here as data sync.
    if (Build.VERSION.SDK_INT >= 29) {
      return new ForegroundInfo(
          notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
    return new ForegroundInfo(notificationId, notification);
  }
}
