/*
 * Draws pets onto an Android Canvas from the spec document returned by PetSpecStore.get(), mapping
 * SVG-style viewBox coordinates to canvas pixels through RenderCtx. drawPetForStage is the entry
 * point. It sends the main pet to drawMainPet, draws the egg and hatchling stages straight from
 * speciesTemplate, and hands later stages to drawSpecies with that stage's rule applied. All
 * drawing funnels into drawShape, which walks nested groups, applies breathing or egg-wobble
 * transforms, and resolves "@" tokens, literal colors and "grad:" gradients. Every draw mutates
 * the one caller-supplied Paint, so branches reset shader and style before use, and every canvas
 * save must stay paired with its restore.
 */
package com.lanrarex.child

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 统一渲染器：按 PetSpecDoc 描述绘制所有宠物。
 */
object PetSpecRenderer {

    data class RenderCtx(
        val doc: PetSpecStore.PetSpecDoc,
        val cx: Float,
        val cy: Float,
        val scale: Float,
        val sleep: Boolean,
        val sil: Boolean,
        val breath: Float,
        val blinkScaleY: Float,
        val eggWobbleDeg: Float,
        val tokens: Map<String, Int>,
        val paint: Paint
    ) {
        /**
         * Read from the document on every access; the viewBox origin is the spec point that lands
         * exactly on (cx, cy).
         */
        val ox get() = doc.viewBox.originX
        val oy get() = doc.viewBox.originY

        // SVG 坐标 → 画布坐标
        fun tx(x: Float) = cx + (x - ox) * scale
        /**
         * Example: with originX 0, cx 100 and scale 2, spec x 50 maps to 100 + 50 * 2 = 200; ty
         * works the same way on the vertical axis.
         */
        fun ty(y: Float) = cy + (y - oy) * scale
    }

