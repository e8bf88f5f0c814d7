package com.lanrarex.child

import android.graphics.RectF
import com.lanrarex.child.PetSpecStore.PathCmd.Arc
import com.lanrarex.child.PetSpecStore.PathCmd.Close
import com.lanrarex.child.PetSpecStore.PathCmd.Line
import com.lanrarex.child.PetSpecStore.PathCmd.Move
import com.lanrarex.child.PetSpecStore.PathCmd.Quad
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SvgPathParserTest {

    private val svg = SvgPathParser.INSTANCE

    private fun bounds(d: String, ox: Float = 0f, oy: Float = 0f, cx: Float = 0f, cy: Float = 0f, scale: Float = 1f): RectF {
        // The renderer passes the viewBox origin as the minimum and the canvas centre as the offset.
        val path = svg.buildAndroidPath(svg.parse(d), ox, oy, cx, cy, scale)
        return RectF().also { path.computeBounds(it, true) }
    }

    @Test
    fun parsesMeasuresAndDrawsAPath() {
        val cmds = svg.parse("M10 20 l5 0 0 5 z l5 5")
        assertEquals(listOf(Move(10f, 20f), Line(15f, 20f), Line(15f, 25f), Close, Line(15f, 25f)), cmds)
        assertEquals(PetSpecStore.SpecBox(10f, 20f, 15f, 25f), svg.computeBounds(cmds))

        // Spec x maps to cx + (x - ox) * scale: (10..15, 20..25) with origin (10, 20), centre (100, 50), scale 2.
        assertEquals(RectF(100f, 50f, 110f, 60f), bounds("M10 20 l5 0 0 5 z", ox = 10f, oy = 20f, cx = 100f, cy = 50f, scale = 2f))
    }

    @Test
    fun commandForms() {
        // Implicit line-tos after a move, H/V, packed signs, relative quads.
        assertEquals(listOf(Move(0f, 0f), Line(10f, 10f), Line(12f, 8f)), svg.parse("M0 0 10 10 l2-2"))
        assertEquals(listOf(Move(1f, 2f), Line(5f, 2f), Line(5f, 5f), Line(5f, 4f), Line(3f, 4f)), svg.parse("M1,2 H5 v3 V4 h-2"))
        assertEquals(listOf(Move(10f, 10f), Quad(15f, 10f, 20f, 20f), Quad(25f, 20f, 30f, 30f)), svg.parse("M10 10 q5 0 10 10 5 0 10 10"))
        assertEquals(listOf(Move(-1.5f, 0.5f), Line(0.5f, 0.3f)), svg.parse("M-1.5.5L.5.3"))
        // Arc flags may be packed; only the end point is made relative.
        assertEquals(listOf(Move(0f, 0f), Arc(0f, 0f, 5f, 5f, 0f, true, true, 10f, 0f)), svg.parse("M0 0 a5 5 0 1110 0"))
        // Unsupported commands are passed over up to the next letter.
        assertEquals(listOf(Move(0f, 0f), Line(4f, 4f)), svg.parse("M0 0 C1 1 2 2 3 3 L4 4"))
        // A stray character is skipped, after a supported command too.
        assertEquals(listOf(Move(0f, 0f), Line(10f, 10f)), svg.parse("M0 0 L10 10 #"))
    }

    @Test
    fun arcsAreBoundedAndDrawn() {
        val cmds = svg.parse("M0 0 A5 5 0 0 1 10 0")
        assertEquals(PetSpecStore.SpecBox(0f, -5f, 10f, 5f), svg.computeBounds(cmds))
        // Sweep flag 1 from (0,0) to (10,0) is the half circle above the chord.
        val drawn = bounds("M0 0 A5 5 0 0 1 10 0")
        assertEquals(listOf(0f, -5f, 10f, 0f), listOf(drawn.left, drawn.top, drawn.right, drawn.bottom).map { Math.round(it * 100) / 100f })
        // Zero radius draws a straight line.
        assertEquals(RectF(0f, 0f, 10f, 4f), bounds("M0 0 A0 5 0 0 1 10 4"))
    }

    @Test
    fun emptyAndMalformedPaths() {
        assertEquals(emptyList<PetSpecStore.PathCmd>(), svg.parse(""))
        // Data that does not start with a command letter gives nothing.
        assertEquals(emptyList<PetSpecStore.PathCmd>(), svg.parse("10 20 L5 5"))
        assertEquals(PetSpecStore.SpecBox(0f, 0f, 1f, 1f), svg.computeBounds(listOf(Close)))
        // A coordinate pair cut short is an error.
        assertThrows(NumberFormatException::class.java) { svg.parse("M10") }
        assertThrows(NumberFormatException::class.java) { svg.parse("M10 20 L5 -") }
    }
}
