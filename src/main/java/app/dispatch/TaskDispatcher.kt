/*
 * Implements several single-method callback interfaces in one class. The integer variant picks the
 * branch inside a method, and the captured object is cast to whatever type that branch needs.
 * Through these methods the class handles Flutter channel calls for app updates and for incoming
 * calls and the lock screen, completes tasks and futures, creates objects reflectively, passes
 * caption data and listener metrics along, runs event-store transactions and posts gzip JSON over
 * HTTP. The class keeps no state beyond its two immutable fields, so each instance must be built
 * with a variant and captured object of matching types, or the branch's cast throws
 * ClassCastException. The methods then, attachCompleter, create and doSend ignore variant
 * altogether.
 */
package app.dispatch

import R2.X4_2
import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingSeiMessageQueue.SeiConsumer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector.TrackInfo
import androidx.media3.extractor.CeaUtil
import androidx.media3.extractor.ts.SeiReader
import app.call.DownloadNotification
import app.call.ImmutableList
import app.call.IncomingCallManager
import app.call.PendingCallEvent
import app.update.UpdateDownloadHelper
import app.update.UpdateInstaller
import com.google.android.datatransport.cct.CctTransportBackend
import com.google.android.datatransport.cct.CctTransportBackend.HttpRequest
import com.google.android.datatransport.cct.CctTransportBackend.HttpResponse
import com.google.android.datatransport.cct.internal.LogResponse
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.logging.Logging
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.encoders.EncodingException
import com.google.firebase.encoders.json.JsonValueObjectEncoderContext
import com.google.firebase.inject.Deferred.DeferredHandler
import com.google.firebase.inject.Provider
import com.google.firebase.messaging.WakeLockHolder
import com.google.firebase.messaging.WithinAppServiceConnection
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator
import com.google.gson.internal.reflect.ReflectionHelper
import com.tortedex.kac.ApkDownloadProgressService
import com.tortedex.kac.MainActivity
import frozen.FrozenListBuilder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.HashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Deferred
import media.Format

// Shared callback implementation: `variant` selects the behaviour, `captured` holds the object it works on.
class TaskDispatcher : SeiConsumer, ListenerSet.Event, CriticalSection, MethodChannel.MethodCallHandler, OnCompleteListener, ObjectConstructor<Any?>, Continuation, CallbackToFutureAdapter.Resolver<Any?>, DeferredHandler, TrackInfo.Factory {
    /**
     * Branch selector read by the when blocks. Values that no method lists explicitly fall into
     * that method's else branch, so an unknown number still runs some behaviour rather than
     * failing.
     */
    @JvmField
    val variant: Int
    /**
     * The single object every branch works on, kept untyped. Each method casts it on use, so a
     * mismatch only shows up at call time.
     */
    @JvmField
    val captured: Any?

    public constructor(variant: Int, captured: Any?) {
        // Both fields are set once here and never reassigned, so one instance always behaves the
        // same way.
        this.variant = variant
        this.captured = captured
    }

    /**
     * Stores the same two fields as the primary constructor, with the variant taken from the last
     * argument instead of the first.
     */
    public constructor(eventTime: f0.a_2, captured: Any?, variant: Int) {
        this.variant = variant
        this.captured = captured
    }

    /**
     * Always produces variant 3, whose only use is the else branch of invoke, where captured is
     * read back as loadData to copy its B value into the listener.
     */
    public constructor(eventTime: f0.a_2, loadInfo: u0.t_2, loadData: r0.g_2, error: IOException, canceled: Boolean) {
        this.variant = 3
        this.captured = loadData
    }

    /**
     * Task completion hook. The variant picks the cleanup, and the task's outcome is not
     * inspected, so success, failure and cancellation are treated alike.
     */
    override fun onComplete(task: Task) {
        when (this.variant) {
            11 -> {
                // Releases the wakeful state held for the captured intent once the task finishes.
                WakeLockHolder.completeWakefulIntent(this.captured as Intent)
            }
            // Resolves the bind request's pending task with null. trySetResult does not throw if
            // that task was already completed.
            12 -> {
                (this.captured as WithinAppServiceConnection.BindRequest).taskCompletionSource.trySetResult(null)
            }
            else -> {
                (this.captured as ScheduledFuture<*>).cancel(false)
            }
        }
    }