    /**
     * Picks the rendering path by species and stage; stage 0 or below is the egg, 1 is the clipped
     * hatchling, and 2 and up use the full species template.
     */
    fun drawPetForStage(
        canvas: Canvas, stage: Int,
        cx: Float, cy: Float, scale: Float,
        sleep: Boolean, breath: Float,
        sp: SpeciesItem?,
        paint: Paint,
        blinkScaleY: Float = 1f,
        eggWobbleDeg: Float = 0f
    ) {
        // A null species or the id "b0" means the main pet, which has its own spec-driven stages.
        if (sp == null || sp.id == "b0") {
            drawMainPet(canvas, stage, cx, cy, scale, sleep, breath, paint, blinkScaleY, eggWobbleDeg)
            return
        }
        val doc = PetSpecStore.get()
        val st = doc.speciesTemplate
        val bodyC = PetArtCanvas.parseColorSafe(sp.color)
        // From stage 4 on a grass base is shown as sand, and a blank base falls back to grass.
        val baseId = if (stage >= 4 && sp.base == "grass") "sand" else sp.base.ifBlank { "grass" }
        // Negative stages also land here; the group is tagged "egg" so drawShape rotates it by
        // eggWobbleDeg.
        if (stage <= 0) {
            // Tints mix the body color toward white, e.g. red 100 at 0.72 becomes 100 * 0.28 + 255
            // * 0.72 = 211.6, truncated to 211.
            val tokens = mapOf(
                "@body" to bodyC,
                "@bodyTint72" to blendWithWhite(bodyC, 0.72f),
                "@bodyTint35" to blendWithWhite(bodyC, 0.35f),
                "@bodyTint12" to blendWithWhite(bodyC, 0.12f)
            )
            val ctx = RenderCtx(doc, cx, cy, scale, sleep, false, breath, blinkScaleY, eggWobbleDeg, tokens, paint)
            drawPedestalSpec(canvas, baseId, ctx)
            drawShape(canvas, PetSpecStore.ShapeSpec.Group("egg", st.stage0Shapes), ctx)
            return
        }
        if (stage == 1) {
            val tokens = mapOf("@body" to bodyC)
            // The hatchling never wobbles, so eggWobbleDeg is forced to 0 here.
            val ctx = RenderCtx(doc, cx, cy, scale, sleep, false, breath, blinkScaleY, 0f, tokens, paint)
            drawPedestalSpec(canvas, baseId, ctx)
            val s1 = st.stage1
            // The clip rectangle is given in spec coordinates and converted with the same mapping
            // as the shapes.
            val clipR = RectF(ctx.tx(s1.clip.left), ctx.ty(s1.clip.top), ctx.tx(s1.clip.right), ctx.ty(s1.clip.bottom))
            val items = mutableListOf<PetSpecStore.ShapeSpec>()
            // An unknown ear adds nothing, while an unknown mouth falls back to "smile" and then
            // to nothing.
            items += s1.ears[sp.ear] ?: emptyList()
            if (sp.ahoge > 0) items += s1.ahoge
            items += s1.head
            items += (s1.mouths[sp.mouth] ?: s1.mouths["smile"] ?: emptyList())
            // clip 内画 ear/ahoge/head/mouth，shell 在 clip 外画
            val anim = ctx.doc.animations.breathe
            // The outer save holds the breathing scale, so clipped parts and shell breathe
            // together. Example: with maxScaleX 1.1 and breath 0.5 the x scale is 1 + 0.1 * 0.5 =
            // 1.05.
            canvas.save()
            if (breath > 0f)
                canvas.scale(1f + (anim.maxScaleX - 1f) * breath,
                    1f - (1f - anim.minScaleY) * breath,
                    ctx.tx(anim.originX), ctx.ty(anim.originY))
            // The clip gets its own save so the restore after drawing the head removes it while
            // keeping the breathing scale.
            canvas.save(); canvas.clipRect(clipR)
            drawShapes(canvas, items, ctx)
            canvas.restore()
            // The shell is drawn after the clip is lifted, so it sits on top and is not cut off.
            drawShapes(canvas, s1.shell, ctx)
            canvas.restore()
            return
        }
        // Stages above 5 share the stage-5 rule, e.g. stage 7 uses sLv 5.
        val sLv = if (stage <= 5) stage else 5
        val rule = st.stageRules[sLv]
        // Accessory precedence: the rule's overrideAcc wins; fallbackAcc applies only when the
        // species has none (blank or "none"); otherwise the species keeps its own.
        val acc = when {
            rule?.overrideAcc != null -> rule.overrideAcc
            !rule?.fallbackAcc.isNullOrBlank() && (sp.acc.isBlank() || sp.acc == "none") -> rule!!.fallbackAcc!!
            else -> sp.acc
        }
        // A "wing" tail is swapped for the rule's wingToTail when the rule sets one; other tails
        // are untouched.
        val tail = when {
            rule?.wingToTail != null && sp.tail == "wing" -> rule.wingToTail
            else -> sp.tail
        }
        // The copy carries the resolved accessory, tail and stage-adjusted base, while the crown
        // test below still reads the species' own accessory.
        val stageSpecies = sp.copy(acc = acc, tail = tail, base = baseId)
        // A crown is forced by addCrown, or added by crownIfNoAcc only when the species has no
        // accessory.
        val wantCrown = rule?.addCrown == true ||
            (rule?.crownIfNoAcc == true && (sp.acc.isBlank() || sp.acc == "none"))
        // No style is resolved when the template defines no crowns, so drawSpecies then draws
        // none.
        val crownStyle = if (wantCrown && st.crowns.isNotEmpty()) resolveCrownStyle(sp, doc) else null
        // Always colored and with a pedestal; the anchor defaults apply only when the rule is
        // missing or leaves them unset.
        drawSpecies(
            canvas, stageSpecies, cx, cy, scale, false, true, sleep, breath, blinkScaleY,
            halo = st.haloByLv[sLv],
            scaleOverride = rule?.scale,
            anchorX = rule?.anchorX ?: 110f,
            anchorY = rule?.anchorY ?: 174f,
            paint = paint,
            addFairyWings = rule?.addFairyWings == true,
            crownStyle = crownStyle,
            overlay = rule?.overlay
        )
    }

