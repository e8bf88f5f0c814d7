/*
 * Defers a reward status update on a TextView as a Runnable. Mode 0 calls setRewardNetworkError
 * and any other mode calls setRewardFailedText, each with the same activity and view.
 */
package com.lanrarex.child;

import android.widget.TextView;

public final class AdventureTextTask implements Runnable {
    public final int mode;
    public final AdventureActivity activity;
    public final TextView view;

    public AdventureTextTask(AdventureActivity activity, TextView view, int mode) {
        this.activity = activity;
        this.view = view;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.setRewardNetworkError(view);
                return;
            default:
                activity.setRewardFailedText(view);
                return;
        }
    }
}
