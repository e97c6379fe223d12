/*
 * Uncaught-exception handler that stores a JSON crash record in the preferences file used by the
 * Flutter side before the process dies, but only when the stored diagnostics session names a room.
 * It then passes the throwable to the handler it replaced, or kills the process itself when there
 * was none. Any failure while building or saving the record is swallowed, so the crash still
 * reaches the next step.
 */
package app.update;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashReporter(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE);
            // A missing key falls back to "{}", which gives an empty roomId, so no record is
            // written.
            String stored = prefs.getString("flutter.call_diagnostics_session", "{}");
            JSONObject session = new JSONObject(stored != null ? stored : "{}");
            String roomId = session.optString("roomId", "");
            // The crash is stored only when the session's roomId is not blank.
            if (!StringsKt.isBlank(roomId)) {
                JSONObject payload = new JSONObject();
                payload.put("eventId", java.util.UUID.randomUUID().toString());
                payload.put("roomId", roomId);
                payload.put("owner", session.optString("owner", ""));
                payload.put("platform", "android");
                payload.put("stage", "native_uncaught");
                payload.put("severity", "fatal");
                // The message is capped at 2000 characters and the stack trace at 8000, so the
                // stored string stays bounded.
                payload.put("message", StringsKt.take(throwable.toString(), 2000));
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                pw.flush();
                payload.put("stack", StringsKt.take(sw.toString(), 8000));
                payload.put("details", new JSONObject().put("device",
                    android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL));
                // The pattern writes a literal Z, which is correct only because the zone is set to
                // UTC on the next line.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                payload.put("at", f.format(new Date()));
                // commit writes synchronously, unlike apply, so the record reaches storage before
                // the process is handed on or killed.
                prefs.edit()
                    .putString("flutter.call_diagnostics_native_crash", payload.toString())
                    .commit();
            }
        } catch (Throwable ignored) {
        }
        // Passing the throwable on keeps whatever crash handling was installed before this
        // handler.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
            throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
        }
    }
}