    /**
     * 皇冠样式：优先使用物种专属配置，否则按耳朵/配饰/底座/尾巴推断。
     */
    fun resolveCrownStyle(sp: SpeciesItem, doc: PetSpecStore.PetSpecDoc = PetSpecStore.get()): String {
        // A per-species entry wins; a blank entry counts as absent.
        doc.speciesTemplate.crownBySpecies[sp.id]?.takeIf { it.isNotBlank() }?.let { return it }
        // Branches are tested in order and the first match wins, e.g. a unicorn ear on a snow base
        // gives "tiara", not "frost".
        return when {
            sp.ear == "unicorn" || sp.acc == "bow" -> "tiara"
            sp.base == "snow" || sp.ear == "tall" -> "frost"
            sp.acc == "crown" -> "flame"
            sp.tail == "dragon" || sp.base == "sand" -> "emerald"
            sp.base == "cloud" || sp.acc == "star" -> "starlight"
            else -> "classic"
        }
    }

    /**
     * Builds one list of body parts in paint order and draws it as a single group, with the tail
     * drawn separately outside the breathing transform.
     */
    fun drawSpecies(
        canvas: Canvas, sp: SpeciesItem,
        cx: Float, cy: Float, scale: Float,
        sil: Boolean, withPedestal: Boolean, sleep: Boolean,
        breath: Float, blinkScaleY: Float,
        halo: PetSpecStore.HaloSpec?, scaleOverride: Float?, anchorX: Float, anchorY: Float,
        paint: Paint,
        addFairyWings: Boolean = false,
        crownStyle: String? = null,
        overlay: String? = null
    ) {
        val doc = PetSpecStore.get()
        val st = doc.speciesTemplate
        // In silhouette mode body and accessory share one neutral grey; otherwise "scarf" and
        // "bow" get fixed colors and every other accessory a shared default.
        val bodyC = if (sil) 0xFFBFB8AC.toInt() else PetArtCanvas.parseColorSafe(sp.color)
        val accC = if (sil) 0xFFBFB8AC.toInt()
            else when (sp.acc) { "scarf" -> 0xFFC95742.toInt(); "bow" -> 0xFFE2758E.toInt(); else -> 0xFFF2C44D.toInt() }
        val tokens = mapOf("@body" to bodyC, "@acc" to accC)

        val ctx = RenderCtx(doc, cx, cy, scale, sleep, sil, breath, blinkScaleY, 0f, tokens, paint)

        // A null animation tag means the group never breathes in silhouette mode.
        val anim = if (sil) null else "breathe"
        // Pedestal, halo and overlay are drawn first so they sit behind the pet; all three are
        // skipped in silhouette mode.
        if (withPedestal && !sil) {
            drawPedestalSpec(canvas, sp.base.ifBlank { "grass" }, ctx)
        }
        // 光环
        if (halo != null && !sil) drawHalo(canvas, halo, ctx)
        // stage overlay（在角色身后画）
        if (!overlay.isNullOrBlank() && !sil) {
            // An overlay name missing from the template draws nothing.
            st.stageOverlays[overlay]?.let { drawShapes(canvas, it, ctx) }
        }

        // An unknown tail draws nothing; an unknown ear falls back to "round" and then to nothing.
        val tailShapes = st.tails[sp.tail] ?: emptyList()
        val earShapes = st.ears[sp.ear] ?: st.ears["round"] ?: emptyList()
        val children = mutableListOf<PetSpecStore.ShapeSpec>()

        // Fairy wings are skipped when the species already has a wing tail; added first, they sit
        // behind ears and body.
        if (addFairyWings && !sil && sp.tail != "wing") {
            children += st.adultWings
        }
        children += earShapes
        if (sp.ahoge > 0) children += st.ahoge
        children += st.body
        // Silhouettes replace face and mouth with silhouetteMark.
        if (!sil) {
            children += st.face
            children += (st.mouths[sp.mouth] ?: st.mouths["smile"] ?: emptyList())
        } else {
            children += st.silhouetteMark
        }
        val crownShapes =
            if (!crownStyle.isNullOrBlank() && !sil)
                // An unknown crown style falls back to "classic".
                st.crowns[crownStyle] ?: st.crowns["classic"] ?: emptyList()
            else emptyList()
        // 配饰为 crown 且已有皇冠形状时由皇冠代替，否则照常画配饰
        if (crownShapes.isEmpty() || sp.acc != "crown") {
            children += (st.accessories[sp.acc] ?: emptyList())
        }
        children += crownShapes

        // The save also covers the tail, so scaleOverride enlarges tail and body alike around the
        // mapped anchor; a value of 1 skips the scale.
        canvas.save()
        if (scaleOverride != null && scaleOverride != 1f)
            canvas.scale(scaleOverride, scaleOverride, ctx.tx(anchorX), ctx.ty(anchorY))
        // 尾巴（移出呼吸动画）
        drawShapes(canvas, tailShapes, ctx)
        // 身体 + 耳 + 表情 + 皇冠（整体呼吸；anim=null forms skip breathing）
        drawShape(canvas, PetSpecStore.ShapeSpec.Group(anim, children), ctx)
        canvas.restore()
    }

