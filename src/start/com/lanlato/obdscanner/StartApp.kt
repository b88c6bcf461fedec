package com.lanlato.obdscanner

import android.Manifest
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.lanlato.obdscanner.bluetooth.BluetoothObdManager
import com.lanlato.obdscanner.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import standins.Elm327StandIn

/**
 * The start: Robolectric is the app's host here. Launches MainActivity as Android would, lets its
 * main looper run, taps the views named in -Dtap (ids, comma separated) and saves the screen.
 * In -Dtap a number N picks item N of the open dialog's list and `ok` presses its positive button.
 * With -Delm327=NAME, Bluetooth is on, the permissions are granted and an adapter of that name is
 * paired, played by the ELM327 stand-in (stored codes from -Delm327.codes). After each step the
 * services that the app asked for are started as Android would, printing their notification.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h780dp-xhdpi")
class StartApp {
    private val app get() = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    @Test
    fun start() {
        System.getProperty("elm327")?.let { pairStandIn(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(3)
        for (name in System.getProperty("tap", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
            when {
                name == "ok" -> dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                name.all { it.isDigit() } -> dialog!!.listView.performItemClick(null, name.toInt(), 0)
                else -> activity.findViewById<android.view.View>(activity.resources.getIdentifier(name, "id", activity.packageName))!!.performClick()
            }
            run(3)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: $file")
    }

    private fun pairStandIn(name: String) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
        val device = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B")
        shadowOf(device).setName(name)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        val car = Elm327StandIn(device.createRfcommSocketToServiceRecord(BluetoothObdManager.SPP_UUID))
        car.storedCodes += System.getProperty("elm327.codes", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun run(seconds: Int) {
        repeat(seconds * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        startServices()
    }

    /** Android's part: creates each asked-for service once and hands it every intent sent to it. */
    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component!!.className
            val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java)).create() }
            controller.get().onStartCommand(intent, 0, ++startId)
            val service = shadowOf(controller.get())
            if (service.isStoppedBySelf) {
                controller.destroy()
                services.remove(name)
                println("Service stopped: $name")
            } else {
                println("Notification: " + service.lastForegroundNotification?.let { shadowOf(it).contentText })
            }
        }
    }
}
