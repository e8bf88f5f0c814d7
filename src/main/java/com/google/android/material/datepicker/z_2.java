/*
 * Holder wrapping a single TextView, kept in t for direct access when binding.
 */
package com.google.android.material.datepicker;

import A0.i0_2;

import android.widget.TextView;

public final class z_2 extends i0_2
{
    public final TextView t;

    public z_2(TextView textView)
    {
        super(textView);
        this.t = textView;
    }
}