    /**
     * 主宠物各 stage 渲染，走 mainPetStages spec 驱动。
     */
    fun drawMainPet(
        canvas: Canvas, stage: Int,
        cx: Float, cy: Float, scale: Float,
        sleep: Boolean, breath: Float,
        paint: Paint,
        blinkScaleY: Float = 1f,
        eggWobbleDeg: Float = 0f
    ) {
        val doc = PetSpecStore.get()
        // Stage is clamped to 0..5; if that entry is missing stage 5 is used, and if it is also
        // missing nothing is drawn.
        val ms = doc.mainPetStages[stage.coerceIn(0, 5)] ?: doc.mainPetStages[5] ?: return
        // No species tokens exist here, so any "@" token outside the pedestal resolves to the
        // neutral grey.
        val ctx = RenderCtx(doc, cx, cy, scale, sleep, false, breath, blinkScaleY, eggWobbleDeg,
            tokens = emptyMap(), paint = paint)
        drawPedestalSpec(canvas, ms.base, ctx)
        ms.halo?.let { drawHalo(canvas, it, ctx) }
        drawShape(canvas, PetSpecStore.ShapeSpec.Group(ms.groupAnim, ms.shapes), ctx)
    }

    /**
     * Adds the palette's pedestal tokens on top of the caller's tokens and draws with a copied
     * context; an unknown base uses the grass palette, and with no grass palette nothing is drawn.
     */
    private fun drawPedestalSpec(canvas: Canvas, base: String, ctx: RenderCtx) {
        val doc = ctx.doc
        val pal = doc.pedestals.palettes[base] ?: doc.pedestals.palettes["grass"] ?: return
        val merged = ctx.tokens + mapOf(
            "@pedFill" to PetArtCanvas.parseColorSafe(pal.fill),
            "@pedStroke" to PetArtCanvas.parseColorSafe(pal.stroke),
            "@pedDot" to PetArtCanvas.parseColorSafe(pal.dot)
        )
        drawShapes(canvas, doc.pedestals.shapes, ctx.copy(tokens = merged))
    }