    /**
     * Continuation used for both variants. A failed task is retried only for one specific error
     * message, and every other task is returned unchanged for the caller to observe.
     */
    override fun then(task: Task): Any? {
        val messaging = this.captured as X4_2
        if (!task.isSuccessful) {
            val exception = task.exception
            // The error text must be non-null, non-empty and contain the marker, so a failure with
            // no message passes straight through.
            if (exception != null && !TextUtils.isEmpty(exception.message) && exception.message!!.contains("FID_ALREADY_USED:")) {
                Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!")
                (messaging.E as i4.d_2).c.k().delete()
                return messaging.r()
            }
        }
        // Returns the original task, not its result, so success and other failures reach the next
        // stage as they were.
        return task
    }

    /**
     * Produces a new instance on each call. Variant 23 runs a no-argument constructor, and every
     * other variant allocates through UnsafeAllocator, which does not run a constructor.
     */
    override fun construct(): Any? {
        when (this.variant) {
            23 -> {
                val constructor = this.captured as Constructor<*>
                return try {
                    constructor.newInstance()
                } catch (instantiationException: InstantiationException) {
                    // An exception thrown by the constructor itself arrives wrapped in
                    // InvocationTargetException. The next catch unwraps it so the real cause is
                    // attached instead.
                    throw RuntimeException("Failed to invoke constructor '${ReflectionHelper.constructorToString(constructor)}' with no args", instantiationException)
                } catch (invocationTargetException: InvocationTargetException) {
                    throw RuntimeException("Failed to invoke constructor '${ReflectionHelper.constructorToString(constructor)}' with no args", invocationTargetException.cause)
                } catch (illegalAccessException: IllegalAccessException) {
                    throw RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", illegalAccessException)
                }
            }
            else -> {
                val cls = this.captured as Class<*>
                try {
                    // Field initializers and constructor logic do not run on this path, so fields
                    // start at their JVM defaults.
                    return UnsafeAllocator.INSTANCE.newInstance(cls)
                } catch (exception: Exception) {
                    throw RuntimeException("Unable to create instance of $cls. Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", exception)
                }
            }
        }
    }

    /**
     * Bridges a coroutine Deferred to a ListenableFuture. The completion handler built by J.d0_2
     * is registered on the task, and the returned string serves only as the future's debug label.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        val task = this.captured as Deferred<*>
        val job = J.d0_2(3, completer, task)
        task.invokeOnCompletion(job)
        return "Deferred.asListenableFuture"
    }

    /**
     * Event applied to each listener. The variant chooses which listener fields change.
     */
    override fun invoke(listener: Any?) {
        when (this.variant) {
            1 -> {
                val format = this.captured as Format
                (listener as f0.j_2).o = format
            }
            2 -> {
                val counters = this.captured as e0.c_2
                val metrics = listener as f0.j_2
                // Adds to the running totals rather than replacing them. With y at 5 and a
                // counters value g of 3, y becomes 8, and z grows by e the same way.
                metrics.y += counters.g
                metrics.z += counters.e
            }
            else -> {
                val loadData = this.captured as r0.g_2
                val metrics = listener as f0.j_2
                // Overwrites w with the latest load's B value, so only the most recent load is
                // kept.
                metrics.w = loadData.B
            }
        }
    }

    /**
     * Variant 21 reads the reference from a Y1.u_2 object and every other variant from a t1.I_2
     * object. Both branches then follow the same rule.
     */
    override fun handle(provider: Provider) {
        if (this.variant == 21) {
            val atomicRef = (this.captured as Y1.u_2).D as AtomicReference<Any?>
            // A non-null value in provider throws before the reference is touched. The
            // AtomicReference is therefore cleared only when the provider is empty.
            if (provider.get() != null) throw ClassCastException()
            atomicRef.set(null)
        } else {
            val atomicRef = (this.captured as t1.I_2).D as AtomicReference<Any?>
            if (provider.get() != null) throw ClassCastException()
            atomicRef.set(null)
        }
    }

