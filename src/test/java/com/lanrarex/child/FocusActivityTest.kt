/*
 * Drives FocusActivity under Robolectric through its whole timer lifecycle without real waiting.
 * `launch` builds an intent with typed extras and brings the activity up to resumed, and `click`
 * and `idle` advance the main looper so posted ticks and click handlers run before each assertion.
 * Each test reads the timer text, the action button label and the bubble text, then checks the
 * result handed back: RESULT_OK with task id, minutes and seconds, or RESULT_CANCELED.
 */
package com.lanrarex.child

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FocusActivityTest {

    /**
     * Extras are typed by value. The `when` takes the first matching branch, so String and Int
     * reach their own `putExtra` overloads even though both are also Serializable. Any other
     * Serializable, such as a SpeciesItem, goes through the Serializable overload, and a value of
     * any other type is dropped silently.
     */
    private fun launch(vararg extras: Pair<String, Any>): FocusActivity {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), FocusActivity::class.java)
        for ((k, v) in extras) when (v) {
            is String -> intent.putExtra(k, v)
            is Int -> intent.putExtra(k, v)
            is java.io.Serializable -> intent.putExtra(k, v)
        }
        // `setup()` runs create, start, resume and visible, so the views exist and can be queried
        // right away.
        return Robolectric.buildActivity(FocusActivity::class.java, intent).setup().get()
    }

    private fun FocusActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Idling after the click lets handlers posted by the click settle before the caller asserts.
     */
    private fun FocusActivity.click(id: Int) { findViewById<Button>(id)!!.performClick(); ShadowLooper.idleMainLooper() }
    /**
     * Advances the looper clock by that many seconds and runs every delayed callback due in that
     * window; this is how the timer ticks here.
     */
    private fun idle(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    @Test
    fun countdownStartsPausesFinishesAndReturnsTheTask() {
        // Passed as the Serializable "species_item" extra.
        val sp = SpeciesItem("b2", "小火龙", "#e4572e", "round", "crown", "dragon", "smile", "sand", "")
        val a = launch("task_id" to "t2", "task_title" to "阅读", "duration_sec" to 5, "pet_stage" to 3,
            "species_item" to sp)
        assertEquals("00:05", a.text(R.id.tvFocusTimer))
        a.click(R.id.btnFocusAction)
        assertEquals("⏸ 暂停专注", a.text(R.id.btnFocusAction))
        // Two seconds of a five-second countdown leave 5 - 2 = 3, hence 00:03.
        idle(2)
        assertEquals("00:03", a.text(R.id.tvFocusTimer))
        a.click(R.id.btnFocusAction)
        assertEquals("▶ 继续专注", a.text(R.id.btnFocusAction))
        // While paused, ten seconds go by with no tick, so the display stays at 00:03.
        idle(10)
        assertEquals("00:03", a.text(R.id.tvFocusTimer))
        a.click(R.id.btnFocusAction)
        // Four seconds is more than the three remaining, so the countdown reaches 00:00 and stops
        // there.
        idle(4)
        assertEquals("00:00", a.text(R.id.tvFocusTimer))
        assertTrue(a.text(R.id.tvFocusBubble).startsWith("🎉 太棒了！"))
        assertEquals("✅ 完成并返回打卡", a.text(R.id.btnFocusAction))
        a.click(R.id.btnFocusAction)
        assertTrue(a.isFinishing)
        val result = shadowOf(a).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("t2", result.getStringExtra("task_id"))
        // A five-second session is reported as 1 minute, not 0.
        assertEquals(1, result.getIntExtra("duration_min", 0))
        // The exact length in seconds, beside the minute figure.
        assertEquals(5, result.getIntExtra("actual_duration", 0))
    }

    @Test
    fun countUpRunsUntilTheButtonEndsIt() {
        val a = launch("task_id" to "t3", "timer_mode" to "countup")
        a.click(R.id.btnFocusAction)
        assertEquals("✅ 完成专注并打卡", a.text(R.id.btnFocusAction))
        // 125,100 ms is 2 min 5.1 s; the extra 100 ms makes sure the 125th tick has fired, giving
        // 02:05.
        ShadowLooper.idleMainLooper(125_100, TimeUnit.MILLISECONDS)
        assertEquals("02:05", a.text(R.id.tvFocusTimer))
        a.click(R.id.btnFocusAction)
        // The first click ends the session, and 125 s is shown as about 2 minutes; the second
        // click returns.
        assertTrue(a.text(R.id.tvFocusBubble).contains("约 2 分钟"))
        a.click(R.id.btnFocusAction)
        assertEquals(125, shadowOf(a).resultIntent.getIntExtra("actual_duration", 0))
    }

    @Test
    fun leavingEarlyAsksFirstAndThenCancels() {
        val a = launch()
        a.click(R.id.btnDur25)
        assertEquals("25:00", a.text(R.id.tvFocusTimer))
        a.click(R.id.btnFocusAction)
        idle(5)
        a.click(R.id.btnFocusExit)
        assertFalse(a.isFinishing)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("现在退出不会记录本次专注"))
        // Staying keeps the timer going.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button means stay: 25:00 minus 5 s, then 1 s more after the dialog, gives
        // 24:54.
        idle(1)
        assertEquals("24:54", a.text(R.id.tvFocusTimer))
        a.click(R.id.btnFocusExit)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The negative button means leave; idling lets the dismiss handling finish the activity.
        ShadowLooper.idleMainLooper()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }

    @Test
    fun leavingBeforeStartingOrAfterFinishingAsksNothing() {
        // A session that was never started has nothing to lose, so exit finishes at once.
        val fresh = launch()
        fresh.click(R.id.btnFocusExit)
        assertTrue(fresh.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fresh).resultCode)

        // A paused session with progress still asks.
        val paused = launch("duration_sec" to 60)
        paused.click(R.id.btnFocusAction)
        idle(3)
        paused.click(R.id.btnFocusAction)
        // Clearing the recorded dialogs means `getLatestDialog` can only see one raised by the
        // next click.
        ShadowDialog.reset()
        paused.click(R.id.btnFocusExit)
        assertNotNull(ShadowDialog.getLatestDialog())
        assertFalse(paused.isFinishing)

        // Once done, leaving returns the free session as a success with an empty task id.
        val done = launch("duration_sec" to 2)
        done.click(R.id.btnFocusAction)
        idle(3)
        ShadowDialog.reset()
        done.click(R.id.btnFocusExit)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(Activity.RESULT_OK, shadowOf(done).resultCode)
        assertEquals("", shadowOf(done).resultIntent.getStringExtra("task_id"))
    }
}