    /** 用基座规格绘制 Canvas 基座。 */
    fun drawPedestal(canvas: Canvas, base: String, cx: Float, usedTopY: Float, scale: Float, paint: Paint) {
        // Draws only the pedestal, placing it by a top edge in canvas pixels instead of a center
        // point.
        val doc = PetSpecStore.get()
        val pal = doc.pedestals.palettes[base] ?: doc.pedestals.palettes["grass"] ?: return
        val originY = doc.viewBox.originY
        // The origin is chosen so spec y 176 lands on usedTopY: ty(176) = oy + (176 - originY) *
        // scale = usedTopY. Example: usedTopY 300, originY 100, scale 2 gives oy = 300 - 152 =
        // 148.
        val oy = usedTopY - (176f - originY) * scale
        val tokens = mapOf(
            "@pedFill" to PetArtCanvas.parseColorSafe(pal.fill),
            "@pedStroke" to PetArtCanvas.parseColorSafe(pal.stroke),
            "@pedDot" to PetArtCanvas.parseColorSafe(pal.dot)
        )
        // Awake, not silhouetted, not breathing and not blinking, since only static pedestal
        // shapes are drawn.
        val ctx = RenderCtx(doc, cx, oy, scale, false, false, 0f, 1f, 0f, tokens, paint)
        drawShapes(canvas, doc.pedestals.shapes, ctx)
    }

    private fun drawHalo(canvas: Canvas, halo: PetSpecStore.HaloSpec, ctx: RenderCtx) {
        val p = ctx.paint
        // A shader left by an earlier gradient shape would override the flat color, so it is
        // cleared first.
        p.shader = null; p.style = Paint.Style.FILL
        p.color = applyOpacity(PetArtCanvas.parseColorSafe(halo.fill), halo.opacity)
        canvas.drawCircle(ctx.tx(halo.cx), ctx.ty(halo.cy), halo.r * ctx.scale, p)
    }

    private fun drawShapes(canvas: Canvas, list: List<PetSpecStore.ShapeSpec>, ctx: RenderCtx) {
        for (s in list) drawShape(canvas, s, ctx)
    }

