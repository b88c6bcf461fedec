/*
 * Opens an RFCOMM link to an OBD adapter on behalf of BluetoothObdManager, storing the socket and
 * its streams in the manager before running the ELM327 handshake. Only a successful handshake
 * marks the manager connected and starts polling. A failed handshake or any exception along the
 * way is reported through onError and followed by manager.disconnect.
 */
package com.lanlato.obdscanner.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope

internal class BluetoothObdManagerConnectToDeviceClosure(
    private val device: BluetoothDevice,
    private val manager: BluetoothObdManager,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Discovery is cancelled first because an ongoing scan slows down or disturbs an
            // RFCOMM connect.
            BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()

            val socket = try {
                device.createRfcommSocketToServiceRecord(BluetoothObdManager.SPP_UUID)
            } catch (e: Exception) {
                // Fall back to the hidden createRfcommSocket(int) on channel 1
                device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    .invoke(device, 1) as BluetoothSocket
            }

            // Stored before connecting so that disconnect in the catch can close it.
            manager.bluetoothSocket = socket
            // Blocks until the link is up and throws on failure, which lands in the outer catch.
            socket.connect()
            // The streams are stored before the handshake, since initializeElm327 talks through
            // them.
            manager.writer = socket.outputStream
            manager.reader = BufferedReader(InputStreamReader(socket.inputStream))

            manager.onStatusChanged("Handshaking with ELM327…")
            if (manager.initializeElm327()) {
                // Set before startPolling so that polling sees a connected manager.
                manager.isConnected = true
                manager.telemetry.status = "Connected: Toyota Fortuner (CAN)"
                manager.onStatusChanged("Connected: Toyota Fortuner")
                manager.startPolling()
            } else {
                manager.onError("Handshake failed. Ensure ignition is in ON position.")
                manager.disconnect()
            }
        } catch (e: Exception) {
            Log.e("BluetoothObdManager", "Connection failed: ${e.message}", e)
            manager.onError("Connection error: ${e.localizedMessage ?: "Unknown"}")
            manager.disconnect()
        }
    }
}
