/*
 * One listener class serves four rope-jump buttons. The kind given at construction picks the
 * static RopeJumpActivity handler that gets the activity and the clicked view.
 */
package com.lanrarex.child;

import android.view.View;

public final class RopeJumpClickListener implements View.OnClickListener {
    public final int kind;
    public final RopeJumpActivity activity;

    public RopeJumpClickListener(RopeJumpActivity ropeJumpActivity, int i) {
        this.kind = i;
        this.activity = ropeJumpActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                RopeJumpActivity.onPrimaryButtonClick(this.activity, view);
                return;
            case 1:
                RopeJumpActivity.onSecondaryButtonClick(this.activity, view);
                return;
            case 2:
                RopeJumpActivity.onSetupButtonClick(this.activity, view);
                return;
            // Any kind outside 0 to 2, including negative ones, goes to the result-dialog handler.
            default:
                RopeJumpActivity.onResultDialogClick(this.activity, view);
                return;
        }
    }
}
