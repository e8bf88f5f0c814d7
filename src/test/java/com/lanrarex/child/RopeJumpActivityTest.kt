/*
 * Drives RopeJumpActivity end to end under Robolectric by feeding it synthetic camera frames and
 * advancing the main looper's clock. launch() passes the task as JSON in an intent extra. show()
 * pushes one frame, waits for its analysis and lets 150 ms pass, and idle() moves time forward for
 * the countdown and the session timer. Ten standing frames come first, then the countdown, then
 * jumps made from an airborne frame followed by a standing one. When the timer ends, result()
 * reads the JSON the activity finishes with.
 */
package com.lanrarex.child

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.camera.core.StandInCamera
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RopeJumpActivityTest {

    /**
     * The figure's head is at 130 px when standing and at 80 px in the air, a 50 px rise for the
     * whole figure.
     */
    private val standing = figure(top = 130)
    private val inTheAir = figure(top = 80)

    @Test
    fun jumpsAfterTheCountdownReachTheTargetAndTheSettlementReturnsTheResult() {
        // With target 3 and best 2, three jumps both complete the task and set a new record.
        val activity = launch(durationSec = 10, targetCount = 3, bestCount = 2)
        // Ten frames at 150 ms each give the figure about 1.5 s in frame before the countdown
        // check.
        repeat(10) { activity.show(standing) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvBigCountdown)!!.visibility)
        // Jumps during the countdown do not count.
        activity.show(inTheAir); activity.show(standing)
        // Moves 3.3 s past the countdown; from here the speed field shows the count label and
        // jumps are counted.
        idle(3_300)
        assertEquals("已跳个数", text(activity, R.id.tvSpeed))
        // Each jump takes two frames 150 ms apart, so landings fall 300 ms apart.
        repeat(3) { activity.show(inTheAir); activity.show(standing) }
        assertEquals("3", text(activity, R.id.tvCount))
        // Jumps 300 ms apart would be 200 a minute; running the count's bounce animation moves the
        // test clock on as well, so the screen shows somewhat less.
        assertTrue(text(activity, R.id.tvSpeed), Regex("约 1\\d\\d 个/分").matches(text(activity, R.id.tvSpeed)))
        // Once the count reaches the target of 3, the status line starts with the party emoji.
        assertTrue(text(activity, R.id.tvStatus).startsWith("🎉"))

        // Ten more seconds runs out the 10-second session, and the settlement overlay opens.
        idle(10_000)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settlementOverlay)!!.visibility)
        assertEquals("3 个", text(activity, R.id.tvSettleCount))
        // The record tag shows because 3 beats the bestCount of 2 passed in at launch.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvSettleRecordTag)!!.visibility)
        activity.findViewById<View>(R.id.btnConfirmSettlement)!!.performClick()

        val result = result(activity, Activity.RESULT_OK)
        // bestCount in the result is 3, the new record and not the old 2.
        assertEquals(listOf(3, true, true, 3), listOf(result.getInt("actualCount"), result.getBoolean("completed"),
            result.getBoolean("isNewRecord"), result.getInt("bestCount")))
        val photo = BitmapFactory.decodeFile(result.getString("photoPath"))
        // photoPath must name a non-empty file that decodes as an image.
        assertTrue(File(result.getString("photoPath")).length() > 0 && photo.width > 0)
    }

    @Test
    fun aMissedTargetAndLeavingReturnTheirResults() {
        // One jump against a target of 5 ends with RESULT_OK, completed false and cancelled false.
        val missed = launch(durationSec = 10, targetCount = 5, bestCount = 0)
        repeat(10) { missed.show(standing) }
        idle(3_300)
        missed.show(inTheAir); missed.show(standing)
        idle(10_000)
        val result = result(missed, Activity.RESULT_OK)
        assertEquals(listOf(1, false, false), listOf(result.getInt("actualCount"), result.getBoolean("completed"),
            result.getBoolean("cancelled")))

        val left = launch(durationSec = 10, targetCount = 5, bestCount = 0)
        // Pressing exit before any jump finishes with RESULT_CANCELED and cancelled true.
        left.findViewById<View>(R.id.btnExit)!!.performClick()
        assertTrue(result(left, Activity.RESULT_CANCELED).getBoolean("cancelled"))
    }

    private fun launch(durationSec: Int, targetCount: Int, bestCount: Int): RopeJumpActivity {
        // Grants the camera permission before launch, so the activity goes straight to the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val task = JSONObject().put("taskId", "rope-1").put("label", "跳绳").put("durationSec", durationSec)
            .put("targetCount", targetCount).put("bestCount", bestCount)
        val intent = Intent(RuntimeEnvironment.getApplication(), RopeJumpActivity::class.java)
            .putExtra(RopeJumpActivity.EXTRA_TASK_JSON, task.toString())
        // setup() takes the activity through create, start and resume, and idling the looper then
        // runs the work it posted.
        val activity = Robolectric.buildActivity(RopeJumpActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** A 360×480 upright camera frame: a dark figure 300 px tall, its head at `top`, on a light wall. */
    private fun figure(top: Int): Bitmap {
        val w = 360
        val h = 480
        val px = IntArray(w * h) { Color.rgb(220, 232, 240) }
        fun fill(l: Int, t: Int, r: Int, b: Int) {
            for (y in t until b) for (x in l until r) px[y * w + x] = Color.rgb(30, 58, 95)
        }
        fill(160, top, 200, top + 40) // head
        fill(140, top + 45, 220, top + 170) // body
        fill(148, top + 170, 176, top + 300) // legs
        fill(184, top + 170, 212, top + 300)
        // With the head at 80 the legs end at 380 px, and at 130 they end at 430 px; both fit the
        // 480 px frame.
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Puts one frame into the camera, waits until the app has handled it, then lets 150 ms pass. */
    private fun RopeJumpActivity.show(frame: Bitmap) {
        assertEquals(2, StandInCamera.feed(frame, 0))
        // Reads the private cameraExecutor and waits on an empty task queued behind the frame. On
        // a single-thread executor that means the frame's analysis has run before the main looper
        // is idled.
        val analysis = RopeJumpActivity::class.java.getDeclaredField("cameraExecutor")
        (analysis.apply { isAccessible = true }.get(this) as ExecutorService).submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        // The 150 ms gap gives the detector time between frames, as a real camera would.
        idle(150)
    }

    /**
     * idleFor advances the paused main looper's clock and runs every task that falls due within
     * it.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun text(activity: Activity, id: Int) = activity.findViewById<android.widget.TextView>(id)!!.text.toString()

    private fun result(activity: Activity, code: Int): JSONObject {
        assertTrue(activity.isFinishing)
        assertEquals(code, shadowOf(activity).resultCode)
        // The !! fails the test if the activity finished without the result JSON extra.
        return JSONObject(shadowOf(activity).resultIntent.getStringExtra(RopeJumpActivity.EXTRA_RESULT_JSON)!!)
    }
}
