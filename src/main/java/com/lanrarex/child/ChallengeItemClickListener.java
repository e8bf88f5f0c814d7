/*
 * Carries one ChildChallengeItem into a click so the ChallengesActivity handler knows which row
 * was tapped. Selector 0 calls onTakeChallengeClick and any other value calls onEquipBadgeClick.
 */
package com.lanrarex.child;

import android.view.View;

public final class ChallengeItemClickListener implements View.OnClickListener {
    public final int selector;
    public final ChallengesActivity host;
    public final ChildChallengeItem item;
    public ChallengeItemClickListener(ChallengesActivity host, ChildChallengeItem item, int selector) {
        this.selector = selector;
        this.host = host;
        this.item = item;
    }
    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                ChallengesActivity.onTakeChallengeClick(this.host, this.item, view);
                return;
            default:
                ChallengesActivity.onEquipBadgeClick(this.host, this.item, view);
                return;

        }
    }

}
