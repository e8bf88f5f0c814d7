/*
 * Computes responsive sizes for a count overlay made of a top pill and a side card, stacked full
 * width in portrait or floating side by side in landscape. computeUiSpec works in dp from screen
 * metrics. computePhotoTargetSize and computePhotoOverlaySpec work in pixels for a photo, and the
 * overlay spec takes a width and height such as the pair the target-size function returns.
 * wrapTextLines and ellipsizeText fit label text into those boxes using a Paint's measured widths;
 * wrapping falls back to ellipsizing on its last line. All members are stateless functions.
 */
package com.lanrarex.child

import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.roundToInt

object RopeSettlementLayout {

    /**
     * Float rectangle whose width and height are derived from its edges, so a box with right <
     * left has a negative width.
     */
    data class BoxF(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float
    ) {
        val width: Float get() = right - left
        val height: Float get() = bottom - top
        fun toRectF(): RectF = RectF(left, top, right, bottom)
    }

    /**
     * Layout sizes in dp and sp; isSideFloating is true only for landscape metrics.
     */
    data class UiSpec(
        val isSideFloating: Boolean,
        val topPillMaxWidthDp: Int,
        val sideCardWidthDp: Int,
        val countTextSizeSp: Float,
        val buttonTextSizeSp: Float
    )

    /**
     * Pixel placement for drawing on a photo: sideCardLeft and sideCardRight are the card's
     * horizontal edges, and sideCardWidth is their difference floored at 120.
     */
    data class PhotoOverlaySpec(
        val isSideFloating: Boolean,
        val targetWidth: Int,
        val targetHeight: Int,
        val scale: Float,
        val pad: Float,
        val topPillBox: BoxF,
        val sideCardLeft: Float,
        val sideCardRight: Float,
        val sideCardWidth: Float
    )

    fun computeUiSpec(metrics: ResponsiveUi.Metrics): UiSpec {
        /**
         * Portrait stacks the elements, so the widths are fixed caps (720 on tablet, 1200
         * otherwise) rather than fractions of the screen.
         */
        if (!metrics.isLandscape) {
            return UiSpec(
                isSideFloating = false,
                topPillMaxWidthDp = if (metrics.isTablet) 720 else 1200,
                sideCardWidthDp = if (metrics.isTablet) 680 else 1200,
                countTextSizeSp = 32f,
                buttonTextSizeSp = 14.5f
            )
        }

        /**
         * The landscape card takes a quarter of the width, clamped; for example, an 800 dp phone
         * gives 200, which sits on the 200 floor.
         */
        val sideCardWidthDp = (metrics.widthDp * 0.25f)
            .roundToInt()
            .coerceIn(
                minimumValue = if (metrics.isTablet) 225 else 200,
                maximumValue = if (metrics.isTablet) 305 else 245
            )
        /**
         * On the same 800 dp phone this gives 216, which is inside 185..235.
         */
        val topPillMaxWidthDp = (metrics.widthDp * 0.27f)
            .roundToInt()
            .coerceIn(
                minimumValue = if (metrics.isTablet) 220 else 185,
                maximumValue = if (metrics.isTablet) 300 else 235
            )

        return UiSpec(
            isSideFloating = true,
            topPillMaxWidthDp = topPillMaxWidthDp,
            sideCardWidthDp = sideCardWidthDp,
            countTextSizeSp = if (metrics.isTablet) 30f else 25f,
            buttonTextSizeSp = if (sideCardWidthDp >= 240) 14f else 13f
        )
    }

