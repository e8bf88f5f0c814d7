/*
 * Click listener tied to a TimePickerView; onClick reads TimePickerView.i0 and the view's class
 * and changes no state.
 */
package com.google.android.material.timepicker;

import android.view.View;

public final class g implements View.OnClickListener
{
    public final TimePickerView M;

    public g(TimePickerView timePickerView)
    {
        this.M = timePickerView;
    }

    @Override
    public final void onClick(View view)
    {
        int i = TimePickerView.i0;
        this.M.getClass();
    }
}
