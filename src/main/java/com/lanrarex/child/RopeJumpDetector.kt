/*
 * Counts rope jumps from pose landmarks, one frame at a time. Each frame first passes a framing
 * check: the nose, both shoulders, both hips and both ankles must be in frame, the body must fill a
 * sensible share of the image height and stand near the middle; a failed check gives a hint to
 * show. On a framed frame the hip centre is compared with the standing (ground) level: rising more
 * than UP_RATIO of the shoulder-to-ankle length starts a jump, and coming back within DOWN_RATIO
 * lands it. A landing counts only when counting is on, the flight was short and the last counted
 * landing is at least MIN_JUMP_INTERVAL_MS old. The speed is worked out from the landings of the
 * last SPEED_WINDOW_MS.
 */
package com.lanrarex.child

import kotlin.math.abs
import kotlin.math.roundToInt

class RopeJumpDetector {

    /** One landmark in upright image pixels, with ML Kit's in-frame likelihood (0..1). */
    data class Point2D(val x: Float, val y: Float, val likelihood: Float)

    /** The landmarks the detector reads; any may be null when the pose lacks it. */
    data class PosePoints(
        val nose: Point2D?,
        val leftSh: Point2D?,
        val rightSh: Point2D?,
        val leftHip: Point2D?,
        val rightHip: Point2D?,
        val leftAnk: Point2D?,
        val rightAnk: Point2D?,
    )

    /**
     * What one frame gives: whether it added a jump, whether the person is framed, the hint to
     * show, the speed in jumps per minute (0 until two jumps are known) and the count so far.
     */
    data class FrameResult(
        val incremented: Boolean,
        val framedOk: Boolean,
        val hint: String,
        val speedPerMin: Int,
        val count: Int,
    )

    companion object {
        /** Landmarks below this likelihood count as not in frame. */
        const val MIN_LIKELIHOOD = 0.5f
        /** Nose-to-ankle span as a share of the image height: smaller is too far, larger too close. */
        const val MIN_BODY_SHARE = 0.35f
        const val MAX_BODY_SHARE = 0.90f
        /** The hip centre must lie within this share of the width from either edge. */
        const val SIDE_MARGIN_SHARE = 0.20f
        /** Rise of the hip centre, as a share of the shoulder-to-ankle length, that starts a jump. */
        const val UP_RATIO = 0.04f
        /** Rise below which a jump has landed. */
        const val DOWN_RATIO = 0.015f
        /** Two landings closer than this are one jump (about 300 a minute at most). */
        const val MIN_JUMP_INTERVAL_MS = 200L
        /** A longer "flight" is a move (stepping closer, standing on tiptoe), not a jump. */
        const val MAX_FLIGHT_MS = 1000L
        const val SPEED_WINDOW_MS = 10_000L

        const val HINT_NO_PERSON = "没有看到小朋友，请站到镜头前"
        const val HINT_SHOW_HEAD = "请让头和肩膀都进入画面"
        const val HINT_SHOW_FEET = "请后退一点，让双脚进入画面"
        const val HINT_SHOW_BODY = "请让全身都进入画面"
        const val HINT_TOO_FAR = "请靠近一点"
        const val HINT_TOO_CLOSE = "请后退一点"
        const val HINT_CENTER = "请站到画面中间"
        const val HINT_READY = "取景完成，保持站好"
    }

    /** Jumps counted since the last resetCount. */
    var count = 0
        private set

    /** Hip-centre y when standing; NaN until the first framed frame. */
    private var groundY = Float.NaN
    private var airborne = false
    private var takeOffMs = 0L
    private var lastJumpMs = Long.MIN_VALUE / 2
    private val recentJumps = ArrayDeque<Long>()

    fun resetCount() {
        count = 0
        airborne = false
        lastJumpMs = Long.MIN_VALUE / 2
        recentJumps.clear()
    }

