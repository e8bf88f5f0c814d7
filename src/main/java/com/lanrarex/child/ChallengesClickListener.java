/*
 * Sends clicks on ChallengesActivity's back, refresh and two tab controls to the matching static
 * handler, using the selector assigned when the listener was attached.
 */
package com.lanrarex.child;

import android.view.View;

public final class ChallengesClickListener implements View.OnClickListener {
    public final int selector;
    public final ChallengesActivity host;
    public ChallengesClickListener(ChallengesActivity host, int selector) {
        this.selector = selector;
        this.host = host;
    }
    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                ChallengesActivity.onBackButtonClick(this.host, view);
                return;
            case 1:
                ChallengesActivity.onRefreshButtonClick(this.host, view);
                return;
            case 2:
                ChallengesActivity.onChallengeBoardTabClick(this.host, view);
                return;
            // Selector 3 and any unknown value reach the badge-wall tab handler.
            default:
                ChallengesActivity.onBadgeWallTabClick(this.host, view);
                return;

        }
    }

}
