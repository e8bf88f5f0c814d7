/*
 * Double-tap listener for a TimePickerView; onDoubleTap reads TimePickerView.i0 and returns false,
 * reporting the gesture as not consumed so other handling continues.
 */
package com.google.android.material.timepicker;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class h_2 extends GestureDetector.SimpleOnGestureListener
{
    public final TimePickerView a;

    public h_2(TimePickerView timePickerView)
    {
        this.a = timePickerView;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent)
    {
        int i = TimePickerView.i0;
        this.a.getClass();
        return false;
    }
}
