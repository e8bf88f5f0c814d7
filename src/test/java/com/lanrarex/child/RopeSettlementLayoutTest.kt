/*
 * Tests the layout math of RopeSettlementLayout: the target photo size, the overlay geometry on
 * the photo, the phone and tablet UI spec, and text wrapping and ellipsizing. The fake Paint makes
 * every character 10 px wide, so each width equals ten times the character count. Robolectric is
 * needed only because Paint is an Android class.
 */
package com.lanrarex.child

import android.graphics.Paint
import com.lanrarex.child.RopeSettlementLayout.BoxF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RopeSettlementLayoutTest {

    /** A paint where every character is 10 px wide. */
    private val paint = object : Paint() {
        // Both measureText overloads are overridden, so whichever one the layout code calls gives
        // 10 px per character.
        override fun measureText(text: String): Float = 10f * text.length
        override fun measureText(text: String, start: Int, end: Int): Float = 10f * (end - start)
    }

    @Test
    fun photoIsScaledAndOverlaidAsTheRopeScreenDoes() {
        // 1920×1080 halves to 960×540, with the long side of a landscape photo held to 960.
        val (w, h) = RopeSettlementLayout.computePhotoTargetSize(1920, 1080)
        assertEquals(960 to 540, w to h)
        val land = RopeSettlementLayout.computePhotoOverlaySpec(w, h)
        assertEquals(true, land.isSideFloating)
        assertEquals(listOf(1f, 16f), listOf(land.scale, land.pad))
        // The pill sits at pad 16 from both edges.
        assertBox(BoxF(16f, 16f, 275.2f, 76f), land.topPillBox)
        // The side card ends at 960 − 16 = 944 and is 240 wide, so it starts at 704.
        assertEquals(listOf(704f, 944f, 240f), listOf(land.sideCardLeft, land.sideCardRight, land.sideCardWidth))

        // A 1080×1920 portrait photo comes out 720 wide, 720×1280.
        val (pw, ph) = RopeSettlementLayout.computePhotoTargetSize(1080, 1920)
        assertEquals(720 to 1280, pw to ph)
        val port = RopeSettlementLayout.computePhotoOverlaySpec(pw, ph)
        assertEquals(false, port.isSideFloating)
        assertEquals(listOf(1f, 20f), listOf(port.scale, port.pad))
        assertBox(BoxF(20f, 20f, 700f, 82f), port.topPillBox)
        // In portrait the card spans the width inside the pad: 20 to 700, 680 wide.
        assertEquals(listOf(20f, 700f, 680f), listOf(port.sideCardLeft, port.sideCardRight, port.sideCardWidth))
    }

    @Test
    fun targetSizeAndScaleLimits() {
        // At 960 wide, 4000×1000 would be 240 tall by ratio alone, yet 320 is expected, so the
        // height is not purely proportional.
        assertEquals(960 to 320, RopeSettlementLayout.computePhotoTargetSize(4000, 1000))
        assertEquals(640 to 480, RopeSettlementLayout.computePhotoTargetSize(640, 480))
        assertEquals(720 to 720, RopeSettlementLayout.computePhotoTargetSize(800, 800))
        // 640×480 is not enlarged, 800×800 drops to 720, and zero or negative sizes become 1×1.
        assertEquals(1 to 1, RopeSettlementLayout.computePhotoTargetSize(0, -5))

        // Small landscape photos keep a 0.65 scale; large ones stop at 1.5; small portrait ones use the 320 px floor.
        assertEquals(0.65f, RopeSettlementLayout.computePhotoOverlaySpec(400, 300).scale, 1e-6f)
        assertEquals(1.5f, RopeSettlementLayout.computePhotoOverlaySpec(3000, 2000).scale, 1e-6f)
        val tiny = RopeSettlementLayout.computePhotoOverlaySpec(100, 200)
        // 100×200 is portrait, so the scale is the 320 px floor over 720, about 0.444, while the
        // size stays 100×200.
        assertEquals(320f / 720f, tiny.scale, 1e-6f)
        assertEquals(listOf(100, 200), listOf(tiny.targetWidth, tiny.targetHeight))
    }

    @Test
    fun uiSpecForPhonesAndTablets() {
        fun spec(w: Int, h: Int, tablet: Boolean) =
            RopeSettlementLayout.computeUiSpec(ResponsiveUi.Metrics(w, h, minOf(w, h), w > h, tablet, tablet && w > h))

        assertEquals(RopeSettlementLayout.UiSpec(true, 216, 200, 25f, 13f), spec(800, 360, false))
        assertEquals(RopeSettlementLayout.UiSpec(true, 300, 305, 30f, 14f), spec(1280, 800, true))
        assertEquals(RopeSettlementLayout.UiSpec(true, 185, 200, 25f, 13f), spec(640, 360, false))
        assertEquals(RopeSettlementLayout.UiSpec(false, 720, 680, 32f, 14.5f), spec(800, 1280, true))
    }

    @Test
    fun wrapsAndEllipsizesToTheWidth() {
        // 40 px holds four characters, so the second and last of two lines becomes three letters
        // plus "…" (40 px).
        assertEquals(listOf("abcd", "efg…"), RopeSettlementLayout.wrapTextLines("abcdefghij", paint, 40f, 2))
        assertEquals(listOf("abcd", "efgh", "ij"), RopeSettlementLayout.wrapTextLines("abcdefghij", paint, 40f, 3))
        assertEquals(listOf("abc"), RopeSettlementLayout.wrapTextLines("abc", paint, 40f, 1))
        // Each line takes at least one character; a last line where not even "…" fits is empty.
        assertEquals(listOf("a", "b", ""), RopeSettlementLayout.wrapTextLines("abc", paint, 5f, 3))
        assertEquals(emptyList<String>(), RopeSettlementLayout.wrapTextLines("abc", paint, 40f, 0))

        assertEquals("新纪录", RopeSettlementLayout.ellipsizeText("新纪录", paint, 30f))
        // "新纪录啦" is 40 px against 30, so two characters and "…" are kept.
        assertEquals("新纪…", RopeSettlementLayout.ellipsizeText("新纪录啦", paint, 30f))
        // 15 px leaves room for only the ellipsis, and at 10 px the result is empty.
        assertEquals("…", RopeSettlementLayout.ellipsizeText("新纪录啦", paint, 15f))
        assertEquals("", RopeSettlementLayout.ellipsizeText("新纪录啦", paint, 10f))
    }

    private fun assertBox(expected: BoxF, actual: BoxF) {
        // Edges are compared within 0.001 because values such as 275.2 are not exact as floats.
        assertEquals(expected.left, actual.left, 1e-3f)
        assertEquals(expected.top, actual.top, 1e-3f)
        assertEquals(expected.right, actual.right, 1e-3f)
        assertEquals(expected.bottom, actual.bottom, 1e-3f)
    }
}
