package com.tortedex.kac

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL

class NativeCallDeclineWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        val room = inputData.getString("room").orEmpty()
        val caller = inputData.getString("caller").orEmpty()
        val callee = inputData.getString("callee").orEmpty()
        inputData.getString("group")
        if (room.isBlank() || caller.isBlank() || callee.isBlank()) {
            return Result.failure()
        }

        // Declines older than two minutes (wall-clock time) are dropped.
        val createdAt = inputData.getLong("createdAt", 0L)
        // A missing createdAt reads as 0, which always exceeds the window, so the decline is
        // discarded.
        if (System.currentTimeMillis() - createdAt > 120_000L) {
            Log.w("NativeCallDecline", "Expired decline discarded for room $room")
            return Result.success()
        }
        val ticket = inputData.getString("ticket").orEmpty()
        if (ticket.isBlank()) return Result.failure()

        var connection: HttpURLConnection? = null

        return try {
            val endpoint = URL("https://admin.app-backend.example/api/users/voip-call/action")
            connection = endpoint.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 12_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $ticket")
            connection.doOutput = true

            val body = "{\"action\":\"decline\"}"
            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }

            val statusCode = connection.responseCode
            when {
                // 409 and 410 are also treated as finished, so these codes end the work without a
                // retry.
                statusCode in 200..299 || statusCode == 409 || statusCode == 410 -> Result.success()
                // A 401 counts as done rather than failure, so a rejected ticket is never resent
                // on retry.
                statusCode == 401 -> Result.success()
                // runAttemptCount starts at 0, so attempts 0–2 may retry and a fourth attempt ends
                // in failure.
                statusCode >= 500 && runAttemptCount < 3 -> Result.retry()
                else -> Result.failure()
            }
        } catch (error: Exception) {
            Log.w("NativeCallDecline", "Server decline unavailable", error)
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        } finally {
            // Runs on every return and exception path.
            connection?.disconnect()
        }
    }
}
