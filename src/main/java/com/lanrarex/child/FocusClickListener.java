/*
 * Maps each focus-screen button to a static FocusActivity handler through a fixed mode. One
 * listener class covers the three duration presets, start, stop and back.
 */
package com.lanrarex.child;

import android.view.View;

public final class FocusClickListener implements View.OnClickListener {
    public final int mode;
    public final FocusActivity activity;

    public FocusClickListener(FocusActivity activity, int id) {
        this.mode = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 to 2 pick the 10, 20 and 30 presets in that order. Anything above 4 or below 0
        // reaches onBackClick.
        switch (mode) {
            case 0:
                FocusActivity.onDuration10Click(activity, view);
                return;
            case 1:
                FocusActivity.onDuration20Click(activity, view);
                return;
            case 2:
                FocusActivity.onDuration30Click(activity, view);
                return;
            case 3:
                FocusActivity.onStartClick(activity, view);
                return;
            case 4:
                FocusActivity.onStopClick(activity, view);
                return;
            default:
                FocusActivity.onBackClick(activity, view);
                return;
        }
    }
}
