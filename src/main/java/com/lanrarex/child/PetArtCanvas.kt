/*
 * Provides time-driven animation values and low-level Canvas painting for pet and avatar art,
 * while full pet drawing goes to PetSpecRenderer. The three compute functions read timing settings
 * from PetSpecStore and turn an absolute timestamp into a position within one loop, so any
 * steadily rising clock works. Callers pass those results into the draw calls, for example a blink
 * value into drawEyes. All draw helpers write to the caller's shared Paint and leave style, color,
 * shader or stroke width changed, so callers must set what they need before the next draw.
 */
package com.lanrarex.child

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.cos
import kotlin.math.max

// ── Pet renderer bridge ──
// Spec-driven rendering is delegated to PetSpecRenderer.
// This object keeps shared low-level painting helpers.
object PetArtCanvas {
  /**
   * Maps the loop position through a cosine so progress starts at 0, peaks at 1 halfway and eases
   * back. Example: period 4000 and time 1000 give phase 0.25, cos(π/2)=0, result 0.5.
   */
  fun computeBreathProgress(timeMs: Long): Float {
    val breathe = PetSpecStore.get().animations.breathe
    // The period is clamped to at least 1 ms so the modulo and the division never see zero.
    val period = max(1L, breathe.durationMs)
    val phase = (timeMs % period).toFloat() / period.toFloat()
    return (0.5 - cos(phase * 2.0 * Math.PI) * 0.5).toFloat()
  }

  fun computeBlinkScaleY(timeMs: Long): Float {
    val blink = PetSpecStore.get().animations.blink
    val period = max(1L, blink.durationMs)
    val phase = (timeMs % period).toFloat() / period.toFloat()
    // Eyes stay fully open until holdRatio, close linearly until closeRatio, then reopen over the
    // rest of the loop. Example: hold 0.8, close 0.9, min 0.1 and phase 0.85 give t=0.5 and
    // 1-0.9*0.5=0.55.
    if (phase < blink.holdRatio) return 1f
    val closePhase = phase < blink.closeRatio
    return if (closePhase) {
      // The 0.001 floor keeps equal ratios from dividing by zero.
      val span = max(0.001f, blink.closeRatio - blink.holdRatio)
      val t = (phase - blink.holdRatio) / span
      1f - (1f - blink.minScaleY) * t
    } else {
      val span = max(0.001f, 1f - blink.closeRatio)
      val t = (phase - blink.closeRatio) / span
      blink.minScaleY + (1f - blink.minScaleY) * t
    }
  }

  fun computeEggWobbleDeg(timeMs: Long): Float {
    val wobble = PetSpecStore.get().animations.eggWobble
    val period = max(1L, wobble.durationMs)
    val phase = (timeMs % period).toFloat() / period.toFloat()
    val frames = wobble.keyframes
    // Linear interpolation between (phase, degrees) keyframe pairs, which must be sorted by phase.
    // With fewer than two keyframes the loop never runs and the result is 0.
    for (i in 0 until frames.lastIndex) {
      val a = frames[i]
      val b = frames[i + 1]
      val p0 = a.first.toFloat()
      val y0 = a.second.toFloat()
      val p1 = b.first.toFloat()
      val y1 = b.second.toFloat()
      // The i == size-2 test sends a phase past the last keyframe to the final segment, and the
      // clamp then holds its end value. A phase before the first keyframe likewise clamps to its
      // first value.
      if (phase <= p1 || i == frames.size - 2) {
        val t = ((phase - p0) / max(0.0001f, p1 - p0)).coerceIn(0f, 1f)
        return (y1 - y0) * t + y0
      }
    }
    return 0f
  }

  fun parseColorSafe(hex: String, fallback: Int = 0xFFEC9844.toInt()): Int {
    // Expands the short #RGB form to #RRGGBB, for example "#f80" to "#ff8800", because
    // Color.parseColor accepts only the long forms.
    val raw = if (hex.length == 4 && hex.startsWith("#")) {
      "#${hex[1]}${hex[1]}${hex[2]}${hex[2]}${hex[3]}${hex[3]}"
    } else hex
    // parseColor throws on malformed input, and runCatching turns that into the fallback instead
    // of a crash.
    return runCatching { Color.parseColor(raw) }.getOrElse { fallback }
  }

