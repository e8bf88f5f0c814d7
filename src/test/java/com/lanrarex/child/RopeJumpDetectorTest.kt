package com.lanrarex.child

import com.lanrarex.child.RopeJumpDetector.Point2D
import com.lanrarex.child.RopeJumpDetector.PosePoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RopeJumpDetectorTest {

    private val detector = RopeJumpDetector()
    private var now = 0L

    /** A person 300 px tall in a 360×480 image, head at `top`: shoulder to ankle is 240 px. */
    private fun person(top: Float, height: Float = 300f, cx: Float = 180f, feetSeen: Float = 0.95f) = PosePoints(
        nose = Point2D(cx, top + height * 0.06f, 0.95f),
        leftSh = Point2D(cx + 30, top + height * 0.2f, 0.95f),
        rightSh = Point2D(cx - 30, top + height * 0.2f, 0.95f),
        leftHip = Point2D(cx + 20, top + height * 0.5f, 0.95f),
        rightHip = Point2D(cx - 20, top + height * 0.5f, 0.95f),
        leftAnk = Point2D(cx + 15, top + height, feetSeen),
        rightAnk = Point2D(cx - 15, top + height, feetSeen),
    )

    private fun frame(pp: PosePoints, afterMs: Long = 150, counting: Boolean = true): RopeJumpDetector.FrameResult {
        now += afterMs
        return detector.onPoseFrame(pp, 360, 480, now, counting)
    }

    /** Up to 30 px above standing and back down; gives the count after it. */
    private fun jump(afterMs: Long = 150): Int {
        frame(person(100f), afterMs)
        frame(person(130f), afterMs)
        return detector.count
    }

    @Test
    fun aJumpIsARisePastFourPercentOfTheBodyAndALandingWhileCounting() {
        frame(person(130f))
        // 30 px of 240 is a jump, counted on landing only.
        assertFalse(frame(person(100f)).incremented)
        val landing = frame(person(130f))
        assertEquals(listOf(true, 1), listOf(landing.incremented, landing.count))
        // 5 px (2 %) is a wobble.
        frame(person(125f)); frame(person(130f))
        assertEquals(1, detector.count)
        // Not counting (framing, countdown): the jump is followed but not counted.
        frame(person(100f), counting = false)
        assertFalse(frame(person(130f), counting = false).incremented)
        assertEquals(1, detector.count)

        detector.resetCount()
        assertEquals(0, detector.count)
        assertEquals(1, jump())
    }

    @Test
    fun landingsTooCloseOrFlightsTooLongAreNotJumps() {
        frame(person(130f))
        assertEquals(1, jump())
        // A second landing 100 ms after the first is the same jump.
        frame(person(100f), afterMs = 50); frame(person(130f), afterMs = 50)
        assertEquals(1, detector.count)
        // Up for over a second is a move (stepping closer, tiptoes), so coming down is no jump.
        frame(person(100f)); frame(person(100f), afterMs = 1_100)
        assertFalse(frame(person(130f)).incremented)
        assertEquals(2, jump())
        // A frame without the feet mid-air cancels the jump: the landing after it is not counted.
        frame(person(100f))
        assertFalse(frame(person(100f, feetSeen = 0.3f)).framedOk)
        assertFalse(frame(person(130f)).incremented)
        assertEquals(2, detector.count)
    }

    @Test
    fun framingNeedsTheWholeBodyAtAGoodSizeNearTheMiddle() {
        val none = PosePoints(null, null, null, null, null, null, null)
        assertEquals(RopeJumpDetector.HINT_NO_PERSON, frame(none).hint)
        assertEquals(RopeJumpDetector.HINT_SHOW_HEAD, frame(person(130f).copy(nose = null)).hint)
        assertEquals(RopeJumpDetector.HINT_SHOW_FEET, frame(person(130f, feetSeen = 0.3f)).hint)
        assertEquals(RopeJumpDetector.HINT_SHOW_BODY, frame(person(130f).copy(leftHip = null)).hint)
        // Nose to ankle: about 150 px of 480 is too far, about 445 too close.
        assertEquals(RopeJumpDetector.HINT_TOO_FAR, frame(person(200f, height = 160f)).hint)
        assertEquals(RopeJumpDetector.HINT_TOO_CLOSE, frame(person(0f, height = 475f)).hint)
        assertEquals(RopeJumpDetector.HINT_CENTER, frame(person(130f, cx = 60f)).hint)
        assertEquals(RopeJumpDetector.HINT_CENTER, frame(person(130f, cx = 300f)).hint)
        val ok = frame(person(130f))
        assertEquals(listOf(true, RopeJumpDetector.HINT_READY), listOf(ok.framedOk, ok.hint))
        assertFalse(frame(none).framedOk)
    }

    @Test
    fun speedIsJumpsPerMinuteOverTheLastTenSeconds() {
        frame(person(130f))
        jump(afterMs = 250)
        assertEquals(0, frame(person(130f), afterMs = 0).speedPerMin)
        repeat(4) { jump(afterMs = 250) }
        // A landing every 500 ms.
        assertEquals(120, frame(person(130f), afterMs = 0).speedPerMin)
        // Ten seconds on, the old landings are forgotten.
        assertEquals(0, frame(person(130f), afterMs = 11_000).speedPerMin)
    }
}
