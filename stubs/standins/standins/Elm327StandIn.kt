// Stand-in for an ELM327 OBD-II Bluetooth adapter and the car behind it (a device, not rebuilt).
// It plays the adapter on the two streams of Robolectric's Bluetooth socket: it reads commands
// ending in '\r' and answers each with its reply and the '>' prompt, encoding the car state that
// the run sets by the standard OBD-II formulas.
package standins

import android.bluetooth.BluetoothSocket
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf

class Elm327StandIn(socket: BluetoothSocket) {
    // The car's state, set by the run.
    @Volatile var rpm = 800
    @Volatile var speedKmh = 0
    @Volatile var coolantC = 85
    @Volatile var loadPercent = 20.0
    @Volatile var manifoldKpa = 101
    @Volatile var fuelPercent = 60.0
    @Volatile var throttlePercent = 15.0
    @Volatile var batteryVolts = 12.6
    /** Stored trouble codes, such as "P0401"; mode 04 clears them. */
    val storedCodes = CopyOnWriteArrayList<String>()
    /** With the ignition off only the adapter answers; the car's ECU does not. */
    @Volatile var ignitionOn = true
    /** When set, the adapter answers "?" to everything, as a device that is no ELM327 would. */
    @Volatile var broken = false
    /** Every command received, in order. */
    val received = CopyOnWriteArrayList<String>()

    private val fromApp = shadowOf(socket).outputStreamSink
    private val toApp = shadowOf(socket).inputStreamFeeder

    /** The link drops, as when the adapter loses power: the app's next write fails. */
    fun dropLink() {
        fromApp.close()
        toApp.close()
    }

    init {
        // The pipes need their writing thread alive, so this one thread serves the whole session.
        thread(isDaemon = true, name = "elm327-stand-in") {
            val command = StringBuilder()
            try {
                while (true) {
                    val c = fromApp.read()
                    if (c < 0) break
                    if (c.toChar() != '\r') { command.append(c.toChar()); continue }
                    val cmd = command.toString().trim().uppercase()
                    command.setLength(0)
                    received.add(cmd)
                    toApp.write("${reply(cmd)}\r\r>".toByteArray())
                    toApp.flush()
                }
            } catch (_: Exception) {
                // The app closed the socket.
            }
        }
    }

    private fun reply(cmd: String): String = when {
        broken -> "?"
        cmd == "ATZ" -> "ELM327 v1.5"
        cmd == "ATRV" -> String.format(Locale.US, "%.1fV", batteryVolts)
        cmd.startsWith("AT") -> "OK"
        !ignitionOn -> "UNABLE TO CONNECT"
        // PIDs 04 05 0B 0C 0D 11 and 20 (the next range, which holds 2F) are supported.
        cmd == "0100" -> "410018388001"
        cmd == "010C" -> "410C%04X".format(rpm * 4)
        cmd == "010D" -> "410D%02X".format(speedKmh)
        cmd == "0105" -> "4105%02X".format(coolantC + 40)
        cmd == "0104" -> "4104%02X".format(percentByte(loadPercent))
        cmd == "010B" -> "410B%02X".format(manifoldKpa)
        cmd == "012F" -> "412F%02X".format(percentByte(fuelPercent))
        cmd == "0111" -> "4111%02X".format(percentByte(throttlePercent))
        cmd == "03" -> "43%02X".format(storedCodes.size) + dtcBytes()
        cmd == "04" -> { storedCodes.clear(); "44" }
        else -> "NO DATA"
    }

    private fun percentByte(percent: Double) = (percent * 255 / 100).roundToInt()

    /**
     * Each code as two bytes (letter and first digit in the top nibble), after the count byte as a
     * CAN ECU sends them. The whole reply comes on one line; it is not split into CAN frames.
     */
    private fun dtcBytes(): String =
        storedCodes.joinToString("") { "%X".format("PCBU".indexOf(it[0]) * 4 + it[1].digitToInt()) + it.substring(2) }
}
