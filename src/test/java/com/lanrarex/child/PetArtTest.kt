/*
 * Draws PetStageView and SpeciesThumbView into the Fills canvas and compares the sets of solid
 * colours each drawing used. Fills overrides the oval, circle, path and round-rect draws to record
 * only plain fills, and ignores text. stage lays out a 440×400 view, sets the growth stage and
 * species, and draws it. Expected colours are built with Color.parseColor, so they compare as ARGB
 * ints.
 */
package com.lanrarex.child

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Draws the pet views from assets/pet-spec.json onto a canvas that notes every filled colour. */
@RunWith(RobolectricTestRunner::class)
class PetArtTest {

    private class Fills : Canvas() {
        val colors = mutableSetOf<Int>()
        /**
         * Strokes and shader fills are skipped, so a colour that appears only in a gradient never
         * shows up in the set.
         */
        private fun note(p: Paint) { if (p.style == Paint.Style.FILL && p.shader == null) colors += p.color }
        override fun drawOval(oval: RectF, paint: Paint) = note(paint)
        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) = note(paint)
        override fun drawPath(path: Path, paint: Paint) = note(paint)
        override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) = note(paint)
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {}
    }

    private val ctx get() = RuntimeEnvironment.getApplication()
    private val dragon = SpeciesItem("b2", "小火龙", "#e4572e", "round", "crown", "dragon", "smile", "sand", "")
    private val bear = SpeciesItem("b4", "雪球熊", "#dfe9f5", "round", "scarf", "puff", "smile", "snow", "")

    private fun stage(stage: Int, sp: SpeciesItem?): Set<Int> {
        val v = PetStageView(ctx)
        // The view needs a non-zero size before drawing so that its shapes have bounds.
        v.layout(0, 0, 440, 400)
        v.setPetState(stage, false, sp)
        return Fills().also { v.draw(it) }.colors
    }

    private fun c(hex: String) = android.graphics.Color.parseColor(hex)

    @Test
    fun speciesAndStagesDrawInTheirOwnColours() {
        // Grown species wear their body colour on their base; the egg a pale tint of it.
        val grownDragon = stage(3, dragon)
        assertTrue(grownDragon.containsAll(listOf(c("#e4572e"), c("#ecd08f"))))
        assertTrue(stage(3, bear).containsAll(listOf(c("#dfe9f5"), c("#eef4fb"))))
        assertFalse(stage(3, bear).contains(c("#e4572e")))
        val egg = stage(0, dragon)
        assertTrue(egg.contains(android.graphics.Color.rgb(247, 207, 196)))
        assertFalse(egg.contains(c("#e4572e")))
        // The main pet changes colour as it grows.
        assertTrue(stage(1, null).contains(c("#f6c08a")))
        assertTrue(stage(5, null).contains(c("#c46f1f")))
        assertFalse(stage(5, null).contains(c("#f6c08a")))

        // An unowned species in the Dex is a grey silhouette, an owned one in colour.
        val thumb = SpeciesThumbView(ctx).apply { layout(0, 0, 212, 184) }
        // The assertions show that true draws the grey silhouette without the body colour, and
        // false draws the body colour.
        thumb.setSpecies(dragon, true)
        val sil = Fills().also { thumb.draw(it) }.colors
        assertTrue(sil.contains(0xFFBFB8AC.toInt()))
        assertFalse(sil.contains(c("#e4572e")))
        thumb.setSpecies(dragon, false)
        assertTrue(Fills().also { thumb.draw(it) }.colors.contains(c("#e4572e")))
    }
}
