package app.call

import android.content.Context
import android.content.Intent
import android.os.Build
import app.update.UpdateDownloadHelper
import com.tortedex.kac.ApkDownloadProgressService

/** Starts the foreground service that shows the update download's progress. */
object DownloadNotification {
    @JvmStatic
    fun start(context: Context) {
        // Marked first, so the service's first tick already sees a download being prepared.
        UpdateDownloadHelper.markPreparing(context)
        val intent = Intent(context, ApkDownloadProgressService::class.java)
            .setAction("com.tortedex.kac.PREPARE_UPDATE_DOWNLOAD")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }
}
