/*
 * Serves as the base for the Robolectric tests: launch builds MainActivity through its full
 * start-up, and the view helpers read and tap views by id. Each tap is followed by idle, so the
 * main looper's queued work runs before the test reads anything. waitUntil covers results that a
 * background thread posts later.
 */
package com.lanlato.obdscanner

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.lanlato.obdscanner.ui.MainActivity
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Starts MainActivity as Android does and drives it through its views. */
abstract class DashboardHarness {
    private var controller: ActivityController<MainActivity>? = null
    /**
     * This throws if read before launch.
     */
    val activity: MainActivity get() = controller!!.get()

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /**
     * Also called mid-test to end one activity before launching the next; the null checks cover
     * tests that never launch.
     */
    @After
    fun finishActivity() {
        controller?.pause()?.stop()?.destroy()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper while background work goes on, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 8000, done: () -> Boolean) {
        // The condition is checked after each idle, with a 20 ms sleep between rounds; past the
        // deadline (8000 ms by default) the test fails with an AssertionError.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("condition not reached in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    fun text(id: Int): String = view<TextView>(id).text.toString()

    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /**
     * Returns null when the dot has no tint list.
     */
    fun dotColor(): Int? = view<View>(R.id.dotStatus).backgroundTintList?.defaultColor

    fun color(id: Int): Int = ContextCompat.getColor(activity, id)

    /**
     * Fails with a cast error if the latest dialog is not an AlertDialog.
     */
    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun confirmDialog() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }
}
