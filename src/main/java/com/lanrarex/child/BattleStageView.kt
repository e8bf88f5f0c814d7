/*
 * Draws a turn-based battle scene: a pet on the left, a slime monster on the right on two backdrop
 * platforms, and the effects that pass between them. Callers set HP and the pet with the setters,
 * then start one of two fixed-length animations with triggerAttack or triggerEnemyAttack, each of
 * which gets an onHit callback at 500 ms and a completion callback at the end. While idle, a
 * roughly 30 fps ticker redraws for breathing and floating effects. While busy, a per-frame
 * runnable redraws, and onDraw turns the elapsed milliseconds since animStartMs into a pose,
 * projectile, burst, particles and floating text for each time window. All draw helpers share one
 * Paint, so each one resets it before use.
 */
package com.lanrarex.child

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * 战斗舞台：远景平台 + 史莱姆怪兽 + 宠物轻微呼吸 + 攻击粒子闪电 + 怪兽受击与 HP
 */
class BattleStageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Calls PetSpecStore.get once at construction and ignores the return value; nothing else in
     * this class reads from PetSpecStore.
     */
    init {
        PetSpecStore.get(context)
    }

    /**
     * Pet appearance inputs, set only through setPet and passed unchanged to PetArtCanvas on every
     * frame.
     */
    private var species: SpeciesItem? = null
    private var stage: Int = 0
    private var asleep: Boolean = false

    /**
     * Shared scratch Paint: every helper calls reset() first, so a helper cannot rely on style,
     * stroke or shader left behind by an earlier call.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Kept separate from paint so that drawSlimeMonster can build up fill, stroke and shader state
     * across many steps, while the dizzy stars at its end reuse paint.
     */
    private val monsterPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * HP pairs are only used for visuals (KO pose, low-HP palette, bandage, dizzy stars, trapped
     * bubble). The setters keep max ≥ 1 and 0 ≤ current ≤ max.
     */
    private var petHp: Int = 3
    private var petMaxHp: Int = 3
    private var monsterHp: Int = 3
    private var monsterMaxHp: Int = 3

    /**
     * True from a trigger call until the animation ends or the view detaches. Both triggers ignore
     * calls while it is set, and the idle ticker stops itself whenever it is set.
     */
    private var busy = false
    /**
     * Selects which timeline onDraw and the animator follow. It goes back to MODE_NONE when the
     * animation completes.
     */
    private var animMode = MODE_NONE
    /**
     * Uptime in ms when the current animation started. All timeline windows below are offsets from
     * this value.
     */
    private var animStartMs = 0L
    /**
     * Stored per animation and invoked at most once each by the animator. onWinCallback holds
     * onWin for pet attacks and onDone for enemy attacks.
     */
    private var onHitCallback: (() -> Unit)? = null
    private var onWinCallback: (() -> Unit)? = null

    /**
     * Total timeline lengths. The pet sequence runs wind-up, lunge, impact and floating text up to
     * 1480 ms; the enemy sequence ends with its text at 1360 ms.
     */
    private val petBattleDurationMs = 1480L
    private val enemyBattleDurationMs = 1360L
    /**
     * Offset at which onHitCallback fires. It matches the 500 ms start of the screen shake and of
     * the main particle bursts, so callers can update HP in step with the impact.
     */
    private val hitTriggerMs = 500L

    /**
     * Tracks window attachment so that neither runnable reposts itself on a view that is no longer
     * attached.
     */
    private var attached = false
    /**
     * Per-animation flags. triggerAttack sets finishingBlow and lightningCrit and clears
     * enemyKnockout, and triggerEnemyAttack clears both and sets enemyKnockout. They pick the
     * text, the shake strength, the lightning arcs and the monster KO pose.
     */
    private var finishingBlow = false
    private var lightningCrit = false
    private var hitFired = false
    private var enemyKnockout = false
    /**
     * Caption shown above the pet during an enemy attack; it is replaced by each
     * triggerEnemyAttack call.
     */
    private var enemyAttackLabel: String = "懒洋洋泡泡!"

    /**
     * Fixed time origin for all idle motion. idleSeconds grows from construction onward and never
     * resets, so breathing phases continue across animations.
     */
    private val idleBaseMs = SystemClock.uptimeMillis()

    /**
     * One precomputed particle. bornMs is the offset from animation start, lifeMs its lifetime,
     * origin is a fraction of view width and height, vx and vy are pixels per second, gravity is
     * pixels per second squared, and kind chooses dot (0), petal (1) or star (2).
     */
    data class BurstParticle(
        val bornMs: Float,
        val lifeMs: Float,
        val originRelX: Float,
        val originRelY: Float,
        val vx: Float,
        val vy: Float,
        val gravity: Float,
        val size: Float,
        val color: Int,
        val kind: Int,
    )

    /**
     * Replaced wholesale by each trigger, so particles from an earlier animation are dropped.
     * drawParticles hides each entry outside its own time window.
     */
    private var particles: List<BurstParticle> = emptyList()

    /**
     * Idle redraw loop at 33 ms (about 30 fps). It reschedules only while attached and not busy,
     * so starting an animation or detaching ends the loop after its next run.
     */
    private val idleTicker = object : Runnable {
        override fun run() {
            if (attached && !busy) {
                invalidate()
                postDelayed(this, 33L)
            }
        }
    }

    /**
     * Per-frame driver for a running animation, rescheduled with postOnAnimation until the elapsed
     * time passes the current mode's total length.
     */
    private val animator = object : Runnable {
        override fun run() {
            // onDetachedFromWindow clears busy, so a run left in the queue returns here without
            // firing any callback.
            if (!busy) return
            val now = SystemClock.uptimeMillis()
            val dt = (now - animStartMs).toFloat()
            val totalMs = if (animMode == MODE_ENEMY_ATTACK) enemyBattleDurationMs else petBattleDurationMs

            // hitFired makes onHit fire exactly once, on the first frame at or after 500 ms, even
            // if frames are late or uneven.
            if (dt >= hitTriggerMs && !hitFired) {
                hitFired = true
                onHitCallback?.invoke()
            }
            // busy and animMode are cleared before the completion callback runs, so the callback
            // can start the next animation at once. The idle ticker posted after it then finds
            // busy set and stops on its first run.
            if (dt >= totalMs) {
                busy = false
                animMode = MODE_NONE
                invalidate()
                onWinCallback?.invoke()
                // removeCallbacks first avoids having two idle tickers queued if one was already
                // pending.
                if (attached) {
                    removeCallbacks(idleTicker)
                    postDelayed(idleTicker, 33L)
                }
            } else {
                invalidate()
                postOnAnimation(this)
            }
        }
    }

    /**
     * Clamps the inputs: max below 1 becomes 1, which keeps hpFrac in drawSlimeMonster from
     * dividing by zero, and current is pinned to 0..max. For example, setMonsterHp(5) with the
     * default max 3 stores 3 of 3.
     */
    fun setMonsterHp(current: Int, max: Int = 3) {
        monsterMaxHp = max.coerceAtLeast(1)
        monsterHp = current.coerceIn(0, monsterMaxHp)
        invalidate()
    }

    /**
     * Same clamping as setMonsterHp. A pet HP of 0 stops the idle hop and, when not busy, shows
     * the trapped-bubble overlay.
     */
    fun setPetHp(current: Int, max: Int = 3) {
        petMaxHp = max.coerceAtLeast(1)
        petHp = current.coerceIn(0, petMaxHp)
        invalidate()
    }

    /**
     * Starts the pet attack timeline unless an animation is already running; in that case the call
     * is dropped and its callbacks never run. The particle set is built now, with the larger burst
     * when the blow is a finisher or a lightning crit.
     */
    fun triggerAttack(
        finishingBlow: Boolean = false,
        lightningCrit: Boolean = false,
        onHit: () -> Unit,
        onWin: () -> Unit
    ) {
        if (busy) return
        busy = true
        animMode = MODE_PET_ATTACK
        hitFired = false
        this.finishingBlow = finishingBlow
        this.lightningCrit = lightningCrit
        enemyKnockout = false
        animStartMs = SystemClock.uptimeMillis()
        onHitCallback = onHit
        onWinCallback = onWin
        particles = buildBattleParticles(finishingBlow || lightningCrit, enemy = false)
        // Stops the idle loop so only the animator redraws during the animation; the animator
        // restarts the idle loop when it finishes.
        removeCallbacks(idleTicker)
        postOnAnimation(animator)
    }

    /**
     * Starts the monster attack timeline, with the same rule about dropping calls while busy. The
     * pet flags are cleared here so that pet-only effects such as the KO pose and the lightning
     * arcs cannot carry over into this timeline.
     */
    fun triggerEnemyAttack(
        enemyKnockout: Boolean = false,
        attackLabel: String = "懒洋洋泡泡!",
        onHit: () -> Unit,
        onDone: () -> Unit
    ) {
        if (busy) return
        busy = true
        animMode = MODE_ENEMY_ATTACK
        hitFired = false
        this.enemyKnockout = enemyKnockout
        enemyAttackLabel = attackLabel
        finishingBlow = false
        lightningCrit = false
        animStartMs = SystemClock.uptimeMillis()
        onHitCallback = onHit
        onWinCallback = onDone
        particles = buildBattleParticles(enemyKnockout, enemy = true)
        removeCallbacks(idleTicker)
        postOnAnimation(animator)
    }

    /**
     * Builds the particle list for one animation. Enemy hits get one ring of dots and petals
     * around the pet. Pet attacks get five trail specks behind the pet plus a ring of stars,
     * petals and dots around the monster. bigBurst raises the ring count and its spread distance.
     */
    private fun buildBattleParticles(bigBurst: Boolean, enemy: Boolean): List<BurstParticle> {
        val list = ArrayList<BurstParticle>(28)
        var count = 14
        if (enemy) {
            // 敌方命中：在宠物处散开的花瓣与圆点
            if (bigBurst) count = 18
            val cols = intArrayOf(
                0xFF9D4EDD.toInt(),
                0xFFC77DFF.toInt(),
                0xFFFF4D6D.toInt(),
                0xFF7B2CBF.toInt()
            )
            for (i in 0 until count) {
                // Angles are evenly spaced around the full circle, plus a small offset that cycles
                // every three particles to break up the symmetry. For i = 4 of 14, the angle is
                // 0.21 + 4·2π/14 ≈ 2.01 rad.
                val spread = (i % 3) * 0.21
                val angle = spread + i * (2.0 * Math.PI) / count
                // Speeds step through four bands; for i % 4 = 3 on a normal hit, that is 3·28 +
                // 105 = 189 px/s. The vy bias of −45 sends the ring slightly upward before gravity
                // pulls it down.
                val dist = ((i % 4) * 28f + (if (bigBurst) 140f else 105f)).toDouble()
                list.add(
                    BurstParticle(
                        bornMs = 500f,
                        lifeMs = 640f,
                        originRelX = 0.24f,
                        originRelY = 0.56f,
                        vx = (cos(angle) * dist).toFloat(),
                        vy = (sin(angle) * dist - 45f).toFloat(),
                        gravity = 190f,
                        size = if (i % 3 == 0) 9.5f else (i % 3) * 2f + 6.5f,
                        color = cols[i % 4],
                        kind = if (i % 2 == 0) 1 else 0
                    )
                )
            }
            return list
        }
        // 宠物出手：向后上方飘出的光点
        run {
            for (i in 0 until 5) {
                // Angles of 145, 161, 177, 193 and 209 degrees point backward, away from the
                // monster, on either side of horizontal.
                val angle = Math.toRadians(i * 16.0 + 145.0)
                val dist = ((i % 3) * 18f + 48f).toDouble()
                list.add(
                    BurstParticle(
                        bornMs = 260f,
                        lifeMs = 420f,
                        originRelX = 0.24f,
                        originRelY = 0.76f,
                        vx = (cos(angle) * dist).toFloat(),
                        vy = (sin(angle) * dist - 20f).toFloat(),
                        gravity = 90f,
                        size = 6f + (i % 2) * 3f,
                        color = 0xFFD9CDB8.toInt(),
                        kind = 0
                    )
                )
            }
        }
        // The monster-side ring shares the layout of the enemy ring but uses a larger base speed
        // (115 or 155 px/s), stronger gravity, a −55 upward bias, and a longer life on a big
        // burst.
        if (bigBurst) count = 20
        val cols = intArrayOf(
            0xFFF6C445.toInt(),
            0xFF9D4EDD.toInt(),
            0xFFFF5A5F.toInt(),
            0xFFC77DFF.toInt(),
            0xFFFFE57F.toInt()
        )
        for (i in 0 until count) {
            val spread = (i % 3) * 0.17
            val angle = spread + i * (2.0 * Math.PI) / count
            val dist = ((i % 4) * 32f + (if (bigBurst) 155f else 115f)).toDouble()
            // The kind cycles star, petal, dot with i, so every third particle is a larger star of
            // size 11.
            val kind = when (i % 3) {
                0 -> 2 // 星
                1 -> 1 // 花瓣
                else -> 0 // 圆点
            }
            list.add(
                BurstParticle(
                    bornMs = 500f,
                    lifeMs = if (bigBurst) 760f else 600f,
                    originRelX = 0.74f,
                    originRelY = 0.56f,
                    vx = (cos(angle) * dist).toFloat(),
                    vy = (sin(angle) * dist - 55f).toFloat(),
                    gravity = 210f,
                    size = if (kind == 2) 11f else (i % 3) * 2.5f + 7.5f,
                    color = cols[i % 5],
                    kind = kind
                )
            )
        }
        return list
    }

    /** 远景：左右两块平台、漂浮金粉、命中瞬间闪白 */
    private fun drawArenaBackdrop(
        canvas: Canvas,
        w: Float,
        h: Float,
        idleSeconds: Float,
        attackElapsedMs: Float
    ) {
        // ===== 平台 =====
        paint.reset()
        // Redundant with the ANTI_ALIAS_FLAG given to the constructor, but reset() clears flags,
        // so it has to be set again after every reset.
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        // The two platform ovals sit under the pet at 0.11–0.35 of the width and under the monster
        // at 0.63–0.91; the monster's body base lands at 0.84 of the height, inside the right
        // oval.
        paint.color = 0xFFDDE5D0.toInt()
        canvas.drawOval(w * 0.11f, h * 0.77f, w * 0.35f, h * 0.87f, paint)
        paint.color = 0xFFE3D7EC.toInt()
        canvas.drawOval(w * 0.63f, h * 0.77f, w * 0.91f, h * 0.88f, paint)

        // ===== 漂浮金粉 =====
        for (i in 0 until 4) {
            // Four motes spread from 0.38 to 0.62 of the width. Each bobs vertically around 0.2 of
            // the height with its own phase, and its alpha is clamped to 25..130 so it never
            // disappears entirely.
            val fi = i.toFloat()
            val py = h * (0.2f + 0.1f * kotlin.math.sin(1.6f * idleSeconds + 1.4f * fi))
            val alpha = (70f + 45f * kotlin.math.sin(2.2f * idleSeconds + fi)).toInt().coerceIn(25, 130)
            // The alpha is shifted into the top byte and ORed with a 24-bit RGB value, the packing
            // used for fading colors throughout this view.
            paint.color = (alpha shl 24) or 0xF6C445
            canvas.drawCircle(w * (0.38f + 0.08f * fi), py, 3.2f + (i % 2) * 1.5f, paint)
        }

        // A 90 ms full-view flash that starts just before the 500 ms hit. Alpha falls linearly
        // from 85 to 0; at 540 ms, t = 0.5 and alpha = 42. onDraw passes −1 outside pet attacks,
        // so enemy attacks skip it.
        if (attackElapsedMs in 495f..585f) {
            val t = (attackElapsedMs - 495f) / 90f
            val a = ((1f - t) * 85f).toInt().coerceIn(0, 85)
            paint.color = (a shl 24) or 0xFFFFFF
            canvas.drawRect(0f, 0f, w, h, paint)
        }
    }

    /**
     * Moves the pet's energy ball along a quadratic Bézier from near the pet (0.36, 0.50) through
     * a raised control point (0.54, 0.24) to the monster (0.72, 0.53). At progress 0.5 the ball
     * sits at (0.54w, 0.3775h).
     */
    private fun drawEnergyProjectile(
        canvas: Canvas,
        w: Float,
        h: Float,
        progress: Float
    ) {
        val ex = w * 0.36f
        val ey = h * 0.50f
        val ox = w * 0.72f
        val oy = h * 0.53f
        val cx = w * 0.54f
        val cy = h * 0.24f

        val t = progress
        val inv = 1f - t
        // Standard quadratic Bézier, B(t) = (1−t)²·start + 2(1−t)t·control + t²·end.
        val baseX = inv * inv * ex + 2f * inv * t * cx + t * t * ox
        val baseY = inv * inv * ey + 2f * inv * t * cy + t * t * oy

        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        // Four trail circles are sampled 0.06, 0.12, 0.18 and 0.24 behind the ball on the same
        // curve, each smaller and fainter (alpha 144 down to 36). Clamping at 0 stacks them on the
        // start point early in the flight.
        for (i in 1..4) {
            val tt2 = (t - i * 0.06f).coerceAtLeast(0f)
            val inv2 = 1f - tt2
            val sx = inv2 * inv2 * ex + 2f * inv2 * tt2 * cx + tt2 * tt2 * ox
            val sy = inv2 * inv2 * ey + 2f * inv2 * tt2 * cy + tt2 * tt2 * oy
            paint.color = (180 - i * 36 shl 24) or 0xFFD54F
            canvas.drawCircle(sx, sy, (11f - i * 1.8f), paint)
        }
        paint.color = 0x88FFF59D.toInt()
        canvas.drawCircle(baseX, baseY, 16f, paint)
        paint.color = 0xFFFFFFFF.toInt()
        // The white star spins up to 180 degrees over the flight.
        drawFourPointStar(canvas, baseX, baseY, 13f, t * 180f, paint)
    }

    /**
     * Draws the main caption with a pop-in scale and a rise, then a smaller secondary symbol. Both
     * fade in and out over fixed windows measured from the same elapsed time that onDraw uses to
     * call this.
     */
    private fun drawFloatingCombatText(
        canvas: Canvas,
        cx: Float,
        topY: Float,
        attackMs: Float,
        enemyMode: Boolean
    ) {
        val animStart = if (enemyMode) 520f else 540f
        val animDur = if (enemyMode) 840f else 940f
        // Progress runs over 940 ms starting at 540 ms for pet attacks, and over 840 ms starting
        // at 520 ms for enemy attacks. It is clamped so the caption holds its end state.
        val p = ((attackMs - animStart) / animDur).coerceIn(0f, 1f)
        val fadeIn = 0.25f
        // Fades in over the first quarter of progress, then out linearly over the rest. For
        // example, p = 0.125 gives alpha 127, and p = 0.625 gives 127 again.
        val alpha = when {
            p < fadeIn -> (p / fadeIn * 255f).toInt().coerceIn(0, 255)
            else -> ((1f - (p - fadeIn) / (1f - fadeIn)) * 255f).toInt().coerceIn(0, 255)
        }
        // The scale eases from 0.7 up to 1.25 by p = 0.22, then shrinks linearly to 1.03 at p = 1.
        val pop = if (p < 0.22f) {
            kotlin.math.sin(p / 0.22f * Math.PI * 0.5).toFloat() * 0.55f + 0.7f
        } else {
            1.25f - 0.22f * ((p - 0.22f) / 0.78f).coerceIn(0f, 1f)
        }
        val fly = p * 34f
        // finishingBlow is checked before lightningCrit, so a blow that is both shows the KO
        // caption.
        val text = when {
            enemyMode -> enemyAttackLabel
            finishingBlow -> "KO! 暴击!"
            lightningCrit -> "⚡ 闪电暴击!"
            else -> "元气暴击!"
        }
        // The translate and scale are undone by restore, so the secondary text below is drawn in
        // unscaled view coordinates.
        canvas.save()
        canvas.translate(cx, topY - fly)
        canvas.scale(pop, pop)
        paint.reset()
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 32f
        paint.isFakeBoldText = true
        // The stroke pass comes first and the fill pass is drawn over it at the same position,
        // which leaves an outline around the glyphs.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 6.5f
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = if (enemyMode) (0x00240642 or (alpha shl 24)) else (0x003D2516 or (alpha shl 24))
        canvas.drawText(text, 0f, 0f, paint)
        paint.style = Paint.Style.FILL
        paint.color = when {
            enemyMode -> (0x00D896FF or (alpha shl 24))
            finishingBlow -> (0x00FFD54F or (alpha shl 24))
            lightningCrit -> (0x00FFD54F or (alpha shl 24))
            else -> (0x00FF7043 or (alpha shl 24))
        }
        canvas.drawText(text, 0f, 0f, paint)
        canvas.restore()

        // 伤害/技能小飘字
        if (attackMs in 680f..1460f) {
            val pp = (attackMs - 680f) / 780f
            val a2 = if (pp < 0.35f) {
                (pp / 0.35f * 255f).toInt()
            } else {
                ((1f - (pp - 0.35f) / 0.65f) * 255f).toInt()
            }.coerceIn(0, 255)
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = 26f
            paint.color = (a2 shl 24) or if (enemyMode) 0xE11D48 else 0xF6A821
            if (enemyMode) {
                val rise = pp * 38f
                canvas.drawText("-1 💖", cx + 44f, topY - rise, paint)
            } else {
                val lift = pp * 42f
                canvas.drawText("⭐", cx + 48f, topY - lift, paint)
                if (finishingBlow || lightningCrit) {
                    canvas.drawText("⚡", cx - 50f, topY + 10f - pp * 48f, paint)
                }
            }
        }
    }

    /**
     * Draws a four-pointed star with its tips at radius r and inner corners at 0.34·r, rotated by
     * angleDeg around (cx, cy). The save/restore pair leaves the caller's canvas transform
     * unchanged.
     */
    private fun drawFourPointStar(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        r: Float,
        angleDeg: Float,
        paint: Paint
    ) {
        canvas.save()
        canvas.translate(cx, cy)
        canvas.rotate(angleDeg)
        val k = r * 0.34f
        val path = Path().apply {
            moveTo(0f, -r)
            lineTo(k, -k)
            lineTo(r, 0f)
            lineTo(k, k)
            lineTo(0f, r)
            lineTo(-k, k)
            lineTo(-r, 0f)
            lineTo(-k, -k)
            close()
        }
        canvas.drawPath(path, paint)
        canvas.restore()
    }

    /** 命中爆击：白核 + 元素色冲击环 + 八向速度线 */
    private fun drawImpactBurst(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        r: Float,
        progress: Float,
        enemyHit: Boolean = false
    ) {
        paint.reset()
        paint.isAntiAlias = true
        val p = progress
        // fade drives the stroke widths and alphas, so every element thins out and vanishes as p
        // reaches 1.
        val fade = (1f - p).coerceIn(0f, 1f)
        val colorCore = if (enemyHit) 0x9D4EDD else 0xFFD54F
        val colorRing = if (enemyHit) 0xFF4D6D else 0xC77DFF
        // 外冲击环
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f + fade * 6f
        paint.color = colorCore or (((220 * fade).toInt().coerceIn(0, 220)) shl 24)
        // The first ring grows from 0.35·r to 1.6·r. A second, delayed ring starts at p = 0.15 and
        // grows on its own 0..1 scale.
        canvas.drawCircle(cx, cy, r * (0.35f + 1.25f * p), paint)
        if (p > 0.15f) {
            val p2 = ((p - 0.15f) / 0.85f).coerceIn(0f, 1f)
            val f2 = (1f - p2)
            paint.strokeWidth = 1f + f2 * 4.5f
            paint.color = colorRing or (((f2 * 190).toInt().coerceIn(0, 190)) shl 24)
            canvas.drawCircle(cx, cy, r * (0.25f + p2 * 1.35f), paint)
        }
        // 八向速度线（白）
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = 4f * fade
        paint.color = 0xFFFFFF or (((fade * 240).toInt().coerceIn(0, 240)) shl 24)
        // Eight rays spaced 45 degrees apart, rotated by 0.2 rad. The inner and outer ends both
        // move outward with p, so the rays travel rather than stretch.
        for (i in 0 until 8) {
            val ang = i * (Math.PI / 4) + 0.2
            val inR = (r * (0.25f + 0.55f * p)).toDouble()
            val outR = (r * (0.6f + 0.95f * p)).toDouble()
            val x0 = cx + (kotlin.math.cos(ang) * inR).toFloat()
            val y0 = cy + (kotlin.math.sin(ang) * inR).toFloat()
            val x1 = cx + (kotlin.math.cos(ang) * outR).toFloat()
            val y1 = cy + (kotlin.math.sin(ang) * outR).toFloat()
            canvas.drawLine(x0, y0, x1, y1, paint)
        }
        // 中心闪白星
        if (p < 0.45f) {
            val flash = (1f - p / 0.45f)
            paint.style = Paint.Style.FILL
            paint.color = 0xFFFDE7 or (((255 * flash).toInt().coerceIn(0, 255)) shl 24)
            val s = kotlin.math.sin(flash * Math.PI * 0.5).toFloat() * 0.75f * r
            drawFourPointStar(
                canvas,
                cx,
                cy,
                s,
                p * 140f,
                paint
            )
        }
    }

    /**
     * Draws a three-segment zigzag from one point to another, with kinks at one third (raised 18
     * px) and two thirds (lowered 16 px). Brightness follows sin(progress·π), which peaks at
     * progress 0.5 and is dark at both ends.
     */
    private fun drawLightningArc(
        canvas: Canvas,
        fromX: Float,
        fromY: Float,
        toX: Float,
        toY: Float,
        progress: Float
    ) {
        val flash = (kotlin.math.sin(progress * Math.PI).toFloat() * 255f).toInt().coerceIn(0, 255)
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        val path = Path().apply {
            moveTo(fromX, fromY)
            lineTo(fromX + (toX - fromX) * 0.33f, fromY + (toY - fromY) * 0.33f - 18f)
            lineTo(fromX + (toX - fromX) * 0.66f, fromY + (toY - fromY) * 0.66f + 16f)
            lineTo(toX, toY)
        }
        // A wide, faint stroke (45 percent of the flash alpha) goes under a thin, full-alpha
        // stroke on the same path, which gives a glow around a bright core.
        paint.strokeWidth = 9f
        paint.color = (flash * 0.45f).toInt() shl 24 or 0xFFE082
        canvas.drawPath(path, paint)
        paint.strokeWidth = 4f
        paint.color = flash shl 24 or 0xFFFFFF
        canvas.drawPath(path, paint)
    }

    /**
     * Positions each live particle by simple ballistics from its spawn point. For an enemy
     * particle at elapsed 820 ms, dt = 0.32 s, so y = h·0.56 + vy·0.32 + 95·0.1024, and with local
     * = 0.5 its alpha is 183.
     */
    private fun drawParticles(canvas: Canvas, w: Float, h: Float, elapsedMs: Float) {
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        for (pt in particles) {
            // Particles are skipped before bornMs and after bornMs + lifeMs, so one shared list
            // can hold particles with different start times.
            if (elapsedMs < pt.bornMs || elapsedMs > pt.bornMs + pt.lifeMs) continue
            val local = (elapsedMs - pt.bornMs) / pt.lifeMs
            val dt = (elapsedMs - pt.bornMs) / 1000f
            val x = w * pt.originRelX + pt.vx * dt
            val y = h * pt.originRelY + pt.vy * dt + 0.5f * pt.gravity * dt * dt
            // Alpha falls with the square of life progress, so a particle stays bright for most of
            // its life and fades at the end.
            val a = ((1f - local * local) * 245).toInt().coerceIn(0, 245)
            // The stored alpha is masked off so only the computed fade alpha applies.
            paint.color = (a shl 24) or (pt.color and 0x00FFFFFF)
            when (pt.kind) {
                1 -> {
                    // 花瓣
                    canvas.drawOval(x - pt.size * 0.6f, y - pt.size * 0.8f, x + pt.size * 0.6f, y + pt.size * 0.8f, paint)
                }
                2 -> {
                    // 星
                    drawFourPointStar(canvas, x, y, pt.size * (1f - local * 0.35f), local * 240f, paint)
                }
                else -> {
                    // Dots shrink to 55 percent by the end of their life, and stars to 65 percent.
                    canvas.drawCircle(x, y, pt.size * (1f - local * 0.45f), paint)
                }
            }
        }
    }

    /**
     * The monster's projectile, mirrored from drawEnergyProjectile: a quadratic Bézier from the
     * monster (0.70, 0.52) through (0.47, 0.24) to the pet (0.25, 0.56), with the same lagging
     * trail.
     */
    private fun drawSlimeBombProjectile(
        canvas: Canvas,
        w: Float,
        h: Float,
        progress: Float
    ) {
        val ex = w * 0.70f
        val ey = h * 0.52f
        val ox = w * 0.25f
        val oy = h * 0.56f
        val cx = w * 0.47f
        val cy = h * 0.24f
        val t = progress
        val inv = 1f - t
        val baseX = inv * inv * ex + 2f * inv * t * cx + t * t * ox
        val baseY = inv * inv * ey + 2f * inv * t * cy + t * t * oy

        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        for (i in 1..4) {
            val tt2 = (t - i * 0.06f).coerceAtLeast(0f)
            val inv2 = 1f - tt2
            val sx = inv2 * inv2 * ex + 2f * inv2 * tt2 * cx + tt2 * tt2 * ox
            val sy = inv2 * inv2 * ey + 2f * inv2 * tt2 * cy + tt2 * tt2 * oy
            paint.color = (180 - i * 36 shl 24) or 0x9D4EDD
            canvas.drawCircle(sx, sy, (10f - i * 1.6f), paint)
        }
        // Three layers: a translucent outer circle, a solid core of radius 11, and an offset
        // highlight dot at the upper left.
        paint.color = 0xAAC77DFF.toInt()
        canvas.drawCircle(baseX, baseY, 16f, paint)
        paint.color = 0xFF6A1B9A.toInt()
        canvas.drawCircle(baseX, baseY, 11f, paint)
        paint.color = 0xCCFFE082.toInt()
        canvas.drawCircle(baseX - 3.5f, baseY - 3.5f, 3.5f, paint)
    }

    /** 史莱姆怪：待机呼吸、蓄力抖动、受击压扁回弹、出击扑跳、K.O. 软瘫 */
    private fun drawSlimeMonster(
        canvas: Canvas,
        centerX: Float,
        topY: Float,
        size: Float,
        idleSeconds: Float,
        attackElapsedMs: Float,
        enemyAttackElapsedMs: Float
    ) {
        // The body is drawn upward from a base point 0.84·size below topY. With onDraw's my =
        // 0.84h − 0.84·mh, this base is exactly 0.84 of the view height.
        val baseX = centerX
        val baseY = topY + size * 0.84f
        // Divides by monsterMaxHp, which setMonsterHp keeps at 1 or more.
        val hpFrac = monsterHp.toFloat() / monsterMaxHp
        var squashX = 1f
        var squashY = 1f
        var rotateDeg = 0f
        var glowAlpha = 0
        // 已被击倒，或致命一击命中之后
        val knockedOut = (monsterHp <= 0 && !busy) || (finishingBlow && attackElapsedMs >= 620f)

        var tx = 0f
        var ty = 0f
        // 受击期间：眯眼咬牙、犄角歪得更厉害
        var hurt = false

        // In the KO pose the body is flattened to 0.42 height and 1.46 width. Between 620 and 1100
        // ms a decaying three-cycle wobble of up to ±14 percent scales the two axes in opposite
        // directions.
        if (knockedOut) {
            // K.O.：压扁摊开，命中后短暂回弹
            val wobble = if (attackElapsedMs in 620f..1100f) {
                val p = (attackElapsedMs - 620f) / 480f
                (1f - p) * (kotlin.math.sin(p * Math.PI * 3.0).toFloat() * 0.14f) + 1f
            } else 1f
            squashY = 0.42f / wobble
            squashX = 1.46f * wobble
            tx = 0f
            ty = size * 0.04f
            rotateDeg = 0f
        } else when {
            // 出击前鼓起
            enemyAttackElapsedMs in 0f..250f -> {
                // Wind-up for 250 ms: the body widens by up to 28 percent, shortens by 26 percent
                // and tilts 8 degrees, easing in along a quarter sine.
                val bounce = kotlin.math.sin(enemyAttackElapsedMs / 250f * Math.PI * 0.5).toFloat()
                squashX = 1f + 0.28f * bounce
                squashY = 1f - 0.26f * bounce
                tx = 0f
                ty = 0f
                rotateDeg = 8f * bounce
            }
            enemyAttackElapsedMs in 250f..680f -> {
                // 向左上方扑向宠物再弹回
                val p = (enemyAttackElapsedMs - 250f) / 430f
                val pw = p * Math.PI
                tx = -size * 0.42f * kotlin.math.sin(pw).toFloat()
                ty = kotlin.math.sin(pw).toFloat() * (-size * 0.36f)
                val lean = p * 0.18f
                squashX = 0.86f + lean
                squashY = 1.18f - lean
                rotateDeg = kotlin.math.sin(pw).toFloat() * -14f
            }
            attackElapsedMs in 120f..499f -> {
                // 宠物蓄力时：紧张抖动
                tx = kotlin.math.sin((attackElapsedMs - 120f) / 380f * Math.PI * 10.0).toFloat() * 2.5f
                squashX = 0.96f
                squashY = 1.04f
                glowAlpha = 0
                ty = 0f
                rotateDeg = 0f
            }
            attackElapsedMs in 500f..1160f -> {
                // 受击：被打退压扁，随后晃动回弹
                val p = (attackElapsedMs - 500f) / 660f
                when {
                    p < 0.22f -> {
                        val q = p / 0.22f
                        val pw = q * Math.PI * 0.5
                        squashX = kotlin.math.sin(pw).toFloat() * 0.44f + 1f
                        squashY = 1f - kotlin.math.sin(pw).toFloat() * 0.42f
                        hurt = true
                        ty = 0f
                        // The flash alpha falls from 180 to 108 during the squash. In the settle
                        // phase it restarts at 110 and reaches 0 once post passes 1/2.2 ≈ 0.45.
                        glowAlpha = ((1f - q * 0.4f) * 180).toInt()
                        rotateDeg = 14f * q
                        tx = size * 0.22f * q
                    }
                    else -> {
                        val post = (p - 0.22f) / 0.78f
                        val settle = 1f - post
                        val wob = kotlin.math.sin(post * Math.PI * 4.5).toFloat() * (settle * settle)
                        glowAlpha = ((1f - post * 2.2f).coerceAtLeast(0f) * 110).toInt()
                        hurt = true
                        ty = 0f
                        tx = settle * (size * 0.22f)
                        rotateDeg = wob * 12f
                        squashX = wob * 0.26f + 1f
                        squashY = 1f - wob * 0.24f
                    }
                }
            }
            else -> {
                // Idle breathing stretches the body up to ±8 percent vertically and squeezes it
                // horizontally in opposite phase.
                squashY = 1f + 0.08f * kotlin.math.sin(idleSeconds * 3.6f)
                squashX = 1f - 0.07f * kotlin.math.sin(idleSeconds * 3.6f)
                // At 1 HP out of several, a fast ±2.2 px tremble is added; it shares the
                // hpFrac-independent condition used for the dizzy stars.
                if (monsterHp == 1 && monsterMaxHp > 1) {
                    tx = 2.2f * sin(idleSeconds * 28f)
                }
            }
        }

        monsterPaint.reset()
        monsterPaint.isAntiAlias = true
        monsterPaint.style = Paint.Style.FILL

        // 身旁两颗漂浮小泡
        val lift = kotlin.math.sin(idleSeconds * 3.2f) * 3.5f
        monsterPaint.color = 0xBB8B3DFF.toInt()
        canvas.drawCircle(baseX - size * 1.12f + tx * 0.3f, baseY - size * 0.14f - lift, size * 0.13f, monsterPaint)
        canvas.drawCircle(baseX + size * 1.06f + tx * 0.3f, lift * 0.7f + (baseY - size * 0.10f), size * 0.10f, monsterPaint)

        canvas.save()
        // Transform order matters: translate to the base, rotate around a pivot 0.35·size above
        // it, then scale about the base, so squashing keeps the bottom edge anchored at the
        // platform.
        canvas.translate(baseX + tx, baseY + ty)
        canvas.rotate(rotateDeg, 0f, -size * 0.35f)
        canvas.scale(squashX, squashY, 0f, 0f)

        // 头顶双耳
        val leftEar = Path().apply {
            moveTo(-size * 0.58f, -size * 0.94f)
            quadTo(-size * 0.92f, -size * 1.32f, -size * 0.68f, -size * 1.5f)
            quadTo(-size * 0.54f, -size * 1.22f, -size * 0.38f, -size * 1.08f)
            close()
        }
        val rightEar = Path().apply {
            moveTo(size * 0.58f, -size * 0.94f)
            quadTo(size * 0.92f, -size * 1.32f, size * 0.68f, -size * 1.5f)
            quadTo(size * 0.54f, -size * 1.22f, size * 0.38f, -size * 1.08f)
            close()
        }
        monsterPaint.color = 0xFF3E146B.toInt()
        canvas.drawPath(leftEar, monsterPaint)
        canvas.drawPath(rightEar, monsterPaint)
        monsterPaint.style = Paint.Style.STROKE
        monsterPaint.strokeWidth = 2.4f
        monsterPaint.color = 0xFF1D0438.toInt()
        canvas.drawPath(leftEar, monsterPaint)
        canvas.drawPath(rightEar, monsterPaint)
        monsterPaint.style = Paint.Style.FILL

        // ===== 史莱姆身体：顶部尖端随呼吸左右摆，底部波浪边 =====
        val tipSway = kotlin.math.sin(idleSeconds * 3.8f) * size * 0.04f
        val bodyPath = Path().apply {
            moveTo(tipSway, -size * 1.28f)
            cubicTo(size * 0.68f, -size * 1.28f, size * 1.08f, -size * 0.92f, size * 1.08f, -size * 0.40f)
            cubicTo(size * 1.28f, -size * 0.14f, size * 1.26f, size * 0.04f, size * 0.96f, 0f)
            cubicTo(size * 0.68f, -size * 0.04f, size * 0.52f, size * 0.06f, size * 0.24f, size * 0.02f)
            cubicTo(0f, -size * 0.02f, -size * 0.16f, size * 0.06f, -size * 0.42f, size * 0.02f)
            cubicTo(-size * 0.7f, -size * 0.03f, -size * 0.8f, size * 0.05f, -size, 0f)
            cubicTo(-size * 1.26f, size * 0.04f, -size * 1.28f, -size * 0.14f, -size * 1.08f, -size * 0.40f)
            cubicTo(-size * 1.08f, -size * 0.92f, -size * 0.68f, -size * 1.28f, tipSway, -size * 1.28f)
            close()
        }

        // 低血时身体变红
        val colors = if (hpFrac <= 0.4f && monsterMaxHp > 1)
            intArrayOf(0xFFFFB5C5.toInt(), 0xFFC8235D.toInt(), 0xFF47061C.toInt())
        else
            intArrayOf(0xFFE3C4FF.toInt(), 0xFF7B2CBF.toInt(), 0xFF310A5D.toInt())
        // A new gradient is created on every frame because it depends on size. It is detached
        // again right after the body fill, so later fills use plain colors.
        val grad = RadialGradient(
            -size * 0.25f,
            -size * 0.86f,
            size * 1.5f,
            colors,
            floatArrayOf(0f, 0.54f, 1f),
            Shader.TileMode.CLAMP
        )
        monsterPaint.shader = grad
        canvas.drawPath(bodyPath, monsterPaint)
        monsterPaint.shader = null

        // 半透明气泡高光（缓慢下滑）
        monsterPaint.color = 0x4DFF85FF
        // The modulo loops the drip offset within 0.42·size, so the highlights slide slowly and
        // jump back at the end of each cycle.
        val shineDrip = (idleSeconds * 18f) % (size * 0.42f)
        canvas.drawCircle(size * 0.56f, -size * 0.30f - shineDrip * 0.5f, size * 0.085f, monsterPaint)
        canvas.drawCircle(-size * 0.62f, shineDrip * 0.3f - size * 0.46f, size * 0.06f, monsterPaint)
        canvas.drawCircle(size * 0.26f, -size * 0.96f, size * 0.055f, monsterPaint)

        // 左侧高光条
        monsterPaint.color = 0x88FFFFFF.toInt()
        // A crescent highlight on the upper left of the body, plus a small dot below it.
        val leftHighlight = Path().apply {
            moveTo(-size * 0.72f, -size * 0.64f)
            quadTo(-size * 0.56f, -size * 1.02f, -size * 0.24f, -size * 1.08f)
            quadTo(-size * 0.46f, -size * 0.84f, -size * 0.56f, -size * 0.58f)
            close()
        }
        canvas.drawPath(leftHighlight, monsterPaint)
        canvas.drawCircle(-size * 0.76f, -size * 0.44f, size * 0.055f, monsterPaint)

        // 身体描边
        monsterPaint.style = Paint.Style.STROKE
        monsterPaint.strokeWidth = 3.4f
        monsterPaint.color = 0xFF1D0438.toInt()
        canvas.drawPath(bodyPath, monsterPaint)

        // 受击闪白
        if (glowAlpha > 0) {
            monsterPaint.style = Paint.Style.FILL
            monsterPaint.color = (glowAlpha shl 24) or 0xFFFFFF
            canvas.drawPath(bodyPath, monsterPaint)
        }

        // 头顶小犄角（K.O. 时掉落，见下方）
        if (!knockedOut) {
            canvas.save()
            canvas.translate(tipSway * 0.8f, -size * 1.24f)
            // It tilts more (22 degrees instead of 9) while hurt is set, which happens
            // only during the hit reaction.
            canvas.rotate(if (hurt) 22f else 9f)
            val horn = Path().apply {
                moveTo(-size * 0.24f, 0f)
                lineTo(-size * 0.28f, -size * 0.26f)
                lineTo(-size * 0.10f, -size * 0.12f)
                lineTo(0f, -size * 0.30f)
                lineTo(size * 0.10f, -size * 0.12f)
                lineTo(size * 0.28f, -size * 0.26f)
                lineTo(size * 0.24f, 0f)
                close()
            }
            monsterPaint.style = Paint.Style.FILL
            monsterPaint.color = 0xFFF2B705.toInt()
            canvas.drawPath(horn, monsterPaint)
            // 犄角描边
            monsterPaint.style = Paint.Style.STROKE
            monsterPaint.strokeWidth = 2.2f
            monsterPaint.color = 0xFF5A3700.toInt()
            canvas.drawPath(horn, monsterPaint)
            monsterPaint.style = Paint.Style.FILL
            monsterPaint.color = 0xFFE11D48.toInt()
            canvas.drawCircle(0f, -size * 0.09f, size * 0.045f, monsterPaint)
            canvas.restore()
        }

        // ===== 脸部 =====
        val cy = -size * 0.52f
        // There are three face variants: crossed eyes and a wavy mouth in the KO pose, squinting
        // eyes and clenched teeth during the hit reaction, and the normal face otherwise.
        if (knockedOut) {
            // K.O. 晕眼：双 X 眼 + 软撇嘴
            monsterPaint.style = Paint.Style.STROKE
            monsterPaint.strokeWidth = 4f
            monsterPaint.strokeCap = Paint.Cap.ROUND
            monsterPaint.color = 0xFF1D0438.toInt()
            for (dir in intArrayOf(-1, 1)) {
                val ex = dir * size * 0.32f
                val ey = cy - size * 0.08f
                val s = size * 0.11f
                canvas.drawLine(ex - s, ey - s, ex + s, ey + s, monsterPaint)
                canvas.drawLine(ex + s, ey - s, ex - s, ey + s, monsterPaint)
            }
            val droop = Path().apply {
                moveTo(-size * 0.22f, cy + size * 0.18f)
                quadTo(-size * 0.08f, cy + size * 0.08f, 0f, cy + size * 0.18f)
                quadTo(size * 0.08f, cy + size * 0.28f, size * 0.22f, cy + size * 0.18f)
            }
            canvas.drawPath(droop, monsterPaint)
        } else if (hurt) {
            // 受击：> < 眯眼 + 咬牙
            monsterPaint.style = Paint.Style.STROKE
            monsterPaint.strokeWidth = 4.4f
            monsterPaint.strokeCap = Paint.Cap.ROUND
            monsterPaint.color = 0xFF1D0438.toInt()
            val eyeMidY = cy - size * 0.06f
            val eyeH = size * 0.11f
            canvas.drawLine(-size * 0.44f, eyeMidY - eyeH, -size * 0.22f, eyeMidY, monsterPaint)
            canvas.drawLine(-size * 0.44f, eyeH + eyeMidY, -size * 0.22f, eyeMidY, monsterPaint)
            canvas.drawLine(size * 0.44f, eyeMidY - eyeH, size * 0.22f, eyeMidY, monsterPaint)
            canvas.drawLine(size * 0.44f, eyeH + eyeMidY, size * 0.22f, eyeMidY, monsterPaint)
            monsterPaint.style = Paint.Style.FILL
            monsterPaint.color = 0xFF240642.toInt()
            canvas.drawOval(-size * 0.24f, cy + size * 0.06f, size * 0.24f, size * 0.3f + cy, monsterPaint)
            monsterPaint.color = 0xFFFFFFFF.toInt()
            val toothTop = size * 0.08f + cy
            val toothBottom = size * 0.17f + cy
            canvas.drawRect(-size * 0.14f, toothTop, -size * 0.06f, toothBottom, monsterPaint)
            canvas.drawRect(size * 0.06f, toothTop, size * 0.14f, toothBottom, monsterPaint)
        } else {

            val browY = cy - size * 0.08f
            monsterPaint.style = Paint.Style.FILL
            // 眼眶底板
            monsterPaint.color = 0xFF1A0430.toInt()
            canvas.drawOval(-size * 0.46f, browY - size * 0.17f, -size * 0.16f, browY + size * 0.13f, monsterPaint)
            canvas.drawOval(size * 0.16f, browY - size * 0.17f, size * 0.46f, browY + size * 0.13f, monsterPaint)
            // 虹膜（低血变红）
            monsterPaint.color = if (hpFrac <= 0.4f && monsterMaxHp > 1) 0xFFFF5252.toInt() else 0xFFFFCA28.toInt()
            val irisR = size * 0.105f
            canvas.drawCircle(-size * 0.3f, browY - size * 0.01f, irisR, monsterPaint)
            canvas.drawCircle(size * 0.3f, browY - size * 0.01f, irisR, monsterPaint)
            // 竖瞳
            monsterPaint.color = 0xFF1A0430.toInt()
            val slitTop = browY - size * 0.09f
            val slitBottom = browY + size * 0.07f
            canvas.drawOval(-size * 0.325f, slitTop, -size * 0.275f, slitBottom, monsterPaint)
            canvas.drawOval(size * 0.275f, slitTop, size * 0.325f, slitBottom, monsterPaint)
            // 眼睛高光
            monsterPaint.color = 0xFFFFFFFF.toInt()
            canvas.drawCircle(-size * 0.35f, browY - size * 0.07f, size * 0.035f, monsterPaint)
            canvas.drawCircle(size * 0.25f, browY - size * 0.07f, size * 0.035f, monsterPaint)

            // ===== 愤怒眉毛 =====
            monsterPaint.style = Paint.Style.STROKE
            monsterPaint.strokeWidth = 5.2f
            monsterPaint.strokeCap = Paint.Cap.ROUND
            monsterPaint.color = 0xFF1A0430.toInt()
            val browOffset = size * 0.12f
            canvas.drawLine(
                -size * 0.56f, browY - size * 0.26f,
                -size * 0.12f, browY - browOffset,
                monsterPaint
            )
            canvas.drawLine(
                size * 0.56f, browY - size * 0.26f,
                browOffset, browY - browOffset,
                monsterPaint
            )

            // 受过伤：头顶贴创可贴
            if (monsterHp < monsterMaxHp) {
                canvas.save()
                canvas.translate(size * 0.52f, -size)
                canvas.rotate(-22f)
                monsterPaint.style = Paint.Style.FILL
                monsterPaint.color = 0xFFFFE4B5.toInt()
                canvas.drawRoundRect(-size * 0.18f, -size * 0.08f, size * 0.18f, size * 0.08f, 4f, 4f, monsterPaint)
                monsterPaint.color = 0xFFF3B773u.toInt()
                canvas.drawRect(-size * 0.06f, -size * 0.06f, size * 0.06f, size * 0.06f, monsterPaint)
                canvas.restore()
            }

            // ===== 大嘴 + 左右小尖牙 =====
            val mouthY = cy + size * 0.16f
            // The mouth is closed by two quadratic curves, a deeper lower one and a shallower
            // upper one, with two small triangles inside it.
            val mouth = Path().apply {
                moveTo(-size * 0.38f, mouthY)
                quadTo(0f, size * 0.36f + cy, size * 0.38f, mouthY)
                quadTo(0f, size * 0.22f + cy, -size * 0.38f, mouthY)
                close()
            }
            monsterPaint.style = Paint.Style.FILL
            monsterPaint.color = 0xFF1E0536u.toInt()
            canvas.drawPath(mouth, monsterPaint)
            monsterPaint.color = 0xFFFFFFFFu.toInt()
            val leftFang = Path().apply {
                moveTo(-size * 0.26f, size * 0.19f + cy)
                lineTo(-size * 0.20f, size * 0.33f + cy)
                lineTo(-size * 0.13f, size * 0.21f + cy)
                close()
            }
            val rightFang = Path().apply {
                moveTo(size * 0.13f, size * 0.21f + cy)
                lineTo(size * 0.20f, size * 0.33f + cy)
                lineTo(size * 0.26f, size * 0.19f + cy)
                close()
            }
            canvas.drawPath(leftFang, monsterPaint)
            canvas.drawPath(rightFang, monsterPaint)
        }

        // Ends the body transform, so the fallen horn and the dizzy stars below are placed in view
        // coordinates around the base point.
        canvas.restore()

        // K.O. 时犄角掉落在身旁
        if (knockedOut) {
            canvas.save()
            canvas.translate(baseX + size * 0.92f, baseY - size * 0.14f)
            canvas.rotate(38f)
            monsterPaint.style = Paint.Style.FILL
            monsterPaint.color = 0xFFF2B705u.toInt()
            val fallenHorn = Path().apply {
                moveTo(-0.20f * size, 0f)
                lineTo(-0.22f * size, -0.20f * size)
                lineTo(-0.08f * size, -0.10f * size)
                lineTo(0f, -0.24f * size)
                lineTo(0.08f * size, -0.10f * size)
                lineTo(0.22f * size, -0.20f * size)
                lineTo(0.20f * size, 0f)
                close()
            }
            canvas.drawPath(fallenHorn, monsterPaint)
            canvas.restore()
        }

        // K.O. 或残血时头顶转圈的晕眩星
        if (knockedOut || (monsterHp == 1 && monsterMaxHp > 1 && !busy)) {
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            val starsCx = baseX
            val starsCy = baseY - (if (knockedOut) 0.88f else 1.56f) * size
            for (i in 0 until 3) {
                // Three stars, 120 degrees apart, move on an ellipse 0.65·size wide and 0.16·size
                // tall at 4.2 rad/s, each also spinning.
                val a = ((2.0 * Math.PI / 3).toFloat() * i + 4.2f * idleSeconds).toDouble()
                val ox = 0.65f * size * kotlin.math.cos(a).toFloat()
                val oy = size * 0.16f * kotlin.math.sin(a).toFloat()
                paint.color = 0xFFF5B727.toInt()
                drawFourPointStar(canvas, ox + starsCx, oy + starsCy, 7.5f, i * 40f + 90f * idleSeconds, paint)
            }
        }
    }

    /**
     * Draws three fading ghost circles along the pet's path from its rest position to its current
     * offset, plus three horizontal streaks. progress is the 0..1 position through the dash, and
     * everything fades out as it nears 1.
     */
    private fun drawSpeedLinesAndAfterimages(
        canvas: Canvas,
        w: Float,
        h: Float,
        px: Float,
        py: Float,
        tx: Float,
        ty: Float,
        scale: Float,
        progress: Float
    ) {
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        // 虚影残影（拖在宠物身后）
        for (i in 1..3) {
            // The ghosts lie at 76, 52 and 28 percent of the horizontal offset from the rest
            // position, and each is smaller and fainter than the one before.
            val f = i * 0.24f
            val ghostX = (1f - f) * tx + px
            val a = ((120 - i * 28) * (1f - progress)).toInt().coerceIn(0, 120)
            paint.color = (a shl 24) or 0xF8D678
            canvas.drawCircle(ghostX, (1f - f * 0.6f) * ty + py, 20f * scale * (1f - i * 0.12f), paint)
        }
        // 水平速度线
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = 3f
        val a = ((1f - progress) * 185).toInt().coerceIn(0, 185)
        paint.color = (a shl 24) or 0xFFFDF5
        for (kk in 0 until 3) {
            val baseY = py + h * 0.10f * (kk - 1)
            val len = w * 0.18f
            val sx = px + tx * 0.15f - kk * 14f
            canvas.drawLine(sx, baseY, sx + len, baseY, paint)
        }
    }

    /**
     * Draws a translucent bubble over the pet that pulses ±4 percent with idle time. It has a
     * stroked rim and a small highlight at the upper left.
     */
    private fun drawTrappedBubbleOverlay(canvas: Canvas, centerX: Float, centerY: Float, radius: Float, idleSeconds: Float) {
        val pulse = radius * (1f + 0.04f * kotlin.math.sin(idleSeconds * 3.4f))
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = 0x448B3DFF
        canvas.drawCircle(centerX, centerY, pulse, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.color = 0xAA6A1B9A.toInt()
        canvas.drawCircle(centerX, centerY, pulse, paint)
        paint.style = Paint.Style.FILL
        paint.color = 0xAAFFFFFF.toInt()
        canvas.drawCircle(centerX - pulse * 0.42f, centerY - pulse * 0.42f, pulse * 0.14f, paint)
    }

    /**
     * Restarts the idle loop on attach; while an animation is running, the animator restarts it
     * when it completes.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        if (!busy) {
            removeCallbacks(idleTicker)
            postDelayed(idleTicker, 33L)
        }
    }

    /**
     * Clears attached before the runnables are removed, so any run already under way will not
     * reschedule. Clearing busy abandons a running animation, and its remaining callbacks never
     * fire.
     */
    override fun onDetachedFromWindow() {
        attached = false
        super.onDetachedFromWindow()
        removeCallbacks(animator)
        removeCallbacks(idleTicker)
        busy = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Width and height are kept at least 1 so proportional layout stays finite before the
        // first measure.
        val w = width.toFloat().coerceAtLeast(1f)
        val h = height.toFloat().coerceAtLeast(1f)
        val now = SystemClock.uptimeMillis()
        val idleSeconds = (now - idleBaseMs) / 1000f
        // Elapsed times are −1 when the timeline does not apply, which falls outside every window
        // below. attackMs is valid in both modes, while petAttackMs and enemyAttackMs are valid
        // only in their own mode.
        val attackMs = if (busy) (now - animStartMs).toFloat() else -1f
        val enemyAttackMs = if (busy && animMode == MODE_ENEMY_ATTACK) (now - animStartMs).toFloat() else -1f
        val petAttackMs = if (busy && animMode == MODE_PET_ATTACK) (now - animStartMs).toFloat() else -1f

        // 命中冲击整屏震动（500–760ms）
        val shakeStart = 500f
        val shakeEnd = 760f
        var worldShakeX = 0f
        var worldShakeY = 0f
        // The whole scene shakes between 500 and 760 ms with a decaying amplitude. At p = 0.5 it
        // is 3.75 px on a normal hit, or 5.25 px for a finisher, a crit or an enemy knockout.
        if (attackMs in shakeStart..shakeEnd) {
            val p = (attackMs - shakeStart) / (shakeEnd - shakeStart)
            val intensity = (1f - p) * (if (finishingBlow || lightningCrit || enemyKnockout) 10.5f else 7.5f)
            val d = p * Math.PI
            worldShakeX = kotlin.math.sin(7.0 * d).toFloat() * intensity
            worldShakeY = intensity * 0.65f * kotlin.math.cos(d * 5.0).toFloat()
        }
        // This save is matched by the final restore, so the shake offset applies to every layer
        // drawn in between.
        canvas.save()
        canvas.translate(worldShakeX, worldShakeY)

        // 1) 远景背景（仅宠物出手时闪白）
        drawArenaBackdrop(
            canvas = canvas,
            w = w,
            h = h,
            idleSeconds = idleSeconds,
            attackElapsedMs = if (petAttackMs >= 0f) petAttackMs else -1f
        )

        val playerX = w * 0.23f
        val playerY = h * 0.59f
        // Scales the pet art to fit a 320×145 design box in the view. For a 640×290 view, min(2,
        // 2)·0.9 = 1.8.
        val baseScale = min(w / 320f, h / 145f) * 0.90f  // 玩家侧 0.90

        var offsetX = 0f
        var offsetY = 0f
        var squashScaleX = 1f
        var squashScaleY = 1f
        var rotateDeg = 0f
        var energyGlow = 0

        // When idle, the pet hops using |sin| at up to 2.5 percent of the height. A pet at 0 HP
        // stays still.
        if (!busy) {
            offsetY = if (petHp > 0) -kotlin.math.abs(kotlin.math.sin(idleSeconds * 2.8f)) * h * 0.025f else 0f
        } else if (animMode == MODE_PET_ATTACK) {
            val a = attackMs
            when {
                // Pet attack pose in three phases: a 260 ms crouch with squash and a backward
                // tilt, a 270 ms ease-out lunge of 0.34w with an upward arc, and a 450 ms return
                // with a squash on landing in its last 15 percent.
                a < 260f -> {
                    val bow = kotlin.math.sin(a / 260f * Math.PI * 0.5).toFloat()
                    squashScaleX = 1f + 0.14f * bow
                    squashScaleY = 1f - 0.14f * bow
                    rotateDeg = -6f * bow
                    offsetY = h * 0.05f * bow
                }
                a < 530f -> {
                    val p = (a - 260f) / 270f
                    val inv = 1f - p
                    val lunge = w * 0.34f
                    // An ease-out curve: at p = 0.5, inv² = 0.25, so the pet has already covered
                    // 75 percent of the lunge.
                    offsetX = lunge * (1f - inv * inv)
                    offsetY = -kotlin.math.sin(p * Math.PI).toFloat() * (h * 0.19f)
                    rotateDeg = 12f * (1f - p * 0.5f)
                    squashScaleX = 1.12f - 0.08f * p
                    squashScaleY = 0.92f + 0.08f * p
                    energyGlow = 0
                }
                a < 980f -> {
                    val q = (a - 530f) / 450f
                    offsetX = w * 0.34f * (1f - q)
                    offsetY = -h * 0.14f * kotlin.math.sin(q * Math.PI).toFloat()
                    rotateDeg = if (q < 0.7f) {
                        -10f * kotlin.math.sin(q / 0.7f * Math.PI).toFloat()
                    } else 0f
                    if (q > 0.85f) {
                        val land = (q - 0.85f) / 0.15f * Math.PI
                        squashScaleX = 1f + 0.10f * kotlin.math.sin(land).toFloat()
                        squashScaleY = 1f - 0.10f * kotlin.math.sin(land).toFloat()
                    }
                }
            }
        } else if (enemyAttackMs in 500f..1040f) {
            val q = (enemyAttackMs - 500f) / 540f
            val inv = 1f - q
            val osc = kotlin.math.sin(q * Math.PI * 4.0).toFloat() * (inv * inv)
            squashScaleX = 1f - 0.14f * osc
            squashScaleY = 1f + 0.14f * osc
            rotateDeg = -15f * inv + 9f * osc
            offsetX = -w * 0.05f * inv
            energyGlow = ((1f - q * 2.4f).coerceAtLeast(0f) * 140f).toInt()
        }

        // 蓄能光环（只在玩家宠物身上）
        if (petAttackMs in 40f..320f) {
            val extend = (petAttackMs - 40f) / 280f
            drawChargeAura(
                canvas = canvas,
                cx = playerX + offsetX,
                cy = playerY + offsetY,
                radius = min(w, h) * 0.24f,
                progress = extend
            )
        }

        // 残影 + 速度线 (冲刺期)
        if (petAttackMs in 260f..540f) {
            val dashP = (petAttackMs - 260f) / 280f
            drawSpeedLinesAndAfterimages(
                canvas = canvas,
                w = w,
                h = h,
                px = playerX,
                py = playerY,
                tx = offsetX,
                ty = offsetY,
                scale = baseScale,
                progress = dashP
            )
        }

        // The pet is drawn at the origin after translate, rotate and scale, so every pose offset
        // and squash computed above reaches the art through the canvas transform.
        canvas.save()
        canvas.translate(playerX + offsetX, playerY + offsetY)
        canvas.rotate(rotateDeg)
        canvas.scale(squashScaleX, squashScaleY)
        PetArtCanvas.drawPetForStage(
            canvas,
            stage.coerceIn(0, 5),
            0f,
            0f,
            baseScale,
            asleep,
            PetArtCanvas.computeBreathProgress(now),
            species,
            paint,
            PetArtCanvas.computeBlinkScaleY(now),
            PetArtCanvas.computeEggWobbleDeg(now)
        )
        canvas.restore()

        // 被困泡泡（宠物倒下）或受击冰蓝光晕
        if ((petHp <= 0 && !busy) || (enemyAttackMs >= 0f && enemyKnockout && enemyAttackMs >= 520f)) {
            drawTrappedBubbleOverlay(
                canvas = canvas,
                centerX = playerX + offsetX,
                centerY = playerY + offsetY,
                radius = min(w, h) * 0.30f,
                idleSeconds = idleSeconds
            )
        } else if (energyGlow > 0) {
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.color = (energyGlow shl 24) or 0xA5F3FC
            canvas.drawCircle(playerX + offsetX, playerY + offsetY, min(w, h) * 0.25f, paint)
        }

        // 玩家蓄能伤害球 / 敌方史莱姆弹
        if (petAttackMs in 310f..520f) {
            val p = (petAttackMs - 310f) / 210f
            drawEnergyProjectile(canvas, w, h, p)
            if (lightningCrit) {
                drawLightningArc(canvas, w * 0.28f, h * 0.45f, w * 0.74f, h * 0.52f, p)
            }
        } else if (enemyAttackMs in 250f..510f) {
            val p = (enemyAttackMs - 250f) / 260f
            drawSlimeBombProjectile(canvas, w, h, p)
        }

        // 2) 右侧史莱姆怪兽
        val mh = min(w, h) * 0.34f
        // 怪兽靠右，与左侧宠物相对
        val mx = w * 0.77f
        // 怪兽本体落在右侧平台上
        val my = h * 0.84f - mh * 0.84f
        val monsterAttackMs = if (petAttackMs >= 0f) petAttackMs else -1f
        val monsterEnemyMs = if (enemyAttackMs >= 0f) enemyAttackMs else -1f

        drawSlimeMonster(
            canvas = canvas,
            centerX = mx,
            topY = my,
            size = mh,
            idleSeconds = idleSeconds,
            attackElapsedMs = monsterAttackMs,
            enemyAttackElapsedMs = monsterEnemyMs
        )

        // 玩家命中冲击 + 怪兽受击爆击
        if (petAttackMs >= 490f && petAttackMs <= 920f) {
            val impactMs = petAttackMs - 490f
            drawImpactBurst(canvas, mx - mh * 0.15f, my - mh * 0.12f, mh, impactMs / 430f, enemyHit = false)
            if (lightningCrit) {
                drawLightningArc(
                    canvas,
                    fromX = mx - mh * 0.8f,
                    fromY = h * 0.12f,
                    toX = mx,
                    toY = my - mh * 0.2f,
                    progress = (impactMs / 260f).coerceIn(0f, 1f)
                )
            }
        } else if (enemyAttackMs >= 480f && enemyAttackMs <= 900f) {
            val pp = enemyAttackMs - 480f
            drawImpactBurst(canvas, playerX + offsetX + mh * 0.1f, playerY + offsetY - mh * 0.08f, mh * 0.9f, pp / 420f, enemyHit = true)
        }

        // Particles start drawing at 250 ms; each one's own bornMs and lifeMs then decide whether
        // it is visible.
        if (attackMs >= 250f) {
            drawParticles(canvas, w, h, attackMs)
        }

        // The pet caption anchors above the monster's head, and the enemy caption anchors above
        // the pet. Both are clamped to at least 16 percent of the height so the text stays inside
        // the view on short layouts.
        if (petAttackMs in 540f..1480f) {
            // 跟随怪兽头顶上浮。
            val textAnchorY = my - mh * 1.05f
            val textX = mx
            val safeY = textAnchorY.coerceAtLeast(h * 0.16f)
            drawFloatingCombatText(canvas, textX, safeY, petAttackMs, enemyMode = false)
        } else if (enemyAttackMs in 520f..1360f) {
            // 敌方飘字跟随玩家宠物上方。
            val anchorY = playerY + offsetY - min(w, h) * 0.255f * 1.05f
            val textX = playerX + offsetX
            val safeY = anchorY.coerceAtLeast(h * 0.16f)
            drawFloatingCombatText(canvas, textX, safeY, enemyAttackMs, enemyMode = true)
        }

        canvas.restore()
    }

    /**
     * Stores the pet appearance and clamps the stage to 0..5; onDraw clamps it again before
     * drawing.
     */
    fun setPet(species: SpeciesItem?, stage: Int, asleep: Boolean = false) {
        this.species = species
        this.stage = stage.coerceIn(0, 5)
        this.asleep = asleep
        invalidate()
    }

    /**
     * Draws a ring that shrinks from 1.35 to 0.8 of the radius, and six dots that spiral inward
     * from 1.5 to 0.25 of the radius while turning 4.5 rad. The shared alpha rises and falls with
     * sin(progress·π), peaking at 210 when progress is 0.5.
     */
    private fun drawChargeAura(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        radius: Float,
        progress: Float
    ) {
        paint.reset()
        paint.isAntiAlias = true
        // 光环透明度随进度先增后减
        val pulse = (kotlin.math.sin(progress * Math.PI).toFloat() * 210).toInt().coerceIn(0, 210)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4.5f
        paint.color = (pulse shl 24) or 0xF6C445
        canvas.drawCircle(cx, cy, radius * (1.35f - 0.55f * progress), paint)

        // 旋转能量点
        paint.style = Paint.Style.FILL
        for (j in 0 until 6) {
            val r = radius * (0.25f + (1f - progress) * 1.25f)
            val a = (j * (Math.PI / 3).toFloat() + progress * 4.5f)
            val ox = cx + kotlin.math.cos(a) * r
            // The vertical radius is scaled by 0.72, so the dots move on a flattened ellipse
            // around the pet.
            val oy = cy + kotlin.math.sin(a) * r * 0.72f
            val sc = 4.5f * (1f - progress * 0.35f)
            paint.color = (pulse shl 24) or (if (j % 2 == 0) 0xFFE082 else 0x5CE1E6)
            canvas.drawCircle(ox, oy, sc, paint)
        }
    }

    /**
     * Values for animMode: no animation, pet attack timeline, and enemy attack timeline.
     */
    private companion object {
        const val MODE_NONE = 0
        const val MODE_PET_ATTACK = 1
        const val MODE_ENEMY_ATTACK = 2
    }
}
