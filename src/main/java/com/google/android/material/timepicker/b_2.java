/*
 * Pre-draw hook that recomputes the clock face's inner offset once the face is visible.
 */
package com.google.android.material.timepicker;

import android.view.ViewTreeObserver;

public final class b_2
        implements ViewTreeObserver.OnPreDrawListener
{
    public final ClockFaceView M;

    public b_2(ClockFaceView clockFaceView)
    {
        this.M = clockFaceView;
    }

    @Override
    public final boolean onPreDraw()
    {
        ClockFaceView clockFaceView = this.M;
        // While hidden the listener stays registered and lets the draw proceed, so it retries on
        // the next frame.
        if (!clockFaceView.isShown())
        {
            return true;
        }
        clockFaceView.getViewTreeObserver().removeOnPreDrawListener(this);
        // Offset is half the height minus k0.P and s0, e.g. 600/2 - 20 - 30 = 250; only a changed
        // value reruns m() and reaches the hand view.
        int height = (clockFaceView.getHeight() / 2) - clockFaceView.k0.P - clockFaceView.s0;
        if (height != clockFaceView.i0_3)
        {
            clockFaceView.i0_3 = height;
            clockFaceView.m();
            int offset = clockFaceView.i0_3;
            ClockHandView clockHandView = clockFaceView.k0;
            clockHandView.a0 = offset;
            clockHandView.invalidate();
        }
        return true;
    }
}