    /**
     * Unified photo frame layout engine.
     * All coordinates are in the target bitmap's pixel space.
     */
    fun computePhotoOverlaySpec(width: Int, height: Int): PhotoOverlaySpec {
        // These floors keep scale and pad from collapsing on tiny inputs, but orientation is still
        // decided from the raw dimensions.
        val safeW = width.toFloat().coerceAtLeast(320f)
        val safeH = height.toFloat().coerceAtLeast(240f)
        val isLandscape = width > height
        if (!isLandscape) {
            // Portrait scales against a 720 px reference width, so a 720 px wide photo gives scale
            // 1 and pad 20.
            val scale = (safeW / 720f)
            val pad = 20f * scale
            return PhotoOverlaySpec(
                isSideFloating = false,
                targetWidth = width,
                targetHeight = height,
                scale = scale,
                pad = pad,
                topPillBox = BoxF(pad, pad, safeW - pad, pad + 62f * scale),
                sideCardLeft = pad,
                sideCardRight = safeW - pad,
                sideCardWidth = (safeW - 2f * pad).coerceAtLeast(120f)
            )
        }

        // Landscape scales the shorter side against 540, clamped; 960x540 gives scale 1 and pad
        // 16.
        val scale = (minOf(safeW, safeH) / 540f).coerceIn(0.65f, 1.50f)
        val pad = 16f * scale
        // At 960 wide, 0.27*960 = 259.2, which is inside 170..280 and under 288, so the pill spans
        // 16 to 275.2.
        val topPillW = (0.27f * safeW).coerceIn(170f * scale, 280f * scale).coerceAtMost(0.30f * safeW)
        val topPillBox = BoxF(pad, pad, pad + topPillW, pad + 60f * scale)

        // At 960 wide this gives 240, inside 175..270 and under 278.4, so the card spans 704 to
        // 944.
        val sideCardW = (0.25f * safeW).coerceIn(175f * scale, 270f * scale).coerceAtMost(0.29f * safeW)
        val sideRight = safeW - pad
        var sideLeft = sideRight - sideCardW
        // Pushes the card's left edge past the pill plus one pad so the two never overlap
        // horizontally; the card narrows instead of shifting right.
        if (sideLeft < topPillBox.right + pad) sideLeft = topPillBox.right + pad
        return PhotoOverlaySpec(
            isSideFloating = true,
            targetWidth = width,
            targetHeight = height,
            scale = scale,
            pad = pad,
            topPillBox = topPillBox,
            sideCardLeft = sideLeft,
            sideCardRight = sideRight,
            sideCardWidth = (sideRight - sideLeft).coerceAtLeast(120f)
        )
    }

    /**
     * Caps width at 960 in landscape and 720 otherwise, keeping the aspect ratio; sizes within the
     * cap come back unchanged after flooring at 1.
     */
    fun computePhotoTargetSize(sourceWidth: Int, sourceHeight: Int): Pair<Int, Int> {
        val w = sourceWidth.coerceAtLeast(1)
        val h = sourceHeight.coerceAtLeast(1)
        return if (w > h) {
            val tw = w.coerceAtMost(960)
            // Scaled height is floored at 320; 1920x1080 becomes 960x540, while 4000x1000 would
            // give 240 and is raised to 320.
            val th = if (tw == w) h else (h.toFloat() * tw / w).roundToInt().coerceAtLeast(320)
            tw to th
        } else {
            val tw = w.coerceAtMost(720)
            val th = if (tw == w) h else (h.toFloat() * tw / w).roundToInt().coerceAtLeast(320)
            tw to th
        }
    }

    /**
     * Measure-safe wrapping with max-line guard and ellipsis truncation.
     */
    fun wrapTextLines(
        text: String,
        paint: Paint,
        maxWidth: Float,
        maxLines: Int
    ): List<String> {
        if (text.isEmpty() || maxWidth <= 0f || maxLines <= 0) return emptyList()
        if (paint.measureText(text) <= maxWidth) return listOf(text)

        val lines = mutableListOf<String>()
        var start = 0
        // Stops when the text is used up or the line limit is reached.
        while (start < text.length && lines.size < maxLines) {
            // The last permitted line takes all remaining text, ellipsized, so a truncation is
            // always marked.
            if (lines.size == maxLines - 1) {
                val tail = text.substring(start)
                lines += ellipsizeText(tail, paint, maxWidth)
                break
            }
            var end = start + 1
            // Grows the slice one character at a time; on exit, end is the first length that
            // overflows, or one past the text's end.
            while (end <= text.length && paint.measureText(text, start, end) <= maxWidth) {
                end++
            }
            // Step back to the last end that still fit; always take at least one character
            end--
            if (end < start + 1) end = start + 1
            lines += text.substring(start, end)
            start = end
        }
        return lines
    }

    /**
     * Returns the text unchanged if it fits; otherwise returns the longest prefix that fits
     * alongside a trailing ellipsis.
     */
    fun ellipsizeText(text: String, paint: Paint, maxWidth: Float): String {
        if (text.isEmpty() || maxWidth <= 0f || paint.measureText(text) <= maxWidth) return text
        val ellipsis = "…"
        val ellipsisW = paint.measureText(ellipsis)
        // If the ellipsis alone does not fit, an empty string is returned.
        if (ellipsisW >= maxWidth) return ""

        var end = text.length
        // Trims from the end and remeasures the prefix on each step, so cost grows with text
        // length.
        while (end > 0 && paint.measureText(text, 0, end) + ellipsisW > maxWidth) {
            end--
        }
        // If no character fits beside the ellipsis, the ellipsis is returned alone.
        if (end <= 0) return ellipsis
        return text.substring(0, end) + ellipsis
    }
}
