/*
 * Checks the dashboard as it first appears after launch with nothing connected: the theme, the
 * disconnected status and muted dot, the button labels, and a sync count of zero.
 */
package com.lanlato.obdscanner

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest : DashboardHarness() {
    @Test
    fun startsOnTheStandbyDashboard() {
        launch()
        // callGetThemeResId reads the theme the activity was given.
        assertEquals(R.style.Theme_FortunerObdScanner, shadowOf(activity).callGetThemeResId())
        assertEquals("Disconnected", text(R.id.tvStatus))
        assertEquals(color(R.color.text_muted), dotColor())
        assertEquals("Connect", text(R.id.btnConnect))
        assertEquals("Simulate Drive", text(R.id.btnSimulate))
        assertEquals("Scan DTC", text(R.id.btnScanDtc))
        assertEquals("Clear DTC", text(R.id.btnClearDtc))
        assertEquals("Open Web Dashboard", text(R.id.btnOpenWebDash))
        assertEquals("DTC DIAGNOSTICS", text(R.id.tvDtcHeader))
        // Clear DTC stays disabled until a scan finds codes.
        assertFalse(view<TextView>(R.id.btnClearDtc).isEnabled)
        assertEquals("Sync: 0", text(R.id.tvCloudSyncCount))
    }
}