  fun drawMainPet(
    c: Canvas,
    stage: Int,
    cx: Float,
    cy: Float,
    r: Float,
    eating: Boolean,
    scale: Float,
    p: Paint,
    alpha: Float = 1f,
    strokePx: Float = 3.5f * scale
  ) {
    PetSpecRenderer.drawMainPet(c, stage, cx, cy, r, eating, scale, p, alpha, strokePx)
  }

  fun drawPedestal(c: Canvas, base: String, cx: Float, cy: Float, r: Float, p: Paint) {
    PetSpecRenderer.drawPedestal(c, base, cx, cy, r, p)
  }

  fun drawPetForStage(
    c: Canvas,
    stage: Int,
    cx: Float,
    cy: Float,
    r: Float,
    eating: Boolean,
    scale: Float,
    species: SpeciesItem?,
    p: Paint,
    alpha: Float = 1f,
    strokePx: Float = 3.5f * scale
  ) {
    PetSpecRenderer.drawPetForStage(c, stage, cx, cy, r, eating, scale, species, p, alpha, strokePx)
  }

  fun drawSpecies(
    c: Canvas,
    sp: SpeciesItem,
    cx: Float,
    cy: Float,
    r: Float,
    eating: Boolean,
    p: Paint
  ) {
    // Draws a species with fixed settings: eyes open, no egg wiggle, growth scale 1, no particle
    // bits and a fixed body size.
    PetSpecRenderer.drawSpecies(
      canvas = c,
      sp = sp,
      cx = cx,
      cy = cy,
      scale = r,
      sil = eating,
      withPedestal = false,
      sleep = false,
      breath = 0f,
      blinkScaleY = 1f,
      halo = null,
      scaleOverride = 1f,
      anchorX = 110f,
      anchorY = 174f,
      paint = p
    )
  }