    /**
     * Runs inside a synchronization critical section. Variants 16 to 18 each wrap their database
     * work in one transaction, so a failure rolls back all of that branch's changes.
     */
    override fun execute(): Any? {
        return when (this.variant) {
            16 -> {
                val store = this.captured as SQLiteEventStore
                // Sets builder defaults before the cursor is read, so a table with no rows still
                // yields metrics with an empty list and an empty namespace.
                val builder = ClientMetrics.Builder()
                builder.window = null
                builder.logSourceMetrics = ArrayList<Any?>()
                builder.globalMetrics = null
                builder.appNamespace = ""
                val metricsMap = HashMap<Any?, Any?>()
                val database = store.getDb()
                database.beginTransaction()

                try {
                    // The cursor callback from P1.o fills metricsMap and builder row by row. The
                    // transaction is marked successful only after the callback returns.
                    val metrics = SQLiteEventStore.tryWithCursor(
                        database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()),
                        P1.o(store, metricsMap, builder, 14)
                    ) as ClientMetrics
                    database.setTransactionSuccessful()
                    metrics
                } finally {
                    // Runs even when the query throws. Without the successful mark set, ending the
                    // transaction rolls back instead of committing.
                    database.endTransaction()
                }
            }
            17 -> {
                val repository = this.captured as SQLiteEventStore
                // This is the cut-off time, equal to the current time minus the retention period.
                // For example, with a clock of 1,000,000 and a clean-up age of 600,000, rows stamped before
                // 400,000 are expired.
                val ageThresholdMs = repository.wallClock.time - repository.config.eventCleanUpAge
                val database = repository.getDb()
                database.beginTransaction()

                try {
                    val selectionArgs = arrayOf(ageThresholdMs.toString())
                    // Counts expired rows per transport before deleting them, so each drop is
                    // recorded under the right transport name.
                    val cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", selectionArgs)
                    try {
                        while (cursor.moveToNext()) {
                            val dayCount = cursor.getInt(0)
                            val backendName = cursor.getString(1)
                            // One drop record per transport group. With 4 old events on one
                            // transport and 2 on another, two records are written, with counts 4
                            // and 2.
                            repository.recordLogEventDropped(dayCount, LogEventDropped.Reason.MESSAGE_TOO_OLD, backendName)
                        }
                    } finally {
                        // Closes the cursor before the delete below runs on the same database.
                        cursor.close()
                    }

                    // Reuses the same cut-off argument as the count, so exactly the counted rows
                    // are deleted inside the same transaction. The number of deleted rows becomes
                    // the result.
                    val deleted = database.delete("events", "timestamp_ms < ?", selectionArgs)
                    database.setTransactionSuccessful()
                    deleted
                } finally {
                    database.endTransaction()
                }
            }
            18 -> {
                val repository = (this.captured as Uploader).eventStore as SQLiteEventStore
                val database = repository.getDb()
                database.beginTransaction()

                try {
                    // Clearing the drop table and stamping the upload time share one transaction,
                    // so dropped-event counts are never cleared without the new upload time being
                    // recorded, and the reverse.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    // The current wall-clock time is built into the SQL text instead of being
                    // bound as an argument.
                    val query = "UPDATE global_log_event_state SET last_metrics_upload_ms=${repository.wallClock.time}"
                    database.compileStatement(query).execute()
                    database.setTransactionSuccessful()
                    null
                } finally {
                    database.endTransaction()
                }
            }
            else -> {
                val initializer = this.captured as WorkInitializer

                val store = initializer.store as SQLiteEventStore
                // The list of contexts is fetched inside the store's own transaction, then
                // scheduled outside it.
                var iterator: Iterator<TransportContext> = (store.inTransaction(k3.j_2(11)) as Iterable<TransportContext>).iterator()

                while (iterator.hasNext()) {
                    // Schedules each context with an attempt number of 1 and the force flag set to
                    // false. An empty list schedules nothing.
                    initializer.scheduler.schedule(iterator.next(), 1, false)
                }
                null
            }
        }
    }

    /**
     * Variant 6 hands the buffer to CeaUtil.consume, which parses it as SEI messages. Other
     * variants pass it to consumeCcData, which reads it as caption data directly. Both write to
     * the reader's outputs.
     */
    override fun consume(presentationTimeUs: Long, seiBuffer: ParsableByteArray) {
        when (this.variant) {
            6 -> CeaUtil.consume(presentationTimeUs, seiBuffer, (this.captured as SeiReader).outputs)
            else -> CeaUtil.consumeCcData(presentationTimeUs, seiBuffer, (this.captured as SeiReader).outputs)
        }
    }

    override fun create(rendererIndex: Int, trackGroup: TrackGroup, formatSupports: IntArray): ImmutableList<*> {
        // Builds one TrackInfo per track in the group, in track order. A group of 3 tracks gives
        // entries for indexes 0, 1 and 2, each paired with its support value and the shared
        // parameters.
        val parameters = this.captured as DefaultTrackSelector.Parameters
        val trackInfos = FrozenListBuilder.builder()

        // formatSupports must hold at least trackGroup.length entries, or indexing throws.
        for (index in 0 until trackGroup.length) {
            trackInfos.add(TrackInfo(rendererIndex, trackGroup, index, parameters, formatSupports[index]))
        }
        // Returns an immutable list, so callers cannot change the built entries.
        return trackInfos.build()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (this.variant) {
            // The update channel. Each recognised method answers result exactly once. An unknown
            // name gets notImplemented.
            8 -> {
                val installer = this.captured as UpdateInstaller
                when (call.method) {
                    "info" -> {
                        // Only an explicit true counts. A missing or null argument becomes false.
                        val requiredUpdateOnly = call.argument<Boolean>("requiredOnly") == true
                        installer.requestStatus(result, requiredUpdateOnly, 0)
                    }
                    "download" -> {
                        // Refuses to download while a call is active, checked before any
                        // permission or busy state.
                        if (installer.callState.b() as Boolean) {
                            result.error("CALL_ACTIVE", "Finish your call before updating the app.", null)
                            return
                        }
                        // From API 33, the notification permission is only requested here. The
                        // request does not wait for the user's answer, so the download continues
                        // whether or not it is granted.
                        if (Build.VERSION.SDK_INT >= 33 && installer.activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            installer.activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7621)
                        }
                        // Refuses if another operation is running. Because this check comes after
                        // the permission request, a busy rejection can still show that prompt.
                        if (installer.verifying.get()) {
                            result.error("BUSY", "An update operation is already running.", null)
                            return
                        }
                        try {
                            DownloadNotification.start(installer.activity)
                            val callback = U4.UpdateOperation(11, installer, call)
                            // The notification is started first. If either step throws, the error
                            // text goes back under code UPDATE, or a fixed message is used when
                            // the exception has none.
                            installer.startOperation(result, callback)
                        } catch (exception: Exception) {
                            val message = exception.message ?: "Could not start download notification."
                            result.error("UPDATE", message, null)
                        }
                    }
                    "install" -> {
                        try {
                            installer.install()
                            result.success(null)
                        } catch (exception: Exception) {
                            val message = exception.message ?: "Could not open installer."
                            result.error("INSTALL", message, null)
                        }
                    }
                    "openStore" -> {
                        try {
                            installer.openDownloadPage()
                            result.success(null)
                        } catch (exception: Exception) {
                            // Any failure gets one fixed error message, and the exception text is
                            // discarded.
                            result.error("STORE", "Could not open Google Play. Try again.", null)
                        }
                    }
                    "cancel" -> {
                        // The flag is set before the connection is dropped, so a running operation
                        // can treat the resulting failure as a cancellation and not an error.
                        installer.cancelRequested.set(true)
                        installer.connection?.disconnect()
                        UpdateDownloadHelper.instance.clearDownload(installer.activity)
                        // The total and done counters are reset to -1, and the stored file
                        // reference is cleared, so a later download starts fresh.
                        installer.downloadTotal = -1L
                        installer.activity.stopService(Intent(installer.activity, ApkDownloadProgressService::class.java))
                        installer.downloadedFile = null
                        installer.downloadDone = -1L
                        // Reports a cancelled state with zero progress so the UI can offer a
                        // retry.
                        installer.postProgress("cancelled", "Download cancelled. You can retry.", 0L, 0L)
                        result.success(null)
                    }
                    "isCallActive" -> {
                        result.success(installer.callState.b())
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
            else -> {
                // The activity channel, for picture-in-picture, pending links and events, and
                // incoming-call control.
                val activity = this.captured as MainActivity
                when (call.method) {
                    "enterPipMode" -> {
                        result.success(activity.enterPip())
                    }
                    "setCallActive" -> {
                        // A missing argument turns picture-in-picture off.
                        activity.pipEnabled = call.argument<Boolean>("isActive") ?: false
                        result.success(true)
                    }
                    "getPendingJoinLinkAndClear" -> {
                        val link = MainActivity.joinLink
                        // Read then clear, so a second call returns null until a new link is
                        // stored.
                        MainActivity.joinLink = null
                        result.success(link)
                    }
                    "getPendingCallEventAndClear" -> {
                        val event = PendingCallEvent.payload
                        // Logs only whether a payload exists, never its contents.
                        Log.d("IncomingCall", "getPendingCallEventAndClear: payload present=${!event.isNullOrEmpty()}")
                        PendingCallEvent.payload = null
                        result.success(event)
                    }
                    "endIncomingCall" -> {
                        Log.d("IncomingCall", "MethodChannel: Force ending incoming call")
                        // A missing callId is passed on as an empty string.
                        val callId = call.argument<String>("callId") ?: ""
                        val context = activity.applicationContext
                        val isEnded = IncomingCallManager.endIncomingCall(context, callId, "MethodChannel endIncomingCall")

                        if (isEnded) {
                            // API 27 and later use the activity methods. Older versions clear the
                            // matching window flags instead, so the activity stops showing over
                            // the lock screen on either path.
                            if (Build.VERSION.SDK_INT >= 27) {
                                activity.setShowWhenLocked(false)
                                activity.setTurnScreenOn(false)
                            } else {
                                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
                            }
                            // Keep-screen-on is cleared on every version once the call has ended.
                            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                            val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                            // If the device is still locked, the task moves to the back so the
                            // lock screen is shown again rather than the app.
                            if (keyguardManager.isKeyguardLocked) {
                                Log.d("IncomingCall", "Call ended on lock screen. Moving task to back.")
                                activity.moveTaskToBack(true)
                            }
                        }
                        // Reports whether the call was actually ended. A false result leaves all
                        // window state untouched.
                        result.success(isEnded)
                    }
                    "callDiagnosticsInfo" -> {
                        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                        // Returns two strings: a version such as "1.2 (34)", built from the
                        // version name and code, and a device line made of manufacturer, model and
                        // OS release.
                        result.success(mapOf(
                            "version" to "${packageInfo.versionName} (${packageInfo.versionCode})",
                            "device" to "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} / Android ${android.os.Build.VERSION.RELEASE}"
                        ))
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    fun doSend(request: HttpRequest): HttpResponse {
        val backend = this.captured as CctTransportBackend
        val url = request.url
        val tag = Logging.getTag("CctTransportBackend")
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url))
        }

        val connection = url.openConnection() as HttpURLConnection
        // Connection timeout is 30 seconds, while the read timeout comes from the backend's
        // settings.
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeout
        connection.doOutput = true
        // Redirects are not followed automatically. They are returned below with their target URL,
        // so the caller decides whether to resend.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // The headers promise a gzip-compressed JSON body, which is how the stream below is
        // written, and ask for a gzip reply.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")

        val apiKey = request.apiKey
        // The API key header is added only when the request carries one.
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }

        try {
            connection.outputStream.use { os ->
                GZIPOutputStream(os).use { gzipOutputStream ->
                    val config = backend.dataEncoder.config

                    val writer = BufferedWriter(OutputStreamWriter(gzipOutputStream))
                    val encoderContext = JsonValueObjectEncoderContext(writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues)
                    encoderContext.add(request.requestBody)
                    // Closing the encoder context finishes the JSON, and the flush pushes the
                    // buffered text into the gzip stream before use closes it and writes the gzip
                    // trailer.
                    encoderContext.close()
                    encoderContext.jsonWriter.flush()
                }
            }
        } catch (exception: ConnectException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", exception)
            // Failures are returned as synthetic status codes with a zero wait, so callers handle
            // them like server replies.
            return HttpResponse(500, null, 0L)
        } catch (exception: UnknownHostException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", exception)
            return HttpResponse(500, null, 0L)
        } catch (exception: EncodingException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", exception)
            return HttpResponse(400, null, 0L)
        } catch (exception: IOException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", exception)
            return HttpResponse(400, null, 0L)
        }

        // Reading the response code waits for the server's reply to the body already sent.
        val responseCode = connection.responseCode
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Status Code: %d", responseCode))
        }
        Logging.d("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        Logging.d("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))

        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            // Reads the Location header and returns it with the status code. Only codes 301, 302
            // and 307 are treated as redirects here.
            val redirectUrl = URL(connection.getHeaderField("Location"))
            return HttpResponse(responseCode, redirectUrl, 0L)
        }

        if (responseCode != 200) {
            // Any other non-200 status is returned with no body read and a zero wait.
            return HttpResponse(responseCode, null, 0L)
        }

        val inputStream = connection.inputStream
        inputStream.use { input ->
            val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                GZIPInputStream(input)
            } else {
                input
            }

            stream.use { body ->
                val backendResult = LogResponse.fromJson(BufferedReader(InputStreamReader(body))).nextRequestWaitMillis
                return HttpResponse(responseCode, null, backendResult)
            }
        }
    }
}
