/*
 * Routes clicks from ten adventure controls through one listener type. A mode fixed per instance
 * chooses which static AdventureActivity handler receives the activity and the clicked view.
 */
package com.lanrarex.child;

import android.view.View;

public final class AdventureClickListener implements View.OnClickListener {
    public final int mode;
    public final AdventureActivity activity;

    public AdventureClickListener(AdventureActivity activity, int id) {
        this.mode = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The mode numbers do not follow the option numbers: 0 calls onOptionTwoClick and 1 calls
        // onOptionOneClick, while 2 and 3 go to options three and four. Check this table before
        // assigning an id. Any mode outside 0 to 8 ends in onCloseClick.
        switch (mode) {
            case 0:
                AdventureActivity.onOptionTwoClick(activity, view);
                return;
            case 1:
                AdventureActivity.onOptionOneClick(activity, view);
                return;
            case 2:
                AdventureActivity.onOptionThreeClick(activity, view);
                return;
            case 3:
                AdventureActivity.onOptionFourClick(activity, view);
                return;
            case 4:
                AdventureActivity.onStartClick(activity, view);
                return;
            case 5:
                AdventureActivity.onNextClick(activity, view);
                return;
            case 6:
                AdventureActivity.onBackClick(activity, view);
                return;
            case 7:
                AdventureActivity.onHintClick(activity, view);
                return;
            case 8:
                AdventureActivity.onRestartClick(activity, view);
                return;
            default:
                AdventureActivity.onCloseClick(activity, view);
                return;
        }
    }
}
