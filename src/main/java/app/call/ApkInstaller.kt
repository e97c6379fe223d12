/*
 * Copies a downloaded APK into a PackageInstaller session for this app's own package, checks its
 * size and SHA-256 against the JobRecord, and commits the session with a broadcast callback to
 * ApkInstallStatusReceiver. A separate helper posts the install-result notification. The open
 * session id is stored in the private preferences file under "id". This lets a later installApk
 * call abandon a session that was left behind, and lets the failure path undo only its own
 * session. Callers must let installApk exceptions propagate, because every failure before commit
 * is rethrown after cleanup.
 */
package app.call

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import app.state.CallState
import app.update.ApiHelper
import app.update.JobRecord
import com.tortedex.kac.ApkInstallStatusReceiver
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import androidx.core.app.NotificationCompat
import bridge.BridgeCallback

object ApkInstaller {
    @Volatile
    @JvmField
    var installListener: BridgeCallback? = null
    @Volatile
    @JvmField
    var pendingInstallKey: String? = null

    /**
     * Posts one notification with a fixed id that opens intent when tapped; each new result
     * replaces the previous one instead of stacking.
     */
    @JvmStatic
    fun showInstallResultNotification(context: Context, title: String, text: String, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel("kac_apk_install_result_v1", "App update", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The request code matches the notification id. Together with FLAG_UPDATE_CURRENT, a later
        // call reuses the same PendingIntent slot and refreshes its extras with the new intent.
        val pendingIntent = PendingIntent.getActivity(
            context, 762106, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(context, "kac_apk_install_result_v1")
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
        builder.setContentTitle(title)
        builder.setContentText(text)
        builder.setContentIntent(pendingIntent)
        builder.setAutoCancel(true)
        val notification = builder.build()
        // A SecurityException from notify is swallowed, so failing to show the result never fails
        // the caller.
        try {
            manager.notify(762106, notification)
        } catch (e: SecurityException) {
        }
    }

    /**
     * Streams file into a new session, verifies it, then commits. Every failure before commit
     * abandons the session and clears its stored id, then rethrows the original Throwable. After
     * commit, the stored id is left in place for the next call to find.
     */
    fun installApk(
        context: Context,
        file: File,
        job: JobRecord,
        callState: CallState,
        isCancelled: () -> Boolean,
    ) {
        pendingInstallKey = null
        val installer = context.packageManager.packageInstaller
        val installPrefs = "kac_apk_install_session_v1"
        // -1 means no session was recorded. Any id of 0 or more is abandoned only if the installer
        // still knows it, and the record is then cleared.
        val previousSession = context.getSharedPreferences(installPrefs, Context.MODE_PRIVATE)
            .getInt("id", -1)
        if (previousSession >= 0) {
            if (installer.getSessionInfo(previousSession) != null) installer.abandonSession(previousSession)
            context.getSharedPreferences(installPrefs, Context.MODE_PRIVATE).edit().clear().commit()
        }
        // The declared size is job.bytes, the same bound the copy loop and final check enforce.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        params.setSize(job.bytes)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ApiHelper.setUserActionRequired(params)
        val sessionId = installer.createSession(params)
        // Once committed, the session is left to the installer even if closing it fails.
        var committed = false
        try {
            // The id is saved synchronously with commit() before any bytes are written. If the
            // save fails, the session is abandoned rather than left untracked.
            if (!context.getSharedPreferences(installPrefs, Context.MODE_PRIVATE).edit().putInt("id", sessionId).commit()) {
                throw IllegalStateException("Could not save installation state.")
            }
            installer.openSession(sessionId).use { session ->
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                // The copy uses 256 KiB chunks. Each chunk is counted in total, written to the
                // session and fed to the digest, so the hash covers exactly the bytes handed to
                // the installer.
                BufferedInputStream(FileInputStream(file), 8192).use { input ->
                    session.openWrite("base.apk", 0, job.bytes).use { output ->
                        val buffer = ByteArray(262144)
                        while (true) {
                            // isCancelled is checked before every read and again before commit.
                            // Throwing here leaves committed false, so the catch block abandons
                            // the session.
                            if (isCancelled()) throw IllegalStateException("Installation preparation cancelled.")
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The copy stops as soon as more than job.bytes has been read, without
                            // waiting for end of file. For example, with job.bytes 1000 and two
                            // reads of 600, total reaches 1200 and the second chunk is never
                            // written.
                            if (total > job.bytes) throw IllegalArgumentException("The downloaded APK changed. Download it again.")
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                        }
                        // fsync flushes the written bytes to storage before the stream is closed
                        // and the session committed.
                        session.fsync(output)
                    }
                }
                // Each digest byte becomes two lowercase hex digits, so 32 bytes give 64
                // characters; a byte of 0x0A becomes "0a". job.hash must use the same lowercase
                // form, because the comparison is exact.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                // The check also rejects a short file, since total must equal job.bytes exactly. A
                // job.bytes of zero or less is always refused.
                if (job.bytes <= 0L || total != job.bytes || actual != job.hash) {
                    throw IllegalArgumentException("The APK installation copy is incomplete or changed. Download it again.")
                }
                if (isCancelled()) throw IllegalStateException("Installation preparation cancelled.")
                // Putting the session id in the data URI and using it as the request code gives
                // each session its own PendingIntent.
                val statusIntent = Intent(context, ApkInstallStatusReceiver::class.java)
                    .setAction("com.tortedex.kac.APK_INSTALL_STATUS")
                    .setData(Uri.parse("kac-update-install://session/$sessionId"))
                // On API 31+ the callback is created mutable, so the installer can add its status
                // extras to the broadcast.
                val callback = PendingIntent.getBroadcast(
                    context, sessionId, statusIntent,
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
                // onReady is signalled only after verification passes and just before the session
                // is handed to the installer.
                callState.onReady()
                session.commit(callback.intentSender)
                committed = true
            }
        } catch (t: Throwable) {
            // Cleanup runs only when commit was never reached; once committed, the session belongs
            // to the installer.
            if (!committed) {
                try { installer.abandonSession(sessionId) } catch (_: Exception) {}
                // The stored id is cleared only if it still names this session, so a record
                // written by another call is kept.
                if (context.getSharedPreferences(installPrefs, Context.MODE_PRIVATE).getInt("id", -1) == sessionId) {
                    context.getSharedPreferences(installPrefs, Context.MODE_PRIVATE).edit().clear().commit()
                }
            }
            throw t
        }
    }
}
