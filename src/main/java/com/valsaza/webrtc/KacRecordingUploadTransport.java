/*
 * Streams one recording file as a single-part multipart/form-data POST over a caller-supplied
 * HttpURLConnection, applies the stored credential headers, and returns the response status and
 * body. The Listener lets the caller stop the upload between chunks, receive percent progress, and
 * learn when the request body has been fully written.
 */
package com.valsaza.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class KacRecordingUploadTransport {
  public interface Listener {
    boolean stopped();
    void progress(int percent);
    void sent();
  }

  public static final class Reply {
    final int status; final String body;
    public Reply(int status, String body) { this.status = status; this.body = body; }
  }

  public KacRecordingUploadTransport() {}

  public static Reply send(HttpURLConnection connection, File file, String recordingId,
      Map<String, String> credentials, Listener listener) throws IOException {
    // For a 36-character UUID the boundary ends in its 32 hex digits, unique per recording.
    String boundary = "KacRecording" + recordingId.replace("-", "");
    String header = "--" + boundary + "\r\n"
        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
        + "Content-Type: " + (file.getName().endsWith(".mp4") ? "video/mp4" : "audio/mp4")
        + "\r\n\r\n";
    byte[] prefix = header.getBytes(StandardCharsets.UTF_8);
    byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    long fileLength = file.length();

    // A redirect comes back as its own status instead of being followed with the credentials
    // attached.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setConnectTimeout(30_000);
    connection.setReadTimeout(15 * 60_000);
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    for (Map.Entry<String, String> credential : credentials.entrySet()) {
      connection.setRequestProperty(credential.getKey(), credential.getValue());
    }
    // The declared length must equal prefix, file and suffix bytes exactly, since fixed-length
    // streaming rejects any mismatch.
    connection.setFixedLengthStreamingMode(prefix.length + fileLength + suffix.length);

    try (OutputStream output = new BufferedOutputStream(connection.getOutputStream());
        InputStream input = new BufferedInputStream(new FileInputStream(file))) {
      output.write(prefix);
      byte[] buffer = new byte[65536];
      int read;
      long written = 0;
      while ((read = input.read(buffer)) != -1) {
        // The stop flag is checked before each chunk and once more before the suffix, so a stopped
        // upload never completes the request.
        if (listener.stopped()) throw new InterruptedIOException("Upload postponed");
        output.write(buffer, 0, read);
        written += read;
        // Capped at 99 so 100 is never reported from here; a 40 MB file after 10 MB sent gives 25,
        // and Math.max guards a zero-length file.
        listener.progress((int) Math.min(99, written * 100 / Math.max(1, fileLength)));
      }
      if (listener.stopped()) throw new InterruptedIOException("Upload postponed");
      output.write(suffix);
      output.flush();
    }
    // Called only after the whole body is written and the stream closed, before waiting for the
    // response.
    listener.sent();

    int status = connection.getResponseCode();
    String body = "";
    // Only a 200 response body is read, capped at 64 KiB; every other status returns an empty
    // body.
    if (status == HttpURLConnection.HTTP_OK) {
      try (InputStream input = connection.getInputStream()) {
        body = new String(KacRecordingUploadQueue.bytes(input, 64 * 1024),
            StandardCharsets.UTF_8);
      }
    }
    return new Reply(status, body);
  }
}
