/*
 * Holds the TimePickerView it was built with; a() reads TimePickerView.i0 and the view's class,
 * changing no state.
 */
package com.google.android.material.timepicker;

public final class f
{
    public final TimePickerView a;

    public f(TimePickerView timePickerView)
    {
        this.a = timePickerView;
    }

    public final void a()
    {
        int i = TimePickerView.i0;
        this.a.getClass();
    }
}