  fun drawCircleAvatarBitmap(c: Canvas, bmp: Bitmap, cx: Float, cy: Float, r: Float, p: Paint) {
    c.save()
    val clip = Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }
    c.clipPath(clip)
    val sw = bmp.width
    val sh = bmp.height
    // Center-crops the largest square from the bitmap. Example: 300×200 gives a side of 200 and
    // src (50,0,250,200).
    val side = sw.coerceAtMost(sh)
    val srcL = (sw - side) / 2
    val srcT = (sh - side) / 2
    val srcR = srcL + side
    val srcB = srcT + side
    val src = Rect(srcL, srcT, srcR, srcB)
    val dst = RectF(cx - r, cy - r, cx + r, cy + r)
    // Clears any leftover shader so it does not replace the bitmap's pixels.
    p.shader = null
    p.style = Paint.Style.FILL
    p.isFilterBitmap = true
    c.drawBitmap(bmp, src, dst, p)
    // Restores before the border so the clip does not cut off the stroke.
    c.restore()
    p.style = Paint.Style.STROKE
    p.color = 0xFFE4D8C4.toInt()
    p.strokeWidth = kotlin.math.max(2f, r * 0.05f)
    // Insets the radius by half the stroke width so the ring sits inside r. The Paint is left in
    // STROKE style with this color.
    c.drawCircle(cx, cy, r - p.strokeWidth * 0.5f, p)
  }

  fun drawChildAvatar(c: Canvas, avatarIdx: Int, cx: Float, cy: Float, r: Float, p: Paint) {
    // An out-of-range avatar index falls back to entry 0 and does not throw.
    val safeIdx = if (avatarIdx in GrowthMeta.AVATARS.indices) avatarIdx else 0
    val a = GrowthMeta.AVATARS[safeIdx]
    // Coordinates are laid out for a radius of 30, and u scales them. At r=60, u=2, so every
    // offset doubles.
    val u = r / 30f
    c.save()
    val clip = Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }
    c.clipPath(clip)
    p.shader = null
    p.style = Paint.Style.FILL

    p.color = 0xFFFDF8EF.toInt()
    c.drawCircle(cx, cy, r, p)

    p.color = a.hair
    // Back hair is drawn before the face so the face circle covers it. Styles not listed here,
    // such as "cap", "glasses" or "beard", draw no back hair.
    when (a.style) {
      "bob" -> {
        val rr = RectF(cx - 15f * u, cy - 10f * u, cx + 15f * u, cy + 11f * u)
        c.drawRoundRect(rr, 7f * u, 7f * u, p)
      }
      "long" -> {
        val rr = RectF(cx - 16f * u, cy - 10f * u, cx + 16f * u, cy + 19f * u)
        c.drawRoundRect(rr, 8f * u, 8f * u, p)
      }
      "pigtails" -> {
        c.drawCircle(cx - 17f * u, cy - 5f * u, 6f * u, p)
        c.drawCircle(cx + 17f * u, cy - 5f * u, 6f * u, p)
        c.drawOval(RectF(cx - 22f * u, cy - 5f * u, cx - 14f * u, cy + 10f * u), p)
        c.drawOval(RectF(cx + 14f * u, cy - 5f * u, cx + 22f * u, cy + 10f * u), p)
      }
      "bun" -> {
        c.drawCircle(cx - 13f * u, cy - 16f * u, 6f * u, p)
        c.drawCircle(cx + 13f * u, cy - 16f * u, 6f * u, p)
      }
    }
    p.color = a.shirt
    c.drawOval(RectF(cx - 16f * u, cy + 9f * u, cx + 16f * u, cy + 35f * u), p)
    p.style = Paint.Style.STROKE
    p.color = 0xC0FFFFFF.toInt()
    p.strokeWidth = 2f * u
    p.strokeCap = Paint.Cap.ROUND
    val smile = Path()
    smile.moveTo(cx - 7f * u, cy + 11f * u)
    smile.quadTo(cx, cy + 16f * u, cx + 7f * u, cy + 11f * u)
    c.drawPath(smile, p)
    p.style = Paint.Style.FILL

    p.color = a.skin
    c.drawCircle(cx, cy - 6f * u, 13f * u, p)

    // The cap replaces the front hair fringe, so those two branches never both draw.
    if (a.style == "cap") {
      p.color = 0xFFE8913A.toInt()
      c.drawArc(RectF(cx - 14f * u, cy - 23f * u, cx + 14f * u, cy + 5f * u), 180f, 180f, true, p)
      p.color = 0xFFCF7924.toInt()
      c.drawRoundRect(RectF(cx - 15f * u, cy - 11f * u, cx + 17f * u, cy - 7f * u), 2f * u, 2f * u, p)
    } else {
      p.color = a.hair
      val hs = Path()
      hs.arcTo(RectF(cx - 13f * u, cy - 20f * u, cx + 13f * u, cy + 6f * u), 185f, 170f, true)
      hs.quadTo(cx + 6f * u, cy - 15f * u, cx, cy - 12f * u)
      hs.quadTo(cx - 6f * u, cy - 15f * u, cx - 13f * u, cy - 9f * u)
      hs.close()
      c.drawPath(hs, p)
    }
    p.color = 0xFF3A2F22.toInt()
    c.drawCircle(cx - 4.5f * u, cy - 6f * u, 1.8f * u, p)
    c.drawCircle(cx + 4.5f * u, cy - 6f * u, 1.8f * u, p)
    p.color = 0xFFFFFFFF.toInt()
    c.drawCircle(cx - 4f * u, cy - 6.6f * u, 0.65f * u, p)
    c.drawCircle(cx + 5f * u, cy - 6.6f * u, 0.65f * u, p)

    if (a.style == "glasses") {
      p.style = Paint.Style.STROKE
      p.color = 0xFF3A2F22.toInt()
      p.strokeWidth = 1.4f * u
      c.drawCircle(cx - 4.5f * u, cy - 6f * u, 4.1f * u, p)
      c.drawCircle(cx + 4.5f * u, cy - 6f * u, 4.1f * u, p)
      c.drawLine(cx - 0.4f * u, cy - 6f * u, cx + 0.4f * u, cy - 6f * u, p)
    }

    p.style = Paint.Style.STROKE
    p.color = 0xFF3A2F22.toInt()
    p.strokeWidth = 1.5f * u
    val brow = Path()
    brow.moveTo(cx - 4f * u, cy)
    brow.quadTo(cx, cy + 3.2f * u, cx + 4f * u, cy)
    c.drawPath(brow, p)

    if (a.style == "beard") {
      // Semi-transparent beard in the hair color, framing the mouth
      p.style = Paint.Style.FILL
      p.color = a.hair
      // Alpha is lowered only for the beard fill and then set back to 255.
      p.alpha = 215
      val beard = Path()
      beard.moveTo(cx - 11f * u, cy - 4f * u)
      beard.quadTo(cx - 11f * u, cy + 7f * u, cx, cy + 7f * u)
      beard.quadTo(cx + 11f * u, cy + 7f * u, cx + 11f * u, cy - 4f * u)
      beard.quadTo(cx + 7f * u, cy + 2f * u, cx, cy + 2f * u)
      beard.quadTo(cx - 7f * u, cy + 2f * u, cx - 11f * u, cy - 4f * u)
      beard.close()
      c.drawPath(beard, p)
      p.alpha = 255
    }
    p.style = Paint.Style.FILL

    // Cheeks use a color with partial alpha so the skin shows through.
    p.color = 0x66E87968
    c.drawOval(RectF(cx - 12.5f * u, cy - 3.6f * u, cx - 7.1f * u, cy + 0.0f * u), p)
    c.drawOval(RectF(cx + 7.1f * u, cy - 3.6f * u, cx + 12.5f * u, cy + 0.0f * u), p)
    // Ends the circular clip before the border ring, as in drawCircleAvatarBitmap. The border
    // keeps a 1.5 px minimum width on small avatars.
    c.restore()

    p.style = Paint.Style.STROKE
    p.color = 0xFFE4D8C4.toInt()
    p.strokeWidth = kotlin.math.max(1.5f, 1.4f * u)
    c.drawCircle(cx, cy, r - p.strokeWidth * 0.5f, p)
  }

  fun drawEyes(
    c: Canvas,
    leftEyeX: Float,
    rightEyeX: Float,
    eyeY: Float,
    u: Float,
    eating: Boolean,
    p: Paint,
    blinkScaleY: Float = 1f
  ) {
    // While eating, the eyes are two downward-bulging strokes, and blinkScaleY is ignored because
    // of the early return.
    if (eating) {
      p.style = Paint.Style.STROKE
      p.shader = null
      p.color = 0xFF3A2F22.toInt()
      p.strokeWidth = 2.6f * u
      p.strokeCap = Paint.Cap.ROUND
      val eyes = Path().apply {
        moveTo(leftEyeX - 7f * u, eyeY)
        quadTo(leftEyeX, eyeY + 6f * u, leftEyeX + 7f * u, eyeY)
        moveTo(rightEyeX - 7f * u, eyeY)
        quadTo(rightEyeX, eyeY + 6f * u, rightEyeX + 7f * u, eyeY)
      }
      c.drawPath(eyes, p)
      return
    }

    // Clamped at 0.08 so a closed eye still shows as a thin sliver.
    val s = blinkScaleY.coerceIn(0.08f, 1f)
    p.style = Paint.Style.FILL
    // Each eye gets its own save/restore, so the vertical squash is centered on eyeY and does not
    // carry over to the next eye.
    listOf(leftEyeX, rightEyeX).forEach { ex ->
      c.save()
      if (s < 0.999f) {
        // Scaling is skipped when the value is essentially 1.
        c.scale(1f, s, ex, eyeY)
      }
      p.color = 0xFF000000.toInt()
      p.shader = RadialGradient(
        ex - 2f * u,
        eyeY - 3f * u,
        12f * u,
        intArrayOf(0xFF7C5630.toInt(), 0xFF4A3220.toInt(), 0xFF281B10.toInt()),
        floatArrayOf(0f, 0.5f, 1f),
        Shader.TileMode.CLAMP
      )
      c.drawOval(RectF(ex - 8f * u, eyeY - 10f * u, ex + 8f * u, eyeY + 10f * u), p)
      // The gradient must be cleared, or the white highlights would be painted with it.
      p.shader = null
      p.color = 0xFFFFFFFF.toInt()
      c.drawCircle(ex - 3.2f * u, eyeY - 4f * u, 3f * u, p)
      p.color = 0xE0FFFFFF.toInt()
      c.drawCircle(ex + 3.2f * u, eyeY + 4f * u, 1.5f * u, p)
      c.restore()
    }
    p.color = 0xFF000000.toInt()
  }
}
