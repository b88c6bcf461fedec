/*
 * Runs the scanner's single screen by wiring the Bluetooth OBD manager, the simulation engine and
 * the telemetry pusher to the layout binding, and moving each of their callbacks onto the UI
 * thread. Telemetry from either source goes to renderTelemetry for the gauges and then to the
 * pusher, whose success count fills the sync label; fault-code lists go to renderDtc. Connecting
 * runs checkPermissionsAndConnect, which leads to showDevicePickerDialog either directly or
 * through the permission callback; the picker stops any simulation, connects and starts the
 * foreground service. Starting the simulation disconnects the real adapter, and onDestroy shuts
 * down both sources.
 */
package com.lanlato.obdscanner.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.res.ColorStateList
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lanlato.obdscanner.CrashReporter
import com.lanlato.obdscanner.R
import com.lanlato.obdscanner.bluetooth.BluetoothObdManager
import com.lanlato.obdscanner.data.ObdTelemetry
import com.lanlato.obdscanner.databinding.ActivityMainBinding
import com.lanlato.obdscanner.service.ObdForegroundService
import com.lanlato.obdscanner.simulation.SimulationEngine
import com.lanlato.obdscanner.telemetry.TelemetryPusher
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; the three engine fields are built by initEngines, and the click
     * listeners read them only when a button is tapped.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var obdManager: BluetoothObdManager
    private lateinit var simEngine: SimulationEngine
    private lateinit var telemetryPusher: TelemetryPusher

    /**
     * Lazy, so the system adapter is looked up on first use; getDefaultAdapter returns null on
     * hardware without Bluetooth, which showDevicePickerDialog reports instead of dereferencing.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        BluetoothAdapter.getDefaultAdapter()
    }

    // Handle permission callbacks
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
            var allGranted = true
            // Any Bluetooth denial blocks the picker; an empty result map counts as all granted. The
            // connection does not need notifications, so denying those only hides the notification.
            for (perm in perms.entries) {
                // Stops at the first non-notification denial, since one such denial is enough to
                // block the picker.
                if (!perm.value && perm.key != Manifest.permission.POST_NOTIFICATIONS) {
                    allGranted = false
                    break
                }
            }
            if (allGranted) {
                showDevicePickerDialog()
            } else {
                Toast.makeText(this, "Bluetooth permissions required to connect to ELM327", Toast.LENGTH_LONG).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialized before the try, so the catch below can report through it even if inflation
        // fails.
        CrashReporter.init(applicationContext)
        try {
            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)

            // initEngines runs before setupListeners, so every field a listener reads is set
            // before any click can arrive.
            initEngines()
            setupListeners()
        } catch (t: Throwable) {
            CrashReporter.reportException(t, "MainActivity.onCreate")
        }
    }

    /**
     * Builds the three collaborators. Each callback posts to the UI thread and checks isFinishing
     * and isDestroyed, because callbacks can arrive after the activity starts closing and would
     * otherwise touch a dead view hierarchy.
     */
    private fun initEngines() {
        // Initialize Telemetry Pusher
        telemetryPusher = TelemetryPusher(
            endpointUrl = System.getProperty("obd.telemetry.url", "https://apps.telemetry-host.example/api/obd/telemetry"),
            onPushSuccess = { count ->
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        try { binding.tvCloudSyncCount.text = "Sync: $count" } catch (_: Throwable) {}
                    }
                }
            },
            onPushError = { _ ->
                // Push failures are ignored
            }
        )

        // Initialize OBD Manager
        obdManager = BluetoothObdManager(
            onTelemetryUpdated = { newTelemetry ->
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        // Rendering and pushing have separate try blocks, so a rendering failure
                        // still lets the sample be pushed, and the reverse.
                        try { renderTelemetry(newTelemetry) } catch (t: Throwable) { CrashReporter.reportException(t, "onTelemetryUpdated.render") }
                        try { telemetryPusher.push(newTelemetry) } catch (t: Throwable) { CrashReporter.reportException(t, "onTelemetryUpdated.push") }
                    }
                }
            },
            onStatusChanged = { status ->
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        // The raw status string goes to the label, and updateStatusUi then picks
                        // the dot color and button text by matching substrings in it.
                        try { binding.tvStatus.text = status; updateStatusUi(status) } catch (t: Throwable) { CrashReporter.reportException(t, "onStatusChanged") }
                    }
                }
            },
            onError = { msg ->
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onDtcDiscovered = { dtcList ->
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        try { renderDtc(dtcList) } catch (t: Throwable) { CrashReporter.reportException(t, "onDtcDiscovered") }
                    }
                }
            }
        )

        // Initialize Simulation Engine
        simEngine = SimulationEngine { simTelemetry ->
            runOnUiThread {
                if (!isFinishing && !isDestroyed) {
                    try { renderTelemetry(simTelemetry) } catch (t: Throwable) { CrashReporter.reportException(t, "simTick.render") }
                    try { telemetryPusher.push(simTelemetry) } catch (t: Throwable) { CrashReporter.reportException(t, "simTick.push") }
                }
            }
        }
    }

    private fun setupListeners() {
        binding.btnConnect.setOnClickListener {
            try {
                // The button toggles: it disconnects and stops the service when connected, and
                // otherwise begins the permission and picker flow.
                if (obdManager.isConnected) {
                    obdManager.disconnect()
                    stopForegroundSafely()
                } else {
                    checkPermissionsAndConnect()
                }
            } catch (t: Throwable) {
                CrashReporter.reportException(t, "btnConnect.click")
                Toast.makeText(this, "Connect error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnSimulate.setOnClickListener {
            try {
                if (simEngine.isSimulating()) {
                    simEngine.stop()
                    binding.btnSimulate.text = getString(R.string.action_simulate_start)
                    binding.tvStatus.text = getString(R.string.status_disconnected)
                    // "Disconnected" falls through to updateStatusUi's last branch, so the dot
                    // turns muted and the Connect label returns.
                    updateStatusUi("Disconnected")
                } else {
                    // Stop real OBD if active
                    if (obdManager.isConnected) {
                        // The adapter is dropped first, so only the simulation feeds the gauges
                        // and the pusher while it runs.
                        obdManager.disconnect()
                        stopForegroundSafely()
                    }
                    simEngine.start()
                    binding.btnSimulate.text = getString(R.string.action_simulate_stop)
                    binding.tvStatus.text = "Simulation: Test Drive Active"
                    // This string matches only the "Simulation" branch, which sets the cyan dot
                    // and leaves the Connect button text unchanged.
                    updateStatusUi("Simulation Active")
                }
            } catch (t: Throwable) {
                CrashReporter.reportException(t, "btnSimulate.click")
                Toast.makeText(this, "Simulation error: ${t.message}", Toast.LENGTH_LONG).show()
            }
        }

        binding.btnScanDtc.setOnClickListener {
            try {
                // Simulation is checked first. The code fills the DTC list right away, while the
                // real scan only sends a request and its results come back later through
                // onDtcDiscovered.
                if (simEngine.isSimulating()) {
                    // Scan simulated DTCs
                    renderDtc(simEngine.getTelemetry().dtcCodes)
                    Toast.makeText(this, "Simulated DTC scan: ${simEngine.getTelemetry().dtcCodes.size} code(s) found", Toast.LENGTH_SHORT).show()
                } else if (obdManager.isConnected) {
                    // Real scan
                    obdManager.scanDtc()
                } else {
                    Toast.makeText(this, "Connect to ELM327 or Start Simulation first", Toast.LENGTH_SHORT).show()
                }
            } catch (t: Throwable) {
                CrashReporter.reportException(t, "btnScanDtc.click")
            }
        }

        binding.btnClearDtc.setOnClickListener {
            try {
                // Clearing asks for confirmation first. If neither simulation nor a connection is
                // active, choosing Clear does nothing.
                AlertDialog.Builder(this)
                    .setTitle("Clear Diagnostic Codes?")
                    .setMessage("This will reset the vehicle ECU Check Engine Light (MIL). Continue?")
                    .setPositiveButton("Clear") { _, _ ->
                        try {
                            if (simEngine.isSimulating()) {
                                simEngine.clearSimDtc()
                                // Only the simulated path redraws the list as empty here; the real
                                // path shows a toast on success, does not redraw the list, and
                                // stays silent on failure.
                                renderDtc(emptyList())
                                Toast.makeText(this, "Codes cleared", Toast.LENGTH_SHORT).show()
                            } else if (obdManager.isConnected) {
                                obdManager.clearDtc { success ->
                                    runOnUiThread {
                                        if (success) {
                                            Toast.makeText(this, "ECU Codes cleared successfully", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            }
                        } catch (t: Throwable) {
                            CrashReporter.reportException(t, "clearDtcAction")
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            } catch (t: Throwable) {
                CrashReporter.reportException(t, "btnClearDtc.click")
            }
        }

        binding.btnOpenWebDash.setOnClickListener {
            try {
                val url = "https://apps.telemetry-host.example/dashboard/"
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(webIntent)
            } catch (t: Throwable) {
                CrashReporter.reportException(t, "btnOpenWebDash.click")
            }
        }
    }

    private fun renderTelemetry(t: ObdTelemetry) {
        // Core dashboard gauges
        binding.tvSpeedValue.text = t.speed.toString()
        // The value is clamped to the bar range, so a reading of 200 fills the bar at 180 while
        // the text still reads 200.
        binding.progressSpeed.progress = t.speed.coerceIn(0, 180)

        binding.tvRpmValue.text = t.rpm.toString()
        binding.progressRpm.progress = t.rpm.coerceIn(0, 5000)
        // Color RPM based on threshold
        if (t.rpm >= 4000) {
            binding.tvRpmValue.setTextColor(ContextCompat.getColor(this, R.color.brand_red))
        } else {
            binding.tvRpmValue.setTextColor(ContextCompat.getColor(this, R.color.brand_green))
        }

        // Locale.US keeps the decimal separator as a period whatever the device locale is.
        binding.tvTurboBoostValue.text = String.format(Locale.US, "%.1f PSI", t.turboBoostPsi)
        // Scale boost progress (e.g. 0.0 - 20.0 psi range mapped to 0 - 200 progress units)
        binding.progressTurboBoost.progress = (t.turboBoostPsi * 10).toInt().coerceIn(0, 200)

        // Engine Stats
        binding.tvCoolantValue.text = "${t.coolantTemp} °C"
        binding.tvBatteryValue.text = String.format(Locale.US, "%.1f V", t.batteryVoltage)
        // toInt truncates rather than rounds, so a load of 67.9 shows as 67%.
        binding.tvLoadValue.text = "${t.engineLoad.toInt()}%"
        binding.tvThrottleValue.text = "Throttle: ${t.throttlePos.toInt()}%"

        // Advanced Stats
        binding.tvFuelValue.text = "${t.fuelLevel.toInt()}%"
        binding.tvTripDistValue.text = String.format(Locale.US, "Trip: %.2f km", t.tripDistanceKm)
        binding.tvProtocol.text = t.protocol
    }

    /**
     * An empty list disables the Clear button and a non-empty list enables it, so clearing is
     * offered only when there are codes on screen.
     */
    private fun renderDtc(dtcList: List<String>) {
        if (dtcList.isEmpty()) {
            binding.tvDtcHeader.text = "DTC DIAGNOSTICS: NO ACTIVE CODES"
            binding.tvDtcHeader.setTextColor(ContextCompat.getColor(this, R.color.brand_green))
            binding.tvDtcList.text = "Engine ECU diagnostic check passed. Zero trouble codes present."
            binding.btnClearDtc.isEnabled = false
        } else {
            binding.tvDtcHeader.text = "DTC WARNING: ${dtcList.size} FAULT CODE(S) DETECTED"
            binding.tvDtcHeader.setTextColor(ContextCompat.getColor(this, R.color.brand_red))
            
            // Append descriptions for known codes
            val formattedList = dtcList.joinToString(separator = ", ", transform = { dtc ->
                when (dtc) {
                    "P0401" -> "P0401 (EGR Flow Insufficient - Common Fortuner Diesel)"
                    "P0300" -> "P0300 (Random/Multiple Cylinder Misfire)"
                    "P0171" -> "P0171 (System Too Lean Bank 1)"
                    "P0103" -> "P0103 (Mass Air Flow Circuit High)"
                    else -> dtc
                }
            })
            binding.tvDtcList.text = formattedList
            binding.btnClearDtc.isEnabled = true
        }
    }

    private fun updateStatusUi(status: String) {
        // Matching is by substring and order matters. It is case-sensitive: "Disconnected" holds
        // "connected" in lower case only, so it skips this branch and shows muted with Connect.
        if (status.contains("Connected")) {
            // Any status containing "Connected", such as "Connected: X", turns the dot green and
            // relabels the button Disconnect.
            binding.dotStatus.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.brand_green)
            )
            binding.btnConnect.text = getString(R.string.action_disconnect)
        } else if (status.contains("Connecting")) {
            binding.dotStatus.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.brand_amber)
            )
            binding.btnConnect.text = "Connecting…"
        } else if (status.contains("Simulation")) {
            binding.dotStatus.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.brand_cyan)
            )
        } else {
            binding.dotStatus.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.text_muted)
            )
            binding.btnConnect.text = getString(R.string.action_connect)
        }
    }

    // Permission checks for modern Android (12/S+ vs legacy)
    private fun checkPermissionsAndConnect() {
        // On API 31 and above the runtime Bluetooth permissions replace the legacy set, which also
        // needed fine location for discovery. API 33 and above also asks for notifications, for
        // the foreground service notification.
        val requiredPermissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requiredPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
            requiredPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            requiredPermissions.add(Manifest.permission.BLUETOOTH)
            requiredPermissions.add(Manifest.permission.BLUETOOTH_ADMIN)
            requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requiredPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Only permissions not yet granted are requested, so the launcher result map holds just
        // those; when nothing is missing the picker opens straight away.
        val neededPerms = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (neededPerms.isNotEmpty()) {
            permissionLauncher.launch(neededPerms.toTypedArray())
        } else {
            showDevicePickerDialog()
        }
    }

    /**
     * The picker does not scan for devices; it lists only devices that are already bonded. Missing
     * hardware or a disabled adapter end with a toast, and an empty bond list offers a shortcut to
     * system Bluetooth settings.
     */
    private fun showDevicePickerDialog() {
        val adapter = bluetoothAdapter
        if (adapter == null) {
            Toast.makeText(this, "Bluetooth not supported on this device", Toast.LENGTH_LONG).show()
            return
        }
        if (!adapter.isEnabled) {
            Toast.makeText(this, "Please enable Bluetooth in settings first", Toast.LENGTH_LONG).show()
            return
        }

        // A null bonded set is treated as empty.
        val bondedDevices = adapter.bondedDevices?.toList() ?: emptyList()
        if (bondedDevices.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("No Paired ELM327 Found")
                .setMessage("Please go to Android Bluetooth Settings and pair your ELM327 dongle first (PIN: 1234 or 0000), then tap Connect again.")
                .setPositiveButton("Open Settings") { _, _ ->
                    startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))
                }
                .setNegativeButton("Cancel", null)
                .show()
            return
        }

        // Items keep the same order as bondedDevices, so the tapped index "which" maps straight
        // back to the matching device.
        val deviceNames = bondedDevices.map { device ->
            val name = device.name ?: "Unknown"
            val addr = device.address
            // Names containing "OBD" or "ELM" in any case get a star and a tag. For example,
            // "obdii" becomes "★ obdii (addr) [OBD Adapter]". The list is not reordered.
            if (name.contains("OBD", ignoreCase = true) || name.contains("ELM", ignoreCase = true)) {
                "★ $name ($addr) [OBD Adapter]"
            } else {
                "$name ($addr)"
            }
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Select ELM327 OBD-II Device")
            .setItems(deviceNames) { _, which ->
                val target = bondedDevices[which]
                // Stop simulation if active
                if (simEngine.isSimulating()) {
                    // The simulation is stopped before connecting, so both sources never feed the
                    // dashboard at once.
                    simEngine.stop()
                    binding.btnSimulate.text = getString(R.string.action_simulate_start)
                }
                obdManager.connectToDevice(target)
                // The service starts right after connectToDevice returns, with the chosen device's
                // name or "ELM327" as its status text.
                startForegroundSafely("Connected: ${target.name ?: "ELM327"}")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The foreground service is optional. On API 31 and above it is skipped without
     * BLUETOOTH_CONNECT, and any start failure is only logged, so connecting works without it.
     */
    private fun startForegroundSafely(status: String) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return // BLUETOOTH_CONNECT not granted, skip the service
                }
            }
            ObdForegroundService.startService(this, status)
        } catch (e: Throwable) {
            // Foreground service start failure must NOT crash the main app
            Log.w(TAG, "Foreground service optional start failed: ${e.message}")
        }
    }

    private fun stopForegroundSafely() {
        try {
            // Called even when no service is running; any error is swallowed.
            ObdForegroundService.stopService(this)
        } catch (e: Throwable) {
            // Stop failures are ignored
        }
    }

    companion object {
        private const val TAG = "FortunerObdMain"
    }

    /**
     * Tears down both sources and the service on every destroy, so nothing keeps running for an
     * activity that is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        simEngine.stop()
        obdManager.disconnect()
        stopForegroundSafely()
    }
}
