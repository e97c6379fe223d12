/*
 * Checks whether a ringing call should stop by asking a status endpoint, one request per run. A
 * watcher built with the second constructor does no request: its run() only calls
 * CallStatusMonitor.startStatusCheck with the same settings. A watcher built with the primary
 * constructor first compares CallStatusMonitor.generation with callId and does nothing if they
 * differ. Otherwise it turns the HTTP response into a stop flag.
 */
package app.update

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Each run does one status request and hands the outcome to CallTimeoutTask on the main handler.
 */
class CallStatusWatcher(
    private val callId: Long,
    private val url: String,
    private val useBasic: Boolean,
    private val bearer: String,
    private val cookie: String,
    private val fallbackBearer: String,
    private val roomName: String,
    private val context: Context,
    private val pollIntervalMs: Long
) : Runnable {
    // Set by the second constructor: run() then only starts the next status check.
    private var startsNextCheck = false

    /**
     * Overload resolution picks this form when the interval is the second argument rather than the
     * last. Setting the flag in its body is the only difference from the primary constructor.
     */
    constructor(
        callId: Long,
        pollIntervalMs: Long,
        url: String,
        useBasic: Boolean,
        bearer: String,
        cookie: String,
        fallbackBearer: String,
        roomName: String,
        context: Context
    ) : this(callId, url, useBasic, bearer, cookie, fallbackBearer, roomName, context, pollIntervalMs) {
        startsNextCheck = true
    }

    override fun run() {
        if (startsNextCheck) {
            CallStatusMonitor.startStatusCheck(
                callId, pollIntervalMs, url, useBasic, bearer, cookie, fallbackBearer, roomName, context
            )
            return
        }
        // A run whose callId no longer matches the current generation returns before the request
        // and posts nothing, so a superseded call never reaches CallTimeoutTask.
        if (CallStatusMonitor.generation.get() != callId) return
        // A mutable holder, so the result can be passed on to CallTimeoutTask.
        val shouldStop = Ref.BooleanRef()
        var connection: HttpURLConnection? = null
        try {
            // Connect and read are each limited to 3000 ms, so one run blocks its thread for about
            // 6 s at most, not counting name lookup.
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 3000
                readTimeout = 3000
                // With useBasic, a non-blank bearer wins over the cookie; if both are blank, no
                // credential is sent. Without it, fallbackBearer is sent even when blank.
                if (useBasic) {
                    if (!bearer.isBlank()) setRequestProperty("Authorization", "Bearer $bearer")
                    else if (!cookie.isBlank()) setRequestProperty("Cookie", cookie)
                } else {
                    setRequestProperty("Authorization", "Bearer $fallbackBearer")
                }
                setRequestProperty("Accept", "application/json")
            }
            val code = connection.responseCode
            if (code == 200) {
                val body = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                val status = JSONObject(body).optString("status", "")
                // A missing or other status, such as "ringing", maps to "" or a value outside the
                // set, so shouldStop stays false and ringing continues.
                shouldStop.element = status in setOf("accepted", "ended", "declined", "expired", "busy")
                Log.d("CallStatusWatcher", "Server status=$status room=$roomName")
                if (shouldStop.element) Log.d("CallStatusWatcher", "Stop ringing: server status=$status room=$roomName")
            } else {
                // The error body is read only to match the 404 message; a body that is absent or
                // not JSON gives a null error.
                val errBody = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                val error = try { JSONObject(errBody ?: "") } catch (_: Exception) { null }
                Log.w("CallStatusWatcher", "Status HTTP $code room=$roomName")
                // A 410 stops regardless of body, while a 404 stops only if its JSON has error
                // "Call status unavailable". A 500, for example, leaves shouldStop false.
                shouldStop.element = code == 410 || (code == 404 && error?.optString("error") == "Call status unavailable")
            }
        } catch (error: Exception) {
            // Any network or parse failure leaves shouldStop at false.
            Log.w("CallStatusWatcher", "Status unavailable; retry while ringing", error)
        } finally {
            connection?.disconnect()
        }
        // Posted on failure too, so CallTimeoutTask always receives a result, false when the status is
        // unknown.
        CallStatusMonitor.mainHandler.post(
            CallTimeoutTask(
                callId, shouldStop, context, roomName, pollIntervalMs,
                url, useBasic, bearer, cookie, fallbackBearer
            )
        )
    }

}
