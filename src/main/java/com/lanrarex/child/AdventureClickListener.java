/*
 * Routes clicks from ten adventure controls through one listener type. A mode fixed per instance
 * chooses which AdventureActivity method runs.
 */
package com.lanrarex.child;

import android.view.View;

public final class AdventureClickListener implements View.OnClickListener {
    public final int mode;
    public final AdventureActivity activity;

    public AdventureClickListener(AdventureActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The mode numbers do not follow the option numbers: 0 answers option two and 1 answers
        // option one, while 2 and 3 go to options three and four. Check this table before
        // assigning a mode. Any mode outside 0 to 8 closes the screen.
        switch (mode) {
            case 0:
                activity.submitAnswer(1);
                return;
            case 1:
                activity.submitAnswer(0);
                return;
            case 2:
                activity.submitAnswer(2);
                return;
            case 3:
                activity.submitAnswer(3);
                return;
            case 4:
                activity.resetRound();
                return;
            case 5:
                activity.resetRound();
                return;
            case 6:
                activity.finish();
                return;
            case 7:
                activity.requestAiQuizExplanation();
                return;
            case 8:
                activity.resetRound();
                return;
            default:
                activity.finish();
                return;
        }
    }
}
