/*
 * One listener class serves four rope-jump buttons, numbered in the order RopeJumpActivity.onCreate
 * sets them up. The kind given at construction picks the RopeJumpActivity method to run.
 */
package com.lanrarex.child;

import android.view.View;

public final class RopeJumpClickListener implements View.OnClickListener {
    public final int kind;
    public final RopeJumpActivity activity;

    public RopeJumpClickListener(RopeJumpActivity ropeJumpActivity, int kind) {
        this.kind = kind;
        this.activity = ropeJumpActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.finishWithCancel();
                return;
            case 1:
                this.activity.switchCamera();
                return;
            case 2:
                this.activity.onActionClick();
                return;
            // Any kind outside 0 to 2, including negative ones, confirms the settlement.
            default:
                this.activity.completeSettlement();
                return;
        }
    }
}
