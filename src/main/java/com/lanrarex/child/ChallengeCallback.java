/*
 * Implements three callback interfaces over one untyped target. b() picks one of seven refresh or
 * load handlers by selector and casts the target to that handler's owner class. f and k ignore the
 * selector and always forward to RopeJumpActivity, casting the target to w.M_2 or l_2. An instance
 * must therefore be built with a target whose type matches the methods that will be called on it.
 */
package com.lanrarex.child;

import N1.d_2;
import N1.e_2;

import e3.l_2;

public final class ChallengeCallback implements J0.j_2, d_2, N1.b_2 {
    public final int selector;
    public final Object target;
    public ChallengeCallback(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }
    @Override
    public void b() {
        switch(this.selector) {
            case 0:
                ChallengesActivity.onSwipeRefresh((ChallengesActivity)this.target);
                return;
            case 1:
                CheckinHistoryActivity.onSwipeRefresh((CheckinHistoryActivity)this.target);
                return;
            case 2:
                ChildMailboxPaneController.refreshOnStart((ChildMailboxPaneController)this.target);
                return;
            case 3:
                ChildMessagesTabController.onInitialLoad((ChildMessagesTabController)this.target);
                return;
            case 4:
                DexActivity.onRefreshPet((DexActivity)this.target);
                return;
            case 5:
                HealthActivity.refreshOverview((HealthActivity)this.target);
                return;
            // Selector 6 and any unlisted value land here and cast the target to
            // TimetableActivity.
            default:
                TimetableActivity.onRefreshRequested((TimetableActivity)this.target);
                return;
        }
    }

    /**
     * The selector plays no part here, and neither does it in k below.
     */
    @Override
    public void f(e_2 frameData) {
        RopeJumpActivity.dispatchCloseImageProxy((w.M_2)this.target, frameData);
    }

    @Override
    public void k(Object event) {
        RopeJumpActivity.dispatchAnalyzeImageCallback((l_2)this.target, event);
    }

}
