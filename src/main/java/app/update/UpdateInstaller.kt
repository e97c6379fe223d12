/*
 * Runs the in-app update flow for sideloaded installs. It fetches release notices from one fixed
 * https origin and checks a downloaded APK against the installed package: package name, version
 * and signing digests. It then takes install results through the global ApkInstaller listener.
 * Background work runs one task at a time on a single-thread executor through TaskRunner, while
 * progress and state changes are posted to the main thread. The verifying flag keeps operations
 * from overlapping. cancel() sets cancelled, and the callbacks and requests here then refuse
 * further work.
 */
package app.update

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.net.toUri
import app.call.ApkInstaller
import app.channel.EventChannel
import app.state.CallState
import app.stream.UpdateStreamHandler
import app.worker.TaskRunner
import bridge.BridgeCallback
import com.tortedex.kac.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class UpdateInstaller(
    @JvmField val activity: MainActivity,
    @JvmField val listener: EventChannel,
    val callState: CallState
) {
    /**
     * Progress events, pollTask and status retries all run on the main looper through this
     * handler.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * With a single thread, queued TaskRunner jobs never overlap. After shutdownNow in cancel(),
     * this instance can't run new work.
     */
    val executor = Executors.newSingleThreadExecutor()
    /**
     * Taken with compareAndSet by startOperation and install. requestStatus waits while it is
     * held.
     */
    val verifying = AtomicBoolean(false)
    /**
     * Reset at the start of each operation and checked on every chunk read in fetchReleaseNotice.
     */
    val cancelRequested = AtomicBoolean(false)
    var ready = false
    var installing = false
    var downloadStarted = false
    var awaitingPermission = false
    /**
     * A value of -1 here and in downloadDone means the size or progress is not yet known.
     */
    var downloadTotal = -1L
    var downloadDone = -1L

    /**
     * Read as a Map in openDownloadPage. With the empty default, mode is null, so the Play link is
     * chosen.
     */
    @Volatile @JvmField var releaseNotice: Any = emptyMap<String, Any?>()
    @Volatile @JvmField var downloadedFile: File? = null
    @Volatile @JvmField var expectedVersionCode = 0L
    @Volatile var connection: HttpURLConnection? = null
    @Volatile @JvmField var cancelled = false
    /**
     * Reschedules itself every 1600 ms while ready or installing is true. It is posted once by
     * init, so if both are false on a run, it stops for good.
     */
    val pollTask = object : Runnable {
        override fun run() {
            if (installing) handler.post { postProgress("installing", "Opening Android installer…", downloadDone, downloadTotal) }
            if (ready || installing) handler.postDelayed(this, 1600)
        }
    }

    val bridgeCallback = object : BridgeCallback {
        // A pending user action opens Android's confirmation screen; any other status but success
        // goes to error. After cancel() nothing is handled, so the receiver posts a notification.
        override fun invoke(status: Int, message: String?, intent: Intent?): Any {
            if (cancelled) return false
            when {
                // The intent is checked first, so any result that carries an intent opens the
                // system confirmation screen, whatever its status.
                intent != null -> handler.post {
                    activity.startActivity(intent)
                    postProgress("installing", message ?: "", downloadDone, downloadTotal)
                }
                status == PackageInstaller.STATUS_SUCCESS -> success(message)
                else -> error(if (status == PackageInstaller.STATUS_FAILURE_INVALID) "package_invalid" else "INSTALL", message, null)
            }
            return true
        }
        fun success(r: Any?) { }
        fun error(code: String, message: String?, details: Any?) {
            handler.post {
                // Checked again on the main thread because cancel() can run between the post and
                // this block.
                if (cancelled) return@post
                val phase: String
                installing = false
                // Order matters: permission wording wins over version wording. For example,
                // "Install permission denied for version 5" gives "permission". "package_invalid"
                // gives "error" only when the message matched neither earlier case.
                phase = when {
                    message != null && (message.contains("permission", true) || message.contains("install apps", true)) -> "permission"
                    message != null && (message.contains("already updated", true) || message.contains("same", true) || message.contains("version", true)) -> "ready"
                    code == "package_invalid" -> "error"
                    else -> if (ready) "ready" else "error"
                }
                postProgress(phase, message ?: "Install failed.", downloadDone, downloadTotal)
            }
        }
    }

    /**
     * Building an instance replaces any previous global install listener. cancel() clears it only
     * while it is still this one.
     */
    init {
        ApkInstaller.installListener = bridgeCallback
        handler.post(pollTask)
        listener.listen(UpdateStreamHandler(8, this))
    }

    fun canSideloadUpdate(): Boolean {
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
        val requested = packageInfo.requestedPermissions ?: emptyArray()
        // Both conditions are needed: the manifest must request REQUEST_INSTALL_PACKAGES, and the
        // installer must not be the Play Store.
        return requested.indexOf(Manifest.permission.REQUEST_INSTALL_PACKAGES) >= 0 && !isInstalledFromPlayStore()
    }

    /**
     * cancelled is set first so already-posted callbacks bail out. The disconnect unblocks a read
     * in progress. The identity check keeps a newer instance's listener from being removed.
     */
    fun cancel() {
        cancelled = true
        cancelRequested.set(true)
        connection?.disconnect()
        if (ApkInstaller.installListener === bridgeCallback) ApkInstaller.installListener = null
        handler.removeCallbacks(pollTask)
        listener.listen(null)
        executor.shutdownNow()
    }

    fun requestStatus(result: MethodChannel.Result, forceRefresh: Boolean, attempt: Int) {
        if (cancelled) return result.error("UPDATE", "Update screen closed.", null)
        // While another operation holds verifying, an attempt below 100 is retried after 150 ms.
        // From 100 on, the request falls through to startOperation, which answers BUSY if
        // verifying is still held.
        if (verifying.get() && attempt < 100) {
            handler.postDelayed(RetryTask(this, result, forceRefresh, attempt), 150)
            return
        }
        startOperation(result, UpdateStatusProvider(this, forceRefresh))
    }

    fun getInstalledPackageInfo(): PackageInfo =
        activity.packageManager.getPackageInfo(activity.packageName, if (android.os.Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES)

    /**
     * The required flag selects the "/required/current" endpoint instead of "/current"; both use
     * the same verified origin.
     */
    fun fetchReleaseNotice(required: Boolean): JSONObject {
        val endpointPath = if (required) "/required/current" else "/current"
        val url = URL("https://admin.app.example/api/admin-notices/app-release$endpointPath")
        val conn = openVerifiedConnection(url)
        return try {
            // Because redirects are not followed, a 3xx also lands here as unavailable.
            if (conn.responseCode != 200) throw IllegalArgumentException("Update service is unavailable. Please retry.")
            val input = conn.inputStream
            val body = input.use {
                val out = ByteArrayOutputStream()
                val buf = ByteArray(4096)
                while (true) {
                    if (cancelRequested.get() || cancelled) throw IllegalStateException("Download cancelled.")
                    val n = input.read(buf)
                    if (n < 0) break
                    // The size is checked before writing. With 65,000 bytes held and a 4,096-byte
                    // chunk, the total is 69,096, above the 65,536 limit, so the read throws.
                    if (out.size() + n > 64 * 1024) throw IllegalArgumentException("Invalid update response.")
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
            JSONObject(body.toString(Charsets.UTF_8))
        } finally {
            // The shared connection is cleared so a later cancel() doesn't disconnect a finished
            // request.
            conn.disconnect()
            connection = null
        }
    }

    fun openVerifiedConnection(url: URL): HttpURLConnection {
        // Only the update service's own https origin is accepted, without credentials, query or fragment.
        if (url.protocol != "https" || url.host != "admin.app.example" || url.port != -1 && url.port != 443 ||
            url.userInfo != null || url.query != null || url.ref != null
        ) {
            throw IllegalArgumentException("The update address could not be verified.")
        }
        val conn = url.openConnection() as HttpURLConnection
        // With redirects off, a 3xx response can't move the request off the verified origin.
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
        // Stored so cancel() on another thread can disconnect it.
        connection = conn
        return conn
    }

    fun openDownloadPage() {
        // The cast throws if releaseNotice has been set to something that is not a Map.
        val mode = (releaseNotice as Map<*, *>)["mode"]
        // In "store" mode with sideloading allowed, the direct download URL opens. Every other
        // case, including a null mode, opens the Play listing.
        val url = if (mode == "store" && canSideloadUpdate()) {
            "https://admin.app.example/api/admin-notices/app-release/download"
        } else {
            "https://play.google.com/store/apps/details?id=" + activity.packageName
        }
        activity.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
    }

    /**
     * Uses getInstallSourceInfo on API 30 and above and getInstallerPackageName below that. Any
     * lookup failure counts as not from Play, so sideloading stays allowed.
     */
    fun isInstalledFromPlayStore(): Boolean {
        return try {
            val installer = if (Build.VERSION.SDK_INT >= 30) {
                activity.packageManager.getInstallSourceInfo(activity.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION") activity.packageManager.getInstallerPackageName(activity.packageName)
            }
            installer == "com.android.vending"
        } catch (error: Exception) {
            false
        }
    }

    /**
     * Preconditions throw to the caller in a fixed order: verification idle, no call, sideloading
     * allowed, file present, install permission, matching download record. Only then is verifying
     * taken. When not ready, it only reports the ready phase and throws nothing.
     */
    fun install() {
        if (!ready) {
            postProgress("ready", "Download complete. Open the app to install.", 0L, 0L)
            return
        }
        check(!verifying.get()) { "Wait for verification to finish." }
        if (callState.isInCall()) throw IllegalStateException("Finish your call before installing the update.")
        if (!canSideloadUpdate()) throw IllegalStateException("Use Google Play to update this installation.")
        val file = downloadedFile
        if (file == null || !file.isFile) throw IllegalStateException("Download the update first.")
        // On API 26 and above without the install permission, the user is sent to settings and the
        // method returns. install() must be called again after the user returns.
        if ((android.os.Build.VERSION.SDK_INT >= 26) && !activity.packageManager.canRequestPackageInstalls()) {
            awaitingPermission = true
            postProgress("permission", "Allow installation from this app, then return here.", 0L, 0L)
            try {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        ("package:" + activity.packageName).toUri()
                    )
                )
            } catch (error: Exception) {
                awaitingPermission = false
                throw error
            }
            return
        }
        UpdateDownloadHelper.cancelNotification(activity)
        val metadata = UpdateDownloadHelper.readRecord(activity)
        // The record must name the expected build, and its APK path must resolve to the same file.
        // For example, a record for build 41 while 42 is expected is rejected.
        if (metadata == null || metadata.build != expectedVersionCode || UpdateDownloadHelper.apkFile(activity, metadata).canonicalPath != file.canonicalPath) {
            throw IllegalStateException("Check for updates and download again.")
        }
        if (!verifying.compareAndSet(false, true)) {
            throw IllegalStateException("Wait for update preparation to finish.")
        }
        // ready is true here, so pollTask is still looping and begins reposting the installing
        // phase every 1.6 s.
        installing = true
        postProgress("verifying", "Preparing Android installation…", 0L, metadata.bytes)
        executor.execute(TaskRunner(this, file, metadata, 26))
    }

    fun startOperation(result: MethodChannel.Result, provider: () -> Any?) {
        if (!verifying.compareAndSet(false, true)) {
            result.error("BUSY", "An update operation is already running.", null)
            return
        }
        // Cleared only after the lock is taken, so a cancel request left from an earlier operation
        // doesn't stop this one.
        cancelRequested.set(false)
        executor.execute(TaskRunner(provider, this, result, 27))
    }

    /**
     * Safe to call from the executor thread, because delivery happens through the main-thread
     * handler.
     */
    fun postProgress(phase: String, message: String, received: Long, total: Long) {
        handler.post(ProgressNotifier(this, phase, message, received, total))
    }

    /**
     * If the installed build is 41 and the release is 42 with the name matching, the version
     * checks pass only when the APK reports 42. An APK reporting 41 fails at the version-mismatch
     * check.
     */
    fun verifyApk(apk: File, expectedVersion: Long, expectedVersionName: String) {
        val flags = if (android.os.Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val candidate = activity.packageManager.getPackageArchiveInfo(apk.absolutePath, flags) ?: throw IllegalStateException("Android could not read this APK. Contact support.")
        val installed = getInstalledPackageInfo()
        val packageName = activity.packageName
        val installedVersion = getVersionCode(installed)
        val installedDigests = getSigningDigests(installed)
        val candidatePackage = candidate.packageName
        val candidateVersion = getVersionCode(candidate)
        val candidateVersionName = candidate.versionName
        val candidateDigests = getSigningDigests(candidate)
        if (candidatePackage != packageName) throw IllegalArgumentException("This APK belongs to a different app.")
        if (candidateVersion != expectedVersion || candidateVersionName != expectedVersionName) throw IllegalArgumentException("The APK version does not match the published release. Contact support.")
        if (candidateVersion <= installedVersion) throw IllegalArgumentException("This update is already installed, or an older build was uploaded.")
        // An empty installed set is rejected so that two unreadable signer lists don't compare
        // equal as empty sets.
        if (installedDigests.isEmpty() || installedDigests != candidateDigests) {
            throw IllegalArgumentException("This APK uses a different signing key. Your current app was not changed. Contact support.")
        }
    }

    companion object {
        /**
         * On API 28 and above, longVersionCode is used, which includes the major part of the
         * version code.
         */
        @JvmStatic fun getVersionCode(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        @JvmStatic fun getSigningDigests(info: PackageInfo): Set<String> {
            val signatures = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
            // Each signer certificate becomes a lowercase hex SHA-256 string. A set makes the
            // comparison independent of signer order, and null signer info yields an empty set.
            return signatures?.map { signature ->
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
            }?.toSet().orEmpty()
        }
    }

}