    fun onPoseFrame(pp: PosePoints, imgW: Int, imgH: Int, nowMs: Long, counting: Boolean): FrameResult {
        val hint = framingHint(pp, imgW.coerceAtLeast(1), imgH.coerceAtLeast(1))
        if (hint != HINT_READY) {
            // A lost or badly framed person ends any flight uncounted.
            airborne = false
            return FrameResult(false, false, hint, speedPerMin(nowMs), count)
        }
        val shoulderY = (pp.leftSh!!.y + pp.rightSh!!.y) / 2f
        val hipY = (pp.leftHip!!.y + pp.rightHip!!.y) / 2f
        val ankleY = (pp.leftAnk!!.y + pp.rightAnk!!.y) / 2f
        val body = (ankleY - shoulderY).coerceAtLeast(1f)
        if (groundY.isNaN()) groundY = hipY
        val rise = groundY - hipY

        var incremented = false
        if (!airborne) {
            if (rise > UP_RATIO * body) {
                airborne = true
                takeOffMs = nowMs
            } else if (hipY > groundY) {
                // The ground follows a lower stance at once and a higher one slowly, so a slow
                // take-off is not absorbed into it.
                groundY = hipY
            } else {
                groundY += (hipY - groundY) * 0.05f
            }
        } else if (rise < DOWN_RATIO * body) {
            airborne = false
            groundY = maxOf(groundY, hipY)
            if (counting && nowMs - takeOffMs <= MAX_FLIGHT_MS && nowMs - lastJumpMs >= MIN_JUMP_INTERVAL_MS) {
                count++
                lastJumpMs = nowMs
                recentJumps.addLast(nowMs)
                incremented = true
            }
        } else if (nowMs - takeOffMs > MAX_FLIGHT_MS) {
            // Still "up" after a second: the person moved, so this is the new standing level.
            airborne = false
            groundY = hipY
        }
        return FrameResult(incremented, true, hint, speedPerMin(nowMs), count)
    }

    /** HINT_READY when the person is framed, else what to do about it. */
    private fun framingHint(pp: PosePoints, imgW: Int, imgH: Int): String {
        fun seen(p: Point2D?) = p != null && p.likelihood >= MIN_LIKELIHOOD
        val all = listOf(pp.nose, pp.leftSh, pp.rightSh, pp.leftHip, pp.rightHip, pp.leftAnk, pp.rightAnk)
        if (all.none { seen(it) }) return HINT_NO_PERSON
        if (!seen(pp.nose) || !seen(pp.leftSh) || !seen(pp.rightSh)) return HINT_SHOW_HEAD
        if (!seen(pp.leftAnk) || !seen(pp.rightAnk)) return HINT_SHOW_FEET
        if (!seen(pp.leftHip) || !seen(pp.rightHip)) return HINT_SHOW_BODY
        val span = abs((pp.leftAnk!!.y + pp.rightAnk!!.y) / 2f - pp.nose!!.y) / imgH
        if (span < MIN_BODY_SHARE) return HINT_TOO_FAR
        if (span > MAX_BODY_SHARE) return HINT_TOO_CLOSE
        val hipX = (pp.leftHip!!.x + pp.rightHip!!.x) / 2f / imgW
        if (hipX < SIDE_MARGIN_SHARE || hipX > 1f - SIDE_MARGIN_SHARE) return HINT_CENTER
        return HINT_READY
    }

    /** Jumps per minute over the landings of the last SPEED_WINDOW_MS; 0 with fewer than two. */
    private fun speedPerMin(nowMs: Long): Int {
        while (recentJumps.isNotEmpty() && nowMs - recentJumps.first() > SPEED_WINDOW_MS) recentJumps.removeFirst()
        if (recentJumps.size < 2) return 0
        val spanMs = recentJumps.last() - recentJumps.first()
        if (spanMs <= 0) return 0
        return ((recentJumps.size - 1) * 60_000f / spanMs).roundToInt()
    }
}