    /**
     * Draws one spec node; groups recurse, and the shared paint is left with no shader and FILL
     * style after each fill or stroke.
     */
    private fun drawShape(canvas: Canvas, spec: PetSpecStore.ShapeSpec, ctx: RenderCtx) {
        val when_ = spec.whenCond
        // "awake" shapes are hidden while sleeping, "sil" shapes appear only in silhouette mode,
        // and "normal" shapes only outside it; any other condition always draws.
        if (when_ == "awake" && ctx.sleep) return
        if (when_ == "sil" && !ctx.sil) return
        if (when_ == "normal" && ctx.sil) return
        val p = ctx.paint
        when (spec) {
            is PetSpecStore.ShapeSpec.Group -> {
                // The save/restore keeps a group's transform on its own children; breathing is
                // checked first, so a group never both breathes and wobbles.
                canvas.save()
                // 呼吸变换
                if (!ctx.sil && spec.anim == "breathe" && ctx.breath > 0f) {
                    val b = ctx.doc.animations.breathe
                    val sx = 1f + (b.maxScaleX - 1f) * ctx.breath
                    val sy = 1f - (1f - b.minScaleY) * ctx.breath
                    canvas.scale(sx, sy, ctx.tx(b.originX), ctx.ty(b.originY))
                }
                else if (!ctx.sil && spec.anim == "egg" && ctx.eggWobbleDeg != 0f) {
                    val e = ctx.doc.animations.eggWobble
                    canvas.rotate(ctx.eggWobbleDeg, ctx.tx(e.pivotX), ctx.ty(e.pivotY))
                }
                drawShapes(canvas, spec.children, ctx)
                canvas.restore()
            }
            is PetSpecStore.ShapeSpec.Ellipse -> {
                // The ellipse's bounding box in canvas pixels; it also positions any gradient.
                val ecx = ctx.tx(spec.cx); val ecy = ctx.ty(spec.cy)
                val rx = spec.rx * ctx.scale; val ry = spec.ry * ctx.scale
                val rect = RectF(ecx - rx, ecy - ry, ecx + rx, ecy + ry)
                canvas.save()
                // Rotation is about its own mapped pivot and is undone by the restore after
                // drawing.
                if (spec.rotDeg != null)
                    canvas.rotate(spec.rotDeg, ctx.tx(spec.rotX), ctx.ty(spec.rotY))
                // silFill replaces the fill only in silhouette mode and only when set.
                val fillTok = if (ctx.sil && spec.silFill != null) spec.silFill else spec.fill
                val strokeTok = spec.stroke
                if (fillTok != null) {
                    p.style = Paint.Style.FILL
                    // The name after "grad:" is looked up in doc.gradients; an unknown name falls
                    // back to a flat grey at the shape's opacity.
                    if (fillTok.startsWith("grad:")) {
                        val gname = fillTok.substring(5)
                        val shader = buildRadialShader(gname, rect, ctx)
                        if (shader != null) {
                            // The color only carries alpha here: the shader supplies the hues and
                            // the paint's alpha scales them by the shape's opacity.
                            p.color = applyOpacity(0xFF000000.toInt(), spec.opacity)
                            p.shader = shader
                        } else {
                            p.shader = null
                            p.color = applyOpacity(0xFF888888.toInt(), spec.opacity)
                        }
                    } else {
                        p.shader = null
                        p.color = resolveColor(fillTok, spec.opacity, ctx) ?: 0
                    }
                    canvas.drawOval(rect, p)
                    // Cleared right after drawing so the gradient does not leak into the stroke or
                    // the next shape.
                    p.shader = null
                }
                if (strokeTok != null) {
                    p.shader = null
                    // Strokes use the shape's opacity, scale width with the canvas, use butt caps
                    // and return the paint to FILL afterwards.
                    p.style = Paint.Style.STROKE
                    p.color = resolveColor(strokeTok, spec.opacity, ctx) ?: 0
                    p.strokeWidth = spec.sw * ctx.scale
                    p.strokeCap = Paint.Cap.BUTT
                    canvas.drawOval(rect, p)
                    p.style = Paint.Style.FILL
                }
                canvas.restore()
            }
            is PetSpecStore.ShapeSpec.Circle -> {
                val ccx = ctx.tx(spec.cx); val ccy = ctx.ty(spec.cy)
                val r = spec.r * ctx.scale
                // The circle's bounding box is used only to place a gradient.
                val rect = RectF(ccx - r, ccy - r, ccx + r, ccy + r)
                val fillTok = if (ctx.sil && spec.silFill != null) spec.silFill else spec.fill
                val strokeTok = spec.stroke
                if (fillTok != null) {
                    p.style = Paint.Style.FILL
                    // grad: 前缀用 RadialGradient shader
                    if (fillTok.startsWith("grad:")) {
                        val name = fillTok.substring(5)
                        val shader = buildRadialShader(name, rect, ctx)
                        if (shader != null) {
                            p.color = applyOpacity(0xFF000000.toInt(), spec.opacity)
                            p.shader = shader
                        } else {
                            p.shader = null
                            p.color = applyOpacity(0xFF888888.toInt(), spec.opacity)
                        }
                    } else {
                        p.shader = null
                        p.color = resolveColor(fillTok, spec.opacity, ctx) ?: 0
                    }
                    canvas.drawCircle(ccx, ccy, r, p)
                    p.shader = null
                }
                if (strokeTok != null) {
                    p.shader = null
                    p.style = Paint.Style.STROKE
                    p.color = resolveColor(strokeTok, spec.opacity, ctx) ?: 0
                    p.strokeWidth = spec.sw * ctx.scale
                    p.strokeCap = Paint.Cap.BUTT
                    canvas.drawCircle(ccx, ccy, r, p)
                    p.style = Paint.Style.FILL
                }
            }
            is PetSpecStore.ShapeSpec.RoundRect -> {
                val l = ctx.tx(spec.x); val t = ctx.ty(spec.y)
                // x and y are the top-left corner; width, height and corner radius scale by the
                // same factor.
                val rect = RectF(l, t, l + spec.w * ctx.scale, t + spec.h * ctx.scale)
                val r = spec.rx * ctx.scale
                val fillTok = if (ctx.sil && spec.silFill != null) spec.silFill else spec.fill
                val strokeTok = spec.stroke
                if (fillTok != null) {
                    p.style = Paint.Style.FILL
                    if (fillTok.startsWith("grad:")) {
                        val name = fillTok.substring(5)
                        val shader = buildRadialShader(name, rect, ctx)
                        if (shader != null) {
                            p.color = applyOpacity(0xFF000000.toInt(), spec.opacity)
                            p.shader = shader
                        } else {
                            p.shader = null
                            p.color = applyOpacity(0xFF888888.toInt(), spec.opacity)
                        }
                    } else {
                        p.shader = null
                        p.color = resolveColor(fillTok, spec.opacity, ctx) ?: 0
                    }
                    canvas.drawRoundRect(rect, r, r, p)
                    p.shader = null
                }
                if (strokeTok != null) {
                    p.shader = null
                    p.style = Paint.Style.STROKE
                    p.color = resolveColor(strokeTok, spec.opacity, ctx) ?: 0
                    p.strokeWidth = spec.sw * ctx.scale
                    p.strokeCap = Paint.Cap.BUTT
                    canvas.drawRoundRect(rect, r, r, p)
                    p.style = Paint.Style.FILL
                }
            }
            is PetSpecStore.ShapeSpec.VectorPath -> {
                // 向量路径：用 SvgPathParser 构建 Path，按 fill/stroke 绘制
                val path = SvgPathParser.INSTANCE.buildAndroidPath(
                    spec.cmds, ctx.ox, ctx.oy, ctx.cx, ctx.cy, ctx.scale
                )
                // The gradient box comes from the spec's declared bounds, not from measuring the
                // built path.
                val pRect = RectF(
                    ctx.tx(spec.bounds.left), ctx.ty(spec.bounds.top),
                    ctx.tx(spec.bounds.right), ctx.ty(spec.bounds.bottom)
                )
                canvas.save()
                if (spec.rotDeg != null)
                    canvas.rotate(spec.rotDeg, ctx.tx(spec.rotX), ctx.ty(spec.rotY))
                val fillTok = if (ctx.sil && spec.silFill != null) spec.silFill else spec.fill
                val strokeTok = spec.stroke
                if (fillTok != null) {
                    p.style = Paint.Style.FILL
                    if (fillTok.startsWith("grad:")) {
                        val gname = fillTok.substring(5)
                        val shader = buildRadialShader(gname, pRect, ctx)
                        if (shader != null) {
                            p.color = applyOpacity(0xFF000000.toInt(), spec.opacity)
                            p.shader = shader
                        } else {
                            p.shader = null
                            p.color = applyOpacity(0xFF888888.toInt(), spec.opacity)
                        }
                    } else {
                        p.shader = null
                        p.color = resolveColor(fillTok, spec.opacity, ctx) ?: 0
                    }
                    canvas.drawPath(path, p)
                    p.shader = null
                }
                if (strokeTok != null) {
                    p.shader = null
                    p.style = Paint.Style.STROKE
                    p.color = resolveColor(strokeTok, spec.opacity, ctx) ?: 0
                    p.strokeWidth = spec.sw * ctx.scale
                    // Only vector paths honor a round cap; every other stroke uses butt caps.
                    p.strokeCap = if (spec.cap == "round") Paint.Cap.ROUND else Paint.Cap.BUTT
                    canvas.drawPath(path, p)
                    p.style = Paint.Style.FILL
                }
                canvas.restore()
            }
            is PetSpecStore.ShapeSpec.Eyes -> {
                // Eyes are drawn by PetArtCanvas, which receives the sleep flag and blink squash;
                // the shape's fill, stroke and opacity are not used.
                PetArtCanvas.drawEyes(
                    canvas, ctx.tx(spec.x1), ctx.tx(spec.x2), ctx.ty(spec.y),
                    ctx.scale, ctx.sleep, p, ctx.blinkScaleY
                )
            }
            is PetSpecStore.ShapeSpec.TextLabel -> {
                p.shader = null
                p.style = Paint.Style.FILL
                // A missing fill falls back to a fixed label grey at full opacity.
                p.color = resolveColor(spec.fill, 1f, ctx) ?: 0xFF8D8578.toInt()
                p.textSize = spec.size * ctx.scale
                p.textAlign = Paint.Align.CENTER
                // Fake bold is switched off right after so it does not carry into later text on
                // the shared paint.
                p.isFakeBoldText = true
                canvas.drawText(spec.text, ctx.tx(spec.x), ctx.ty(spec.y), p)
                p.isFakeBoldText = false
            }
            else -> {}
        }
    }

