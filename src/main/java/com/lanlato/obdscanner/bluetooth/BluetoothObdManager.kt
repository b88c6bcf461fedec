package com.lanlato.obdscanner.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import com.lanlato.obdscanner.data.ObdTelemetry
import java.io.BufferedReader
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BluetoothObdManager(
    private val onTelemetryUpdated: (ObdTelemetry) -> Unit,
    internal val onStatusChanged: (String) -> Unit,
    internal val onError: (String) -> Unit,
    private val onDtcDiscovered: (List<String>) -> Unit
) {
    companion object {
        private const val TAG = "BluetoothObdManager"
        /**
         * Standard Bluetooth Serial Port Profile UUID used for the RFCOMM channel.
         */
        internal val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /**
     * IO dispatcher because sendCommand blocks on the socket and Thread.sleep. SupervisorJob keeps
     * one failing launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pollingJob: Job? = null

    /**
     * Volatile because the polling loop reads it on an IO thread while disconnect may write it
     * from another thread.
     */
    @Volatile var isConnected: Boolean = false
        internal set
    internal var writer: OutputStream? = null
    internal var reader: BufferedReader? = null
    internal var bluetoothSocket: BluetoothSocket? = null

    // Live telemetry
    val telemetry = ObdTelemetry()

    private var lastDistanceCalculationTime = 0L

    @SuppressLint("MissingPermission")
    fun connectToDevice(device: BluetoothDevice) {
        // Clears any previous socket and polling job. This also emits "Disconnected" before
        // "Connecting".
        disconnect() // clean first
        onStatusChanged("Connecting to ${device.name ?: device.address}…")
        
        scope.launch(block = BluetoothObdManagerConnectToDeviceClosure(device, this))
    }

    fun disconnect() {
        pollingJob?.cancel()
        pollingJob = null
        isConnected = false
        // Each close is caught on its own so one failure does not skip the rest. Calling
        // disconnect repeatedly only repeats the status callback.
        try { writer?.close() } catch (_: Exception) {}
        try { reader?.close() } catch (_: Exception) {}
        try { bluetoothSocket?.close() } catch (_: Exception) {}
        writer = null
        reader = null
        bluetoothSocket = null
        telemetry.status = "Disconnected"
        onStatusChanged("Disconnected")
    }

    // ── Core AT / OBD command sender ──────────────────────────────────────────
    // Sends a full command string terminated with \r, reads until '>' prompt.
    @Synchronized private fun sendCommand(cmd: String, delayMs: Long = 80): String {
        // Returns "" when not connected; every parser treats "" as no match and leaves the old
        // telemetry value in place. An I/O error means the link is gone: it disconnects and throws.
        val out = writer ?: return ""
        val inp = reader ?: return ""
        val full = cmd.trim() + "\r"
        return try {
            out.write(full.toByteArray())
            out.flush()
            Thread.sleep(delayMs)

            val sb = StringBuilder()
            val buf = CharArray(256)
            val deadline = System.currentTimeMillis() + 1200L
            while (System.currentTimeMillis() < deadline) {
                // Calling read only after ready() keeps the loop from blocking past the 1200 ms
                // deadline. It returns whatever arrived by then, even without a '>' prompt.
                if (!inp.ready()) { Thread.sleep(30); continue }
                val n = inp.read(buf, 0, buf.size)
                if (n <= 0) continue
                val chunk = String(buf, 0, n)
                sb.append(chunk)
                if (chunk.contains(">")) break
            }
            // '\n' stays in the result; parsers strip it through cleanHex.
            sb.toString()
                .replace(">", "")
                .replace("\r", "")
                .trim()
        } catch (e: Exception) {
            Log.e(TAG, "Command '$cmd' failed: ${e.message}")
            if (out === writer) disconnect() // not when a later connection has replaced this one
            throw e
        }
    }

    // ── ELM327 Initialisation Sequence ────────────────────────────────────────
    internal fun initializeElm327(): Boolean {
        // Reset device
        sendCommand("ATZ", 800)
        // Disable echo, line feeds, spaces — minimal response
        sendCommand("ATE0")
        sendCommand("ATL0")
        sendCommand("ATS0")
        sendCommand("ATH0")   // headers off
        // Set protocol to ISO 15765-4 CAN 11-bit 500k
        sendCommand("ATSP6", 150)
        // Test connection — try 0100 (PIDs supported)
        val test = sendCommand("0100", 350)
        if (isValidHex(test) && !test.contains("UNABLE") && !test.contains("ERROR")) {
            telemetry.protocol = "ISO 15765-4 (CAN 11/500)"
            return true
        }
        // Fallback: automatic protocol detection
        sendCommand("ATSP0", 200)
        // Gets a longer wait than the CAN attempt because automatic protocol search answers more
        // slowly.
        val auto = sendCommand("0100", 600)
        if (isValidHex(auto) && !auto.contains("UNABLE") && !auto.contains("ERROR")) {
            telemetry.protocol = "Automatic Protocol (Connected)"
            return true
        }
        
        val volt = sendCommand("ATRV", 100)
        // Any reply containing "V" counts as success, so a connection can succeed with only the
        // adapter answering and no ECU reply. Polling then runs and the parsers keep their
        // previous values.
        if (volt.contains("V")) {
            telemetry.protocol = "ELM327 Ready (Ignition Off/Standby)"
            return true
        }
        
        return false
    }

    // ── Live Polling Loop ──────────────────────────────────────────────────────
    internal fun startPolling() {
        pollingJob = scope.launch {
            // Resetting the timestamp here keeps the first dt from spanning the time since a
            // previous session.
            lastDistanceCalculationTime = System.currentTimeMillis()
            while (isActive && isConnected) {
                try {
                    // 1. RPM (Mode 01 PID 0C)
                    parseRpm(sendCommand("010C", 40))

                    // 2. Vehicle Speed (Mode 01 PID 0D)
                    parseSpeed(sendCommand("010D", 40))

                    // 3. Engine Coolant Temperature (Mode 01 PID 05)
                    parseCoolant(sendCommand("0105", 40))

                    // 4. Engine Load (Mode 01 PID 04)
                    parseLoad(sendCommand("0104", 40))

                    // 5. Intake Manifold Pressure / Turbo Boost (Mode 01 PID 0B)
                    parseTurboBoost(sendCommand("010B", 40))

                    // 6. Battery Voltage (AT RV)
                    parseBatteryVoltage(sendCommand("ATRV", 40))

                    // 7. Fuel Tank Level (Mode 01 PID 2F)
                    parseFuel(sendCommand("012F", 40))

                    // 8. Throttle Position (Mode 01 PID 11)
                    parseThrottle(sendCommand("0111", 40))

                    // Update trip distance counter (km/h multiplied by elapsed hours)
                    val currentMs = System.currentTimeMillis()
                    val dt = (currentMs - lastDistanceCalculationTime) / 1000.0
                    lastDistanceCalculationTime = currentMs
                    
                    if (telemetry.speed > 0) {
                        // Speed is in km/h, so it is scaled by elapsed hours. For example, 60 km/h
                        // over 1.5 s gives 60 * 1.5 / 3600 = 0.025 km.
                        val dist = telemetry.speed * (dt / 3600.0)
                        telemetry.tripDistanceKm += dist
                    }

                    telemetry.timestamp = currentMs
                    onTelemetryUpdated(telemetry)
                    delay(250)
                } catch (e: Exception) {
                    // Cancelling the job makes delay throw here, as does a lost link, which
                    // disconnects and so cancels it. The loop then exits because isActive is
                    // false, and logging is skipped for that case.
                    if (isActive) Log.e(TAG, "Polling loop error: ${e.message}")
                }
            }
        }
    }

    // ── DTC Scanner ────────────────────────────────────────────────────────────
    fun scanDtc() {
        scope.launch {
            try {
                onStatusChanged("Scanning DTC trouble codes…")
                val raw = sendCommand("03", 500)
                // Anything but a mode 03 reply ("", NO DATA, UNABLE TO CONNECT) is a failed scan.
                if (!cleanHex(raw).startsWith("43")) { onError("DTC scan returned: $raw"); return@launch }
                val codes = parseDtcCodes(raw)
                telemetry.dtcCodes = codes
                onDtcDiscovered(codes)
                onStatusChanged(if (codes.isEmpty()) "ECU Check: No Faults Found" else "Found ${codes.size} Fault Code(s)")
            } catch (e: Exception) {
                onError("DTC scan failed: ${e.message}")
            }
        }
    }

    // ── Clear DTC ──────────────────────────────────────────────────────────────
    fun clearDtc(onDone: (Boolean) -> Unit) {
        scope.launch {
            try {
                onStatusChanged("Clearing Diagnostic Trouble Codes…")
                val raw = sendCommand("04", 600)
                val success = cleanHex(raw).startsWith("44")
                if (success) {
                    telemetry.dtcCodes = listOf()
                    onDtcDiscovered(listOf())
                    onStatusChanged("DTC Codes cleared successfully")
                } else {
                    onError("Clear DTC returned: $raw")
                }
                onDone(success)
            } catch (e: Exception) {
                onError("Clear DTC error: ${e.message}")
                onDone(false)
            }
        }
    }

    // ── Parsers ────────────────────────────────────────────────────────────────

    private fun parseRpm(raw: String) {
        val hex = cleanHex(raw)
        // Expected: 41 0C XX XX
        if (hex.startsWith("410C") && hex.length >= 8) {
            val a = hex.substring(4, 6).toIntOrNull(16) ?: return
            val b = hex.substring(6, 8).toIntOrNull(16) ?: return
            // For example, "410C1AF8" gives (256 * 26 + 248) / 4 = 1726 rpm.
            telemetry.rpm = (256 * a + b) / 4
        }
    }

    private fun parseSpeed(raw: String) {
        val hex = cleanHex(raw)
        // Expected: 41 0D XX
        if (hex.startsWith("410D") && hex.length >= 6) {
            val a = hex.substring(4, 6).toIntOrNull(16) ?: return
            // Speed is the raw byte in km/h, 0 to 255.
            telemetry.speed = a
        }
    }

    private fun parseCoolant(raw: String) {
        val hex = cleanHex(raw)
        // Expected: 41 05 XX
        if (hex.startsWith("4105") && hex.length >= 6) {
            val a = hex.substring(4, 6).toIntOrNull(16) ?: return
            // The raw byte is offset by 40, giving a range of -40 to 215 °C. For example, 0x5A =
            // 90 gives 50 °C.
            telemetry.coolantTemp = a - 40
        }
    }

    private fun parseLoad(raw: String) {
        val hex = cleanHex(raw)
        // Expected: 41 04 XX
        if (hex.startsWith("4104") && hex.length >= 6) {
            val a = hex.substring(4, 6).toIntOrNull(16) ?: return
            // Scales a byte from 0 to 255 to a percentage. For example, 128 gives about 50.2 %.
            telemetry.engineLoad = (a * 100.0) / 255.0
        }
    }

    private fun parseThrottle(raw: String) {
        val hex = cleanHex(raw)
        // Expected: 41 11 XX
        if (hex.startsWith("4111") && hex.length >= 6) {
            val a = hex.substring(4, 6).toIntOrNull(16) ?: return
            telemetry.throttlePos = (a * 100.0) / 255.0
        }
    }

    private fun parseFuel(raw: String) {
        val hex = cleanHex(raw)
        // Expected: 41 2F XX
        if (hex.startsWith("412F") && hex.length >= 6) {
            val a = hex.substring(4, 6).toIntOrNull(16) ?: return
            telemetry.fuelLevel = (a * 100.0) / 255.0
        }
    }

    private fun parseTurboBoost(raw: String) {
        val hex = cleanHex(raw)
        // Expected: 41 0B XX
        if (hex.startsWith("410B") && hex.length >= 6) {
            val a = hex.substring(4, 6).toIntOrNull(16) ?: return
            // Intake Manifold Pressure in kPa. Gauge pressure in psi = (kPa - 101.3) * 0.145038
            val gaugePsi = (a - 101.3) * 0.145038
            // The raw value is absolute kPa. For example, 200 gives (200 - 101.3) * 0.145038 ≈
            // 14.3 psi. Readings below atmospheric pressure clamp to 0.
            telemetry.turboBoostPsi = gaugePsi.coerceAtLeast(0.0)
        }
    }

    private fun parseBatteryVoltage(raw: String) {
        // Expected: "12.4V"
        val voltStr = raw.replace("V", "").replace("v", "").trim()
        val volt = voltStr.toDoubleOrNull() ?: return
        // Values outside 5 to 20 V are ignored, and the previous reading is kept.
        if (volt in 5.0..20.0) {
            telemetry.batteryVoltage = volt
        }
    }

    private fun parseDtcCodes(raw: String): List<String> {
        val hex = cleanHex(raw)
        val codes = mutableListOf<String>()
        // Expected format: 43 [count] [dtc1_hi][dtc1_lo] ... on CAN, 43 [dtc1_hi][dtc1_lo] ... else
        if (!hex.startsWith("43")) return codes
        
        // Index 2 skips the "43" response byte, and on CAN index 4 skips the count byte too. Each
        // DTC is 4 hex characters; parsing stops at a "0000" pair or when fewer than 4 characters
        // remain. For example, "430133" off CAN and "43010133" on CAN give [P0133].
        var idx = if (telemetry.protocol.startsWith("ISO 15765")) 4 else 2
        while (idx + 4 <= hex.length) {
            val pairHex = hex.substring(idx, idx + 4)
            if (pairHex == "0000") break // Terminator
            
            // Convert 4 hex characters to a DTC code (e.g. 0133 -> P0133)
            val dtc = convertHexToDtc(pairHex)
            if (dtc.isNotEmpty()) codes.add(dtc)
            idx += 4
        }
        return codes
    }

    private fun convertHexToDtc(hex: String): String {
        if (hex.length < 4) return ""
        val firstDigit = hex[0]
        // The first hex digit picks the letter and the first code digit; the other three digits
        // are copied as they are. For example, "4133" gives C0133 and "C123" gives U0123.
        val prefix = when (firstDigit) {
            '0' -> "P0"
            '1' -> "P1"
            '2' -> "P2"
            '3' -> "P3"
            '4' -> "C0"
            '5' -> "C1"
            '6' -> "C2"
            '7' -> "C3"
            '8' -> "B0"
            '9' -> "B1"
            'A', 'a' -> "B2"
            'B', 'b' -> "B3"
            'C', 'c' -> "U0"
            'D', 'd' -> "U1"
            'E', 'e' -> "U2"
            'F', 'f' -> "U3"
            else -> "P0"
        }
        return "${prefix}${hex.substring(1)}"
    }

    private fun cleanHex(input: String): String {
        return input.replace(" ", "")
            .replace("\r", "")
            .replace("\n", "")
            .trim()
            .uppercase()
    }

    private fun isValidHex(input: String): Boolean {
        val clean = cleanHex(input)
        // Any non-hex text, such as "NO DATA" or "SEARCHING...", makes this false. Spaces and line
        // breaks are removed first.
        return clean.isNotEmpty() && clean.all { it in "0123456789ABCDEF" }
    }
}
