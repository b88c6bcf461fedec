/*
 * Captures uncaught and manually reported throwables, logs their stack traces, and posts each one
 * as JSON to a crash endpoint on a worker thread, while also feeding Firebase Crashlytics. init
 * must run first: it tags Crashlytics with device details and installs a process-wide
 * uncaught-exception handler that chains to whichever handler was set before. The fatal-crash
 * handler and reportException both go through reportCrash, which differs between them only in
 * whether it waits for the upload. The only mutable state is the saved previous handler held by
 * this singleton.
 */
package com.lanlato.obdscanner

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object CrashReporter {

    private const val TAG = "CrashReporter"
    private const val CRASH_ENDPOINT = "https://crash-reports.example/api/obd/crash"
    /**
     * Null until init runs, or if no default handler existed then; in that case the installed
     * handler only reports and forwards nowhere.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    fun init(context: Context) {
        // Initialize Firebase Crashlytics if available
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCrashlyticsCollectionEnabled(true)
            crashlytics.setCustomKey("app", "Fortuner OBD Scanner")
            crashlytics.setCustomKey("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            crashlytics.setCustomKey("android_version", Build.VERSION.RELEASE)
        } catch (e: Throwable) {
            Log.w(TAG, "Firebase Crashlytics init warning: ${e.message}")
        }

        // Keep the original default handler and pass crashes on to it
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Reporting runs before forwarding, so the up-to-2.5 s wait for the upload finishes before
        // the previous handler, which usually ends the process, gets the crash.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            reportCrash(thread, throwable)
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    /**
     * For manual exception logging.
     * Sends to Firebase Crashlytics AND custom API.
     */
    fun reportException(throwable: Throwable, contextTag: String = "") {
        // Any Crashlytics failure is swallowed so that the server upload below still happens.
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable)
        } catch (e: Throwable) { }
        reportCrash(Thread.currentThread(), throwable, contextTag, awaitUpload = false)
    }

    /**
     * contextTag defaults to empty, which shows as "[]" in the log line; the default awaitUpload
     * of true is what the fatal handler relies on.
     */
    private fun reportCrash(thread: Thread, throwable: Throwable, contextTag: String = "", awaitUpload: Boolean = true) {
        val stackWriter = StringWriter()
        val printWriter = PrintWriter(stackWriter)
        throwable.printStackTrace(printWriter)
        val crashLog = stackWriter.toString()  // full traceback string

        Log.e(TAG, "CRASH DETECTED on thread ${thread.name} [$contextTag]: ${throwable.message}\n$crashLog")

        val worker =
            thread(start = true) {
                var conn: HttpURLConnection? = null
                try {
                    val json =
                        JSONObject().apply {
                            put("timestamp", System.currentTimeMillis())
                            put("device", "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})")
                            put("thread", thread.name)
                            put("tag", contextTag)
                            put("error_type", throwable.javaClass.name)
                            // A throwable without a message is sent as "No message" rather than a
                            // JSON null.
                            put("message", throwable.message ?: "No message")
                            put("stacktrace", crashLog)
                        }

                    // The system property obd.crash.url, when set, replaces the built-in endpoint.
                    val url = URL(System.getProperty("obd.crash.url", CRASH_ENDPOINT))
                    conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    // Both timeouts are 3 s, longer than the 2.5 s join, so a fatal crash can move
                    // on before a slow request completes.
                    conn.connectTimeout = 3000
                    conn.readTimeout = 3000
                    conn.doOutput = true

                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.setRequestProperty("User-Agent", "CrashReporter/1.0")

                    // The body is pretty-printed with two-space indentation and encoded as UTF-8
                    // to match the Content-Type header.
                    OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                        writer.write(json.toString(2))
                        writer.flush()
                    }

                    // Reading responseCode is what completes the request and waits for the
                    // server's reply.
                    Log.d(TAG, "Crash report sent to server: HTTP ${conn.responseCode}")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed sending crash to server: ${e.message}")
                } finally {
                    conn?.disconnect()
                }
            }

        try {
            // Waits at most 2.5 s for the upload, so on a fatal crash the report has a chance to
            // go out before the process is handed to the previous handler and dies. A manual
            // report goes on in the background and does not hold up its caller.
            if (awaitUpload) worker.join(2500)
        } catch (_: InterruptedException) {
        }
    }
}
