/*
 * Sends OBD telemetry as JSON POST requests on a background IO coroutine scope, with at most one
 * request in flight at a time. A call to push claims the isPushing flag, then launches a coroutine
 * that serializes and posts the data. It reports the running success count or an error message
 * through the constructor callbacks, which run on an IO thread. The flag is released in finally,
 * so later pushes can proceed whether the request succeeded, failed or threw.
 */
package com.lanlato.obdscanner.telemetry

import android.util.Log
import com.lanlato.obdscanner.data.ObdTelemetry
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TelemetryPusher(
    private val endpointUrl: String = "https://apps.telemetry-host.example/api/obd/telemetry",
    private val onPushSuccess: (Long) -> Unit = {},
    private val onPushError: (String) -> Unit = {}
) {
    companion object {
        private const val TAG = "TelemetryPusher"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    // Each connect, write and read phase is capped at three seconds, which limits how long a
    // stalled call holds the in-flight flag.
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // SupervisorJob keeps one failed coroutine from cancelling the scope, so later pushes can
    // still launch.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    private val isPushing = AtomicBoolean(false)
    // Counts only 2xx responses; it is atomic because coroutines on IO threads update it.
    val totalPushedCount = AtomicLong(0)

    /**
     * Pushes telemetry to the endpoint URL.
     * Uses an atomic skip lock (`isPushing`) so that a push requested while
     * a previous one is still in flight is dropped.
     */
    fun push(telemetry: ObdTelemetry) {
        // Only the caller that flips the flag from false to true proceeds, and the others return
        // without blocking or queueing.
        if (!isPushing.compareAndSet(false, true)) {
            // Drop packet, network is busy
            return
        }

        scope.launch {
            try {
                val jsonStr = telemetry.toJsonString()
                val body = jsonStr.toRequestBody(JSON_MEDIA_TYPE)
                
                val request = Request.Builder()
                    .url(endpointUrl)
                    .post(body)
                    .addHeader("User-Agent", "Fortuner-OBD-Scanner-Android/1.0")
                    .build()

                // use closes the response on both branches, releasing its connection.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val count = totalPushedCount.incrementAndGet()
                        onPushSuccess(count)
                    } else {
                        onPushError("HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed pushing telemetry: ${e.message}")
                onPushError(e.message ?: "Network error")
            } finally {
                // Without this reset, every later push would be dropped.
                isPushing.set(false)
            }
        }
    }
}
