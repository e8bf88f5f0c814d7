/*
 * Shows the child's pet on its pedestal, breathing and blinking, as the home screen, the login
 * preview and the focus screen use it. setPetState picks the art; triggerPatAnimation plays a short
 * squash-and-bounce and triggerCelebration a longer hop with sparkles. While attached, an idle
 * ticker redraws at about 30 fps; all art is drawn by PetArtCanvas from the pet spec, as in
 * BattleStageView.
 */
package com.lanrarex.child

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * 宠物舞台：底座 + 宠物呼吸眨眼，支持摸摸动画与升级庆祝
 */
class PetStageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    init {
        PetSpecStore.get(context)
    }

    private var species: SpeciesItem? = null
    private var stage: Int = 0
    private var asleep: Boolean = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Uptime of the last pat / celebration start, or 0 when none is playing. */
    private var patStartMs = 0L
    private var celebrateStartMs = 0L
    private val patDurationMs = 600L
    private val celebrateDurationMs = 1600L

    private var attached = false

    private val idleTicker = object : Runnable {
        override fun run() {
            if (attached) {
                invalidate()
                postDelayed(this, 33L)
            }
        }
    }

    /** Stores the pet appearance; the stage is clamped to 0..5. */
    fun setPetState(stage: Int, asleep: Boolean, species: SpeciesItem?) {
        this.stage = stage.coerceIn(0, 5)
        this.asleep = asleep
        this.species = species
        invalidate()
    }

    /** 摸摸：短促的挤压回弹 */
    fun triggerPatAnimation() {
        patStartMs = SystemClock.uptimeMillis()
        invalidate()
    }

    /** 升级庆祝：跳跃 + 星星 */
    fun triggerCelebration() {
        celebrateStartMs = SystemClock.uptimeMillis()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        removeCallbacks(idleTicker)
        postDelayed(idleTicker, 33L)
    }

    override fun onDetachedFromWindow() {
        attached = false
        super.onDetachedFromWindow()
        removeCallbacks(idleTicker)
    }

    /**
     * The pat and celebration progress are worked out from the uptime on each draw, so they move
     * only because the idle ticker keeps invalidating the view.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The size is held at 1 or more so that baseScale and the ratios below never divide by
        // zero before layout.
        val w = width.toFloat().coerceAtLeast(1f)
        val h = height.toFloat().coerceAtLeast(1f)
        val now = SystemClock.uptimeMillis()
        val cx = w * 0.5f
        val cy = h * 0.55f
        // The art is scaled to fit a 220 by 200 box. For example, a 440 by 300 view gives min(2.0,
        // 1.5) = 1.5.
        val baseScale = min(w / 220f, h / 200f)

        var offsetY = 0f
        var sx = 1f
        var sy = 1f
        val patMs = now - patStartMs
        // A start of 0 means the pat was never triggered. Without this check, the time since
        // uptime zero would be tested instead.
        if (patStartMs > 0L && patMs < patDurationMs) {
            val p = patMs.toFloat() / patDurationMs
            // This is one and a half sine cycles that shrink to zero by the end. At p = 1/6 (100
            // ms), osc = 1 × 5/6, so sx = 1.083 and sy = 0.917. The width grows as the height
            // shrinks.
            val osc = sin(p * Math.PI * 3.0).toFloat() * (1f - p)
            sx = 1f + 0.10f * osc
            sy = 1f - 0.10f * osc
        }
        val celMs = now - celebrateStartMs
        val celebrating = celebrateStartMs > 0L && celMs < celebrateDurationMs
        if (celebrating) {
            val p = celMs.toFloat() / celebrateDurationMs
            // The absolute value of sin(3πp) gives three hops that rise upward (negative y). They
            // are at most 12% of the height and shrink linearly. At p = 1/6 the offset is −0.10h.
            offsetY = -abs(sin(p * Math.PI * 3.0)).toFloat() * h * 0.12f * (1f - p)
        }

        // The view translates before it scales, so the squash happens around the pet's anchor
        // point and not around the view's corner.
        canvas.save()
        canvas.translate(cx, cy + offsetY)
        canvas.scale(sx, sy)
        PetArtCanvas.drawPetForStage(
            canvas,
            stage,
            0f,
            0f,
            baseScale,
            asleep,
            if (asleep) 0f else PetArtCanvas.computeBreathProgress(now),
            species,
            paint,
            PetArtCanvas.computeBlinkScaleY(now),
            PetArtCanvas.computeEggWobbleDeg(now)
        )
        canvas.restore()

        if (asleep) {
            // The paint is shared with PetArtCanvas, so it is reset before use. This keeps any
            // style left over from the pet drawing out of the text.
            paint.reset()
            paint.isAntiAlias = true
            paint.color = 0xFF8D8578.toInt()
            paint.textSize = 22f * baseScale
            paint.isFakeBoldText = true
            canvas.drawText("Zzz", cx + 50f * baseScale, cy - 70f * baseScale, paint)
        }

        if (celebrating) {
            val p = celMs.toFloat() / celebrateDurationMs
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.color = 0xFFF2C44D.toInt()
            // The sparkles fade from 255 to 0 in alpha as the celebration ends.
            paint.alpha = ((1f - p) * 255f).toInt().coerceIn(0, 255)
            // The ring grows from 18% to 48% of the view's shorter side.
            val radius = min(w, h) * (0.18f + 0.30f * p)
            for (i in 0 until 8) {
                // Eight sparkles sit 45° apart, and the ring turns by 1.5 radians over the
                // celebration. Their centre is 12% of the height above cy.
                val a = i * Math.PI / 4.0 + p * 1.5
                val px = cx + cos(a).toFloat() * radius
                val py = cy - h * 0.12f + sin(a).toFloat() * radius
                canvas.drawCircle(px, py, 5f * baseScale, paint)
            }
        }
    }
}
