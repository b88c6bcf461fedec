/*
 * Runs a started-only Android service that keeps itself in the foreground with an ongoing,
 * low-priority notification showing a caller-supplied status text. Callers go through the
 * companion helpers, which send ACTION_START or ACTION_STOP intents. onCreate registers the
 * notification channel before any onStartCommand. Each start intent rebuilds the notification and
 * calls startForeground again, and a stop intent removes it and ends the service.
 */
package com.lanlato.obdscanner.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.lanlato.obdscanner.ui.MainActivity

class ObdForegroundService : Service() {

    companion object {
        private const val TAG = "ObdFgService"
        const val CHANNEL_ID = "obd_telemetry_channel"
        const val NOTIFICATION_ID = 4001

        const val ACTION_START = "ACTION_START"
        const val ACTION_STOP = "ACTION_STOP"
        const val EXTRA_STATUS = "EXTRA_STATUS"

        /**
         * Each call re-posts the notification under the same NOTIFICATION_ID, so repeated calls
         * only change its text. Any Throwable is logged and swallowed, so callers get no failure
         * signal.
         */
        fun startService(context: Context, status: String) {
            try {
                val intent = Intent(context, ObdForegroundService::class.java).apply {
                    action = ACTION_START
                    putExtra(EXTRA_STATUS, status)
                }
                context.startForegroundService(intent)
            } catch (e: Throwable) {
                Log.w(TAG, "startService failed: ${e.message}")
            }
        }

        /**
         * Stop goes through startService so the running instance handles it in onStartCommand. If
         * no instance is running, this creates one that stops itself at once.
         */
        fun stopService(context: Context) {
            try {
                val intent = Intent(context, ObdForegroundService::class.java).apply {
                    action = ACTION_STOP
                }
                context.startService(intent)
            } catch (e: Throwable) {
                Log.w(TAG, "stopService failed: ${e.message}")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // A channel failure is only logged, so onStartCommand still runs afterward.
        try {
            createNotificationChannel()
        } catch (e: Throwable) {
            Log.w(TAG, "createNotificationChannel failed: ${e.message}")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // A null intent falls through to the start path with the default status.
            val action = intent?.action
            if (action == ACTION_STOP) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }

            val status = intent?.getStringExtra(EXTRA_STATUS) ?: "Telematics Active"
            val notification = buildNotification(status)

            // On Android 10+ start foreground with the CONNECTED_DEVICE service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(
                    this,
                    NOTIFICATION_ID,
                    notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                )
            } else {
                // Below Android 10 there is no service-type argument, so the plain two-argument
                // overload is used.
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "onStartCommand exception: ${e.message}", e)
            // Any failure while going foreground stops the service instead of leaving it running
            // in the background.
            stopSelf()
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed; a new start call is needed.
        return START_NOT_STICKY
    }

    private fun buildNotification(statusText: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        // Tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Fortuner OBD Scanner")
            .setContentText(statusText)
            .setSmallIcon(android.R.drawable.ic_menu_compass) // Built-in fallback compass icon
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createNotificationChannel() {
        val serviceChannel = NotificationChannel(
            CHANNEL_ID,
            "OBD Telematics Sync Service",
            NotificationManager.IMPORTANCE_LOW
        )
        serviceChannel.description = "Keeps vehicle OBD telemetry streaming to cloud in background"
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists keeps the user's settings for it.
        manager.createNotificationChannel(serviceChannel)
    }

    /**
     * Returning null means clients cannot bind; the service is only started and stopped through
     * intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
