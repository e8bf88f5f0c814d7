/*
 * Accessibility delegate for the clock face's number labels. It orders the labels for screen
 * readers, marks them clickable and adds the d_2.e action. It turns an accessibility click into a
 * synthetic touch on the clock hand, so selection follows the normal touch path.
 */
package com.google.android.material.timepicker;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class c_2 extends i0.b_2
{
    public final ClockFaceView d;

    public c_2(ClockFaceView clockFaceView)
    {
        this.d = clockFaceView;
    }

    @Override
    public final void d(View view, j0.i_2 nodeInfo)
    {
        View.AccessibilityDelegate accessibilityDelegate = this.a;
        AccessibilityNodeInfo accessibilityNodeInfo = nodeInfo.a;
        accessibilityDelegate.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
        // Tag 2131231158 must hold the label's Integer index; label 3 is traversed after
        // o0.get(2), and label 0 has no predecessor.
        int intValue = ((Integer)view.getTag(2131231158)).intValue();
        if (intValue > 0)
        {
            accessibilityNodeInfo.setTraversalAfter((View)this.d.o0.get(intValue - 1));
        }
        nodeInfo.i(j0.h_2.a(view.isSelected(), 0, 1, intValue, 1));
        accessibilityNodeInfo.setClickable(true);
        nodeInfo.b(j0.d_2.e);
    }

    @Override
    public final boolean g(View view, int i, Bundle bundle)
    {
        // 16 is AccessibilityNodeInfo.ACTION_CLICK; a down (0) then up (1) event at the center of
        // the label's hit rect go to k0, mimicking a finger tap.
        if (i == 16)
        {
            long uptimeMillis = SystemClock.uptimeMillis();
            ClockFaceView clockFaceView = this.d;
            view.getHitRect(clockFaceView.l0);
            float centerX = clockFaceView.l0.centerX();
            float centerY = clockFaceView.l0.centerY();
            clockFaceView.k0.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, 0, centerX, centerY, 0));
            clockFaceView.k0.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, 1, centerX, centerY, 0));
            return true;
        }
        // Any other action keeps the base behavior.
        return super.g(view, i, bundle);
    }
}