    /**
     * Turns a token into ARGB: "@" keys come from ctx.tokens, anything else is parsed as a color,
     * and the shape's opacity is then applied; null in gives null out.
     */
    private fun resolveColor(tok: String?, opacity: Float, ctx: RenderCtx): Int? {
        if (tok == null) return null
        val raw = if (tok.startsWith("@")) {
            // sil 模式下 @body/@acc/@bodyTint 强制中性灰
            if (ctx.sil && (tok == "@body" || tok == "@acc" || tok.startsWith("@bodyTint")))
                0xFFBFB8AC.toInt()
            else
                ctx.tokens[tok] ?: 0xFFBFB8AC.toInt()
        } else {
            // Only the exact lowercase literal is matched here; every other literal goes to
            // parseColorSafe.
            if (ctx.sil && tok == "#bfb8ac") 0xFFBFB8AC.toInt()
            else PetArtCanvas.parseColorSafe(tok)
        }
        return applyOpacity(raw, opacity)
    }

    private fun applyOpacity(c: Int, opacity: Float): Int {
        // Near-full opacity returns the color unchanged. Otherwise alpha scales, e.g. alpha 255 at
        // 0.5 gives 127.5, rounded to 128.
        if (opacity >= 0.999f) return c
        val a = (Color.alpha(c) * opacity.coerceIn(0f, 1f)).roundToInt()
        return Color.argb(a.coerceIn(0, 255), Color.red(c), Color.green(c), Color.blue(c))
    }

