/*
 * Maps each focus-screen button to a FocusActivity method through a fixed mode. One
 * listener class covers the three duration presets, start, pause and exit.
 */
package com.lanrarex.child;

import android.view.View;

public final class FocusClickListener implements View.OnClickListener {
    public final int mode;
    public final FocusActivity activity;

    public FocusClickListener(FocusActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 to 2 pick the 10, 15 and 25 presets in that order. Anything above 4 or below 0
        // reaches the exit request.
        switch (mode) {
            case 0:
                activity.selectDuration(10);
                return;
            case 1:
                activity.selectDuration(15);
                return;
            case 2:
                activity.selectDuration(25);
                return;
            case 3:
                activity.startFocus();
                return;
            case 4:
                activity.pauseFocus();
                return;
            default:
                activity.handleExitRequest();
                return;
        }
    }
}
