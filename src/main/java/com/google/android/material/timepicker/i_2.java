/*
 * Touch listener that feeds events to the GestureDetector M only while the touched view is
 * checked. Unchecked views return false, so their normal touch handling runs. The view must
 * implement Checkable, or the cast throws.
 */
package com.google.android.material.timepicker;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;

public final class i_2
        implements View.OnTouchListener
{
    public final GestureDetector M;

    public i_2(GestureDetector gestureDetector)
    {
        this.M = gestureDetector;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent)
    {
        if (((Checkable)view).isChecked())
        {
            return this.M.onTouchEvent(motionEvent);
        }
        return false;
    }
}
