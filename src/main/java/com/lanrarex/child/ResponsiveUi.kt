/*
 * Turns the activity's screen configuration into dp-based metrics and derives layout choices from
 * them: tablet, landscape and split flags, grid column counts and capped widths. The
 * Activity-based helpers read the configuration again on every call, so their results follow
 * rotation and window resizes, and nothing is cached.
 */
package com.lanrarex.child

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Small adaptive UI helpers.
 *
 * They cap the width of content on wide screens and choose split/column
 * behavior from measured dp widths.
 */
object ResponsiveUi {
    /**
     * All sizes are in dp; isDesktopSplit is true only when isTablet and isLandscape are both
     * true.
     */
    data class Metrics(
        val widthDp: Int,
        val heightDp: Int,
        val smallestWidthDp: Int,
        val isLandscape: Boolean,
        val isTablet: Boolean,
        val isDesktopSplit: Boolean,
    )

    fun metrics(activity: Activity): Metrics {
        val config = activity.resources.configuration
        val dm = activity.resources.displayMetrics
        // A value of 0 means the configuration does not define it; fall back to the display metrics.
        val width = config.screenWidthDp.takeIf { it != 0 } ?: (dm.widthPixels / dm.density).toInt()
        val height = config.screenHeightDp.takeIf { it != 0 } ?: (dm.heightPixels / dm.density).toInt()
        /**
         * Smallest width falls back to the lesser resolved dimension, e.g. 800x1280 gives 800.
         */
        return computeMetrics(
            widthDp = width,
            heightDp = height,
            smallestWidthDp = config.smallestScreenWidthDp.takeIf { it != 0 } ?: minOf(width, height),
        )
    }

    fun computeMetrics(widthDp: Int, heightDp: Int, smallestWidthDp: Int): Metrics {
        // A square window counts as portrait because width must be strictly greater.
        val isLandscape = widthDp > heightDp
        // Example: 411x891 with smallest width 411 is not a tablet, while 900x500 with smallest
        // width 500 qualifies through the second clause.
        val isTablet = smallestWidthDp >= 580 || (widthDp >= 720 && heightDp >= 480)
        // Example: 740x600 with smallest width 600 is a landscape tablet but not split, since 740
        // is below 760.
        val isDesktopSplit = isTablet && isLandscape && widthDp >= 760
        return Metrics(widthDp, heightDp, smallestWidthDp, isLandscape, isTablet, isDesktopSplit)
    }

    fun gridColumns(
        activity: Activity,
        compact: Int = 2,
        medium: Int = 3,
        expanded: Int = 4,
    ): Int = columnsForWidth(metrics(activity).widthDp, compact, medium, expanded)

    fun columnsForWidth(
        widthDp: Int,
        compact: Int = 2,
        medium: Int = 3,
        expanded: Int = 4,
    ): Int = when {
        // Checked from widest down, so the first match wins: 900 gives expanded, 600 gives medium
        // and 400 gives compact.
        widthDp >= 840 -> expanded
        widthDp >= 560 -> medium
        else -> compact
    }

    fun discoverColumns(m: Metrics): Int = when {
        // Very narrow windows get one column; everything else uses the standard 2/3/4 breakpoints.
        m.widthDp < 340 -> 1
        else -> columnsForWidth(m.widthDp, compact = 2, medium = 3, expanded = 4)
    }

    /**
     * Truncates toward zero, e.g. 10dp at density 2.625 gives 26 px.
     */
    fun dp(ctx: Context, dp: Int): Int = (dp * ctx.resources.displayMetrics.density).toInt()

    /**
     * Apply a maximum width to [target] when the available width (window width
     * minus [horizontalPaddingDp], at least 240dp) is wider than [maxWidthDp];
     * otherwise the target matches its parent. Inside a LinearLayout the target
     * is centered horizontally.
     */
    fun applyCenteredMaxWidth(
        activity: Activity,
        target: View,
        maxWidthDp: Int,
        horizontalPaddingDp: Int = 28,
    ) {
        val m = metrics(activity)
        // A view with no layout params yet is left untouched.
        val params = target.layoutParams ?: return
        // Example: a 1000dp window with 28dp padding leaves 972, above a 600 cap, so the width
        // becomes 600dp in pixels; the 240 floor keeps any cap below 240 in force on tiny windows.
        val available = (m.widthDp - horizontalPaddingDp).coerceAtLeast(240)
        val desiredWidth = if (available > maxWidthDp) dp(activity, maxWidthDp) else ViewGroup.LayoutParams.MATCH_PARENT
        var changed = params.width != desiredWidth
        params.width = desiredWidth
        if (params is LinearLayout.LayoutParams && params.gravity != Gravity.CENTER_HORIZONTAL) {
            params.gravity = Gravity.CENTER_HORIZONTAL
            changed = true
        }
        // Reassigning layoutParams triggers a new layout pass, so it is done only when width or
        // gravity actually changed.
        if (changed) target.layoutParams = params
    }
}
