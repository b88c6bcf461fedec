/*
 * Drives the dashboard against a paired Bluetooth device whose replies an Elm327StandIn writes on
 * the socket's streams. It covers connect, live gauges, fault-code scan and clear, disconnect, the
 * foreground service's notification, and the failure paths. Each test gets one bonded device from
 * pairDongle, sets the car's state and the permissions, launches MainActivity through
 * DashboardHarness and then waits on the views, since replies come back through a background
 * thread. connect must follow launch, and the car's fields may change mid-test, where the next
 * poll picks them up.
 */
package com.lanlato.obdscanner

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.TextView
import com.lanlato.obdscanner.bluetooth.BluetoothObdManager
import com.lanlato.obdscanner.service.ObdForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import standins.Elm327StandIn

@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest : DashboardHarness() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * These are the three runtime permissions the connect flow needs; most tests grant them up
     * front, while permissionDeniedAndNoAdapter answers the app's own request instead.
     */
    private val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
    /**
     * These are set fresh before each test: one bonded device, its RFCOMM socket on the app's
     * serial UUID, and the Elm327StandIn reading and answering on that socket's streams.
     */
    private lateinit var dongle: BluetoothDevice
    private lateinit var socket: BluetoothSocket
    private lateinit var car: Elm327StandIn

    @Before
    fun pairDongle() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        dongle = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B")
        // The device name set here comes back in the status extra of the service start.
        shadowOf(dongle).setName("OBDII")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(dongle))
        socket = dongle.createRfcommSocketToServiceRecord(BluetoothObdManager.SPP_UUID)
        car = Elm327StandIn(socket)
    }

    /**
     * Tapping Connect opens the device picker, where row 0 is the only bonded device. The caller
     * must have granted the permissions first, or a permission request comes up instead of the
     * dialog.
     */
    private fun connect() {
        click(R.id.btnConnect)
        val picker = latestDialog()
        picker.listView.performItemClick(null, 0, 0)
        idle()
    }

    @Test
    fun connectReadLiveDataScanClearAndDisconnect() {
        shadowOf(app).grantPermissions(*permissions)
        // Each value reaches the app in its OBD-II encoding: rpm 1726 goes as 1726 × 4 = 6904 =
        // 0x1AF8, coolant 90 as 90 + 40 = 130 = 0x82, load 60% as round(60 × 255 / 100) = 153 =
        // 0x99, and manifold 200 kPa as 0xC8.
        car.apply { rpm = 1726; speedKmh = 60; coolantC = 90; loadPercent = 60.0; manifoldKpa = 200; fuelPercent = 40.0; throttlePercent = 20.0; batteryVolts = 13.8 }
        // Mode 03 sends these after the count byte 03 as 0401, 4133 and C100: the letter's index
        // in PCBU times 4 plus the first digit, so C0133 gives 1 × 4 + 0 = 4.
        car.storedCodes += listOf("P0401", "C0133", "U0100")
        launch()
        connect()
        // This is the first service start the app asked for; its status names the device, while
        // the status view checked below shows the vehicle label instead.
        val started = shadowOf(app).nextStartedService
        assertEquals(ObdForegroundService.ACTION_START, started.action)
        assertEquals("Connected: OBDII", started.getStringExtra(ObdForegroundService.EXTRA_STATUS))

        // Values come from the app's background polling, so waitUntil runs the main looper until
        // the first RPM reply is shown.
        waitUntil { text(R.id.tvRpmValue) == "1726" }
        assertEquals("Connected: Toyota Fortuner", text(R.id.tvStatus))
        assertEquals("Disconnect", text(R.id.btnConnect))
        assertEquals(color(R.color.brand_green), dotColor())
        assertEquals("ISO 15765-4 (CAN 11/500)", text(R.id.tvProtocol))
        assertEquals("60", text(R.id.tvSpeedValue))
        assertEquals("90 °C", text(R.id.tvCoolantValue))
        assertEquals("60%", text(R.id.tvLoadValue))
        // The 200 kPa sent is absolute pressure; the expected 14.3 PSI is the boost above
        // atmospheric.
        assertEquals("14.3 PSI", text(R.id.tvTurboBoostValue))
        assertEquals("40%", text(R.id.tvFuelValue))
        assertEquals("Throttle: 20%", text(R.id.tvThrottleValue))
        assertEquals("13.8 V", text(R.id.tvBatteryValue))

        // New values arrive; boost below atmospheric pressure reads 0 and an out-of-range battery
        // reading keeps the last good one; the trip grows with speed.
        car.apply { speedKmh = 120; manifoldKpa = 95; batteryVolts = 25.0 }
        waitUntil { text(R.id.tvSpeedValue) == "120" && text(R.id.tvTurboBoostValue) == "0.0 PSI" }
        assertEquals("13.8 V", text(R.id.tvBatteryValue))
        waitUntil { text(R.id.tvTripDistValue) != "Trip: 0.00 km" }

        click(R.id.btnScanDtc)
        // The header counts the three codes decoded from the mode 03 reply.
        waitUntil { text(R.id.tvDtcHeader) == "DTC WARNING: 3 FAULT CODE(S) DETECTED" }
        // Only P0401 gets a description appended; the other two show as bare codes, in the order
        // they were sent.
        assertEquals("P0401 (EGR Flow Insufficient - Common Fortuner Diesel), C0133, U0100", text(R.id.tvDtcList))
        assertTrue(view<TextView>(R.id.btnClearDtc).isEnabled)

        // With the ignition off the ECU does not answer, so nothing is cleared.
        car.ignitionOn = false
        // With ignitionOn false the adapter answers UNABLE TO CONNECT to every non-AT command, so
        // mode 04 never reaches storedCodes.clear().
        click(R.id.btnClearDtc)
        // Clearing asks for confirmation first; confirmDialog presses the dialog's positive
        // button.
        confirmDialog()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Clear DTC returned: UNABLE TO CONNECT" }
        assertEquals("DTC WARNING: 3 FAULT CODE(S) DETECTED", text(R.id.tvDtcHeader))
        assertEquals(3, car.storedCodes.size)

        car.ignitionOn = true
        click(R.id.btnClearDtc)
        confirmDialog()
        // Mode 04 now empties storedCodes and answers 44, and the header and the disabled Clear
        // button follow.
        waitUntil { text(R.id.tvDtcHeader) == "DTC DIAGNOSTICS: NO ACTIVE CODES" }
        assertTrue(car.storedCodes.isEmpty())
        assertFalse(view<TextView>(R.id.btnClearDtc).isEnabled)

        // Tapping Connect while connected disconnects at once: the checks below run after a single
        // idle, with no waiting.
        click(R.id.btnConnect)
        assertFalse(socket.isConnected)
        assertEquals("Disconnected", text(R.id.tvStatus))
        assertEquals("Connect", text(R.id.btnConnect))
        assertEquals(color(R.color.text_muted), dotColor())
        // This is the second service start, after the ACTION_START that was popped earlier.
        assertEquals(ObdForegroundService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        Thread.sleep(300) // a command already on its way may still arrive
        // The count is taken after the grace period, so any command arriving in the next 800 ms
        // means the poll loop still runs.
        val sent = car.received.size
        Thread.sleep(800)
        assertEquals("polling stopped", sent, car.received.size)
    }

    @Test
    fun foregroundServiceShowsTheStatusAndStopRemovesIt() {
        // The service is started directly, without the activity, to check it alone;
        // startCommand(0, 1) hands it this intent.
        val start = Intent(app, ObdForegroundService::class.java).setAction(ObdForegroundService.ACTION_START)
            .putExtra(ObdForegroundService.EXTRA_STATUS, "Connected: OBDII")
        val service = Robolectric.buildService(ObdForegroundService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Connected: OBDII", shadowOf(notification).contentText)
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)

        // A second start id carrying ACTION_STOP must both leave the foreground and stop the
        // service.
        service.onStartCommand(Intent(ObdForegroundService.ACTION_STOP), 0, 2)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // No notification remains posted once the service has stopped.
        assertEquals(0, shadowOf(manager).size())
    }

    @Test
    fun handshakeFailureToastsAndStaysDisconnected() {
        shadowOf(app).grantPermissions(*permissions)
        // With broken set, even ATZ is answered with ?, so the handshake fails before any data
        // command.
        car.broken = true
        launch()
        connect()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Handshake failed. Ensure ignition is in ON position." }
        assertEquals("Disconnected", text(R.id.tvStatus))
        assertEquals("Connect", text(R.id.btnConnect))
    }

    @Test
    fun ignitionOffConnectsInStandbyWithTheAdapterAlone() {
        shadowOf(app).grantPermissions(*permissions)
        // With the ignition off the adapter still answers its AT commands, ATRV included, but
        // every OBD request gets UNABLE TO CONNECT.
        car.ignitionOn = false
        launch()
        connect()
        waitUntil { text(R.id.tvStatus) == "Connected: Toyota Fortuner" }
        waitUntil { text(R.id.tvProtocol) == "ELM327 Ready (Ignition Off/Standby)" }
        // The app tried protocol 6, then automatic search, then read the battery voltage;
        // containsAll checks that the commands were sent, not their order.
        assertTrue(car.received.containsAll(listOf("ATSP6", "ATSP0", "ATRV")))

        // The ECU does not answer the scan, which is no clean bill of health.
        click(R.id.btnScanDtc)
        waitUntil { ShadowToast.getTextOfLatestToast() == "DTC scan returned: UNABLE TO CONNECT" }
        assertFalse(text(R.id.tvDtcHeader) == "DTC DIAGNOSTICS: NO ACTIVE CODES")
    }

    @Test
    fun aDroppedLinkDisconnects() {
        shadowOf(app).grantPermissions(*permissions)
        launch()
        connect()
        waitUntil { text(R.id.tvStatus) == "Connected: Toyota Fortuner" }
        // dropLink closes both pipes, so the app's next write on the socket fails.
        car.dropLink()
        waitUntil { text(R.id.tvStatus) == "Disconnected" }
        assertEquals("Connect", text(R.id.btnConnect))
    }

    @Test
    fun bluetoothOffAndNothingPaired() {
        shadowOf(app).grantPermissions(*permissions)
        launch()
        // Bluetooth is turned off only after launch, so the check happens when Connect is tapped.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        click(R.id.btnConnect)
        assertEquals("Please enable Bluetooth in settings first", ShadowToast.getTextOfLatestToast())

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // An empty bonded set brings up a dialog instead of the picker, and its positive button
        // leads to the system Bluetooth settings.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emptySet())
        click(R.id.btnConnect)
        assertEquals("No Paired ELM327 Found", latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        confirmDialog()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun permissionDeniedAndNoAdapter() {
        // Robolectric then reports no Bluetooth adapter on the device.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        launch()
        // No permissions are granted at this point, so the tap requests them instead of acting.
        click(R.id.btnConnect)
        val request = shadowOf(activity).lastRequestedPermission
        // This answers the app's own request with every permission denied, as the system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals("Bluetooth permissions required to connect to ELM327", ShadowToast.getTextOfLatestToast())

        // Denying notifications alone still lets the user go on to the picker. Android answers a
        // new request only once the last one is done, so this starts a fresh activity.
        finishActivity()
        launch()
        click(R.id.btnConnect)
        val again = shadowOf(activity).lastRequestedPermission
        // Only notifications are denied here; the Bluetooth grants let the flow go on to the
        // adapter check, which fails.
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, IntArray(again.requestedPermissions.size) {
            if (again.requestedPermissions[it] == Manifest.permission.POST_NOTIFICATIONS) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
        })
        idle()
        assertEquals("Bluetooth not supported on this device", ShadowToast.getTextOfLatestToast())

        // Once all are granted, the tap asks for nothing and reaches the same adapter check
        // straight away.
        shadowOf(app).grantPermissions(*permissions)
        click(R.id.btnConnect)
        assertEquals("Bluetooth not supported on this device", ShadowToast.getTextOfLatestToast())
    }
}
