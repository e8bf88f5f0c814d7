/*
 * Implements three callback interfaces over one untyped target. onRefresh() picks one of seven
 * refresh or load handlers by selector and casts the target to that handler's owner class.
 * onComplete and onSuccess ignore the selector and serve RopeJumpActivity's pose detection: the
 * target is then the frame's ImageProxy to close, or the function that takes the pose. An instance
 * must therefore be built with a target whose type matches the methods that will be called on it.
 */
package com.lanrarex.child;

import androidx.camera.core.ImageProxy;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import kotlin.jvm.functions.Function1;

public final class ChallengeCallback implements SwipeRefreshLayout.OnRefreshListener, OnSuccessListener, OnCompleteListener {
    public final int selector;
    public final Object target;
    public ChallengeCallback(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }
    @Override
    public void onRefresh() {
        switch(this.selector) {
            case 0:
                ChallengesActivity.onSwipeRefresh((ChallengesActivity)this.target);
                return;
            case 1:
                CheckinHistoryActivity.onSwipeRefresh((CheckinHistoryActivity)this.target);
                return;
            case 2:
                ChildMailboxPaneController.onSwipeRefresh((ChildMailboxPaneController)this.target);
                return;
            case 3:
                ChildMessagesTabController.onSwipeRefresh((ChildMessagesTabController)this.target);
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
     * The selector plays no part here, and neither does it in onSuccess below.
     */
    @Override
    public void onComplete(Task task) {
        ((ImageProxy) this.target).close();
    }

    @Override
    public void onSuccess(Object event) {
        ((Function1) this.target).invoke(event);
    }

}