    private fun blendWithWhite(c: Int, fraction: Float): Int {
        val f = fraction.coerceIn(0f, 1f)
        val inv = 1f - f
        // Alpha is dropped, so the result is always opaque.
        val r = (Color.red(c) * inv + 255f * f).toInt()
        val g = (Color.green(c) * inv + 255f * f).toInt()
        val b = (Color.blue(c) * inv + 255f * f).toInt()
        return Color.rgb(r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255))
    }

    // 按名查找 gradient → 构建 RadialGradient shader
    private fun buildRadialShader(name: String, rect: RectF, ctx: RenderCtx): RadialGradient? {
        // The gradient's cx, cy and r are fractions of the box, e.g. a 40 by 20 box at left 0 with
        // cx 0.5 and r 0.6 centers at x 20 with radius 0.6 * 40 = 24.
        val g = ctx.doc.gradients[name] ?: return null
        // Sizes and radius are floored at 1 because RadialGradient rejects a radius of zero or
        // less.
        val w = max(1f, rect.width())
        val h = max(1f, rect.height())
        val cx = rect.left + g.cx * w
        val cy = rect.top + g.cy * h
        val baseSize = max(w, h)
        val radius = max(1f, g.r * baseSize)
        val colors = IntArray(g.stops.size)
        val positions = FloatArray(g.stops.size)
        for (i in 0 until g.stops.size) {
            val stop = g.stops[i]
            // Stops go through resolveColor, so tokens and silhouette grey apply, with each stop's
            // alpha used as its opacity.
            colors[i] = resolveColor(stop.colorToken, stop.alpha, ctx) ?: 0
            positions[i] = stop.offset
        }
        // CLAMP repeats the edge stop colors beyond the radius.
        return RadialGradient(cx, cy, radius, colors, positions, Shader.TileMode.CLAMP)
    }
}
