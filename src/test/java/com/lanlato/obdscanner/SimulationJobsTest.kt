/*
 * Exercises the simulated drive, which needs no adapter: its button switches the status, gauges
 * and protocol label, and simulated fault codes can be scanned and cleared. The fault-code steps
 * are checked right after each click with no waiting. The gauge values change over time, so they
 * are polled with waitUntil.
 */
package com.lanlato.obdscanner

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SimulationJobsTest : DashboardHarness() {
    @Test
    fun simulationMovesTheGaugesAndStopResetsThem() {
        launch()
        click(R.id.btnSimulate)
        assertEquals("Stop Simulation", text(R.id.btnSimulate))
        assertEquals("Simulation: Test Drive Active", text(R.id.tvStatus))
        assertEquals(color(R.color.brand_cyan), dotColor())
        // Collects each distinct reading of RPM, speed and boost; four different ones show the
        // gauges moving rather than holding one set value.
        val seen = mutableSetOf<String>()
        waitUntil(10_000) {
            seen += text(R.id.tvRpmValue) + "|" + text(R.id.tvSpeedValue) + "|" + text(R.id.tvTurboBoostValue)
            seen.size >= 4
        }
        assertEquals("Virtual Toyota CAN Bus (11-bit / 500k)", text(R.id.tvProtocol))

        // Stopping puts the gauges back to their zero text at once, checked after a single idle.
        click(R.id.btnSimulate)
        assertEquals("Simulate Drive", text(R.id.btnSimulate))
        assertEquals("0", text(R.id.tvSpeedValue))
        assertEquals("0", text(R.id.tvRpmValue))
        assertEquals("0.0 PSI", text(R.id.tvTurboBoostValue))
        assertEquals("0%", text(R.id.tvLoadValue))
        // Stopped means disconnected again: the status line, a muted dot and the Connect label.
        assertEquals("Disconnected", text(R.id.tvStatus))
        assertEquals(color(R.color.text_muted), dotColor())
        assertEquals("Connect", text(R.id.btnConnect))
    }

    @Test
    fun simulatedCodesAreScannedAndCleared() {
        launch()
        click(R.id.btnSimulate)
        click(R.id.btnScanDtc)
        // The simulation reports one stored code, P0401, shown with its description.
        assertEquals("DTC WARNING: 1 FAULT CODE(S) DETECTED", text(R.id.tvDtcHeader))
        assertEquals("P0401 (EGR Flow Insufficient - Common Fortuner Diesel)", text(R.id.tvDtcList))
        assertTrue(view<TextView>(R.id.btnClearDtc).isEnabled)

        click(R.id.btnClearDtc)
        confirmDialog()
        assertEquals("DTC DIAGNOSTICS: NO ACTIVE CODES", text(R.id.tvDtcHeader))
        assertFalse(view<TextView>(R.id.btnClearDtc).isEnabled)

        // The cleared codes stay cleared across a stop and a new start.
        click(R.id.btnSimulate)
        click(R.id.btnSimulate)
        click(R.id.btnScanDtc)
        assertEquals("DTC DIAGNOSTICS: NO ACTIVE CODES", text(R.id.tvDtcHeader))
    }

    @Test
    fun idleButtonsToastForScanAndOpenTheWebDashboard() {
        launch()
        // With neither a connection nor a simulation, Scan only shows a toast and leaves the
        // header as it started.
        click(R.id.btnScanDtc)
        assertEquals("Connect to ELM327 or Start Simulation first", ShadowToast.getTextOfLatestToast())
        assertEquals("DTC DIAGNOSTICS", text(R.id.tvDtcHeader))

        click(R.id.btnOpenWebDash)
        // The web dashboard button fires an ACTION_VIEW intent for a fixed address.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://apps.telemetry-host.example/dashboard/"), opened.data)
    }
}
