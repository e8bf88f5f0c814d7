/*
 * Subclass of A0.A_2 whose d returns 100 divided by the screen's densityDpi, e.g. 0.625 at 160
 * dpi.
 */
package com.google.android.material.datepicker;

import android.content.Context;
import android.util.DisplayMetrics;

public final class w_2 extends A0.A_2
{
    @Override
    public final float d(DisplayMetrics displayMetrics)
    {
        return 100.0F / displayMetrics.densityDpi;
    }

    public w_2(Context context)
    {
        super(context);
    }
}
