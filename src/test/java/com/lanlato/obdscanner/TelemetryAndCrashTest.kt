/*
 * Runs the app against a local HttpServerStandIn and checks what it posts. Simulation samples go
 * to the telemetry path and are counted by the Sync view, which stays at 0 when the server answers
 * 500. Crash reports go to the crash path, both for reported exceptions and for uncaught ones.
 * Both URLs are set as system properties before each launch and cleared afterwards.
 */
package com.lanlato.obdscanner

import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.HttpServerStandIn

@RunWith(RobolectricTestRunner::class)
class TelemetryAndCrashTest : DashboardHarness() {
    /**
     * Port 0 lets the system pick a free port, and url() reads back the one bound.
     */
    private val server = HttpServerStandIn(0)

    @Before
    fun pointAtStandIn() {
        System.setProperty("obd.telemetry.url", server.url() + HttpServerStandIn.TELEMETRY_PATH)
        System.setProperty("obd.crash.url", server.url() + HttpServerStandIn.CRASH_PATH)
    }

    @After
    fun stopStandIn() {
        System.clearProperty("obd.telemetry.url")
        System.clearProperty("obd.crash.url")
        server.stop()
    }

    @Test
    fun simulationSamplesReachTheServerAndSyncCountsThem() {
        launch()
        click(R.id.btnSimulate)
        val shown = mutableSetOf<String>()
        waitUntil(10_000) {
            // Records each combination of speed, RPM, trip and protocol shown, so a posted sample
            // can later be matched to something that was on screen.
            shown += listOf(R.id.tvSpeedValue, R.id.tvRpmValue, R.id.tvTripDistValue, R.id.tvProtocol).joinToString("|") { text(it) }
            server.telemetry.size >= 4
        }
        click(R.id.btnSimulate)
        // After stopping, the counter must catch up with exactly the number of posts the server
        // took.
        waitUntil { text(R.id.tvCloudSyncCount) == "Sync: ${server.telemetry.size}" }
        val sample = JSONObject(server.telemetry[2])
        // Formats the trip the way the view shows it, with Locale.US for the decimal point, so
        // 1.234 becomes Trip: 1.23 km.
        val fields = listOf(sample.getInt("speed"), sample.getInt("rpm"), String.format(Locale.US, "Trip: %.2f km", sample.getDouble("trip_distance_km")), sample.getString("protocol"))
        assertTrue("$fields not among $shown", fields.joinToString("|") in shown)
        assertEquals("Toyota Fortuner 2009 (1KD-FTV 3.0L D-4D) [SIM]", sample.getString("vehicle"))
        assertEquals("P0401", sample.getJSONArray("dtc_codes").getString(0))
    }

    @Test
    fun aServerAnswering500LeavesTheSyncCounterAlone() {
        // The server still stores each body before answering 500, so samples arrive but none is
        // counted.
        server.status = 500
        launch()
        click(R.id.btnSimulate)
        waitUntil { server.telemetry.size >= 3 }
        assertEquals("Sync: 0", text(R.id.tvCloudSyncCount))
    }

    @Test
    fun reportedAndUncaughtExceptionsPostTheCrashJson() {
        // Each init wraps the handler before it, so earlier activities of this run are unhooked.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // With null set, the handler the app installs on launch has no earlier handler behind it.
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            launch()
            CrashReporter.reportException(IllegalStateException("sensor bus fault"), "unit")
            waitUntil { server.crashes.isNotEmpty() }
            val reported = JSONObject(server.crashes.single())
            assertEquals("java.lang.IllegalStateException", reported.getString("error_type"))
            assertEquals("sensor bus fault", reported.getString("message"))
            assertEquals("unit", reported.getString("tag"))
            assertTrue(reported.getString("stacktrace").contains("sensor bus fault"))

            // join returns once the thread has died, and the uncaught handler runs on that thread
            // before it does; the crash list is read right after.
            val crashing = Thread { throw ArithmeticException() }.apply { name = "obd-poller"; start(); join() }
            val crash = JSONObject(server.crashes.last())
            assertEquals(2, server.crashes.size)
            assertEquals("java.lang.ArithmeticException", crash.getString("error_type"))
            // The exception has no message, so the report carries No message.
            assertEquals("No message", crash.getString("message"))
            assertEquals(crashing.name, crash.getString("thread"))
        } finally {
            // Restores the handler found earlier, even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
