/*
 * A click listener for ParentPortalActivity that routes clicks by mode.
 */
package com.lanrarex.child;

import android.view.View;

public final class PortalClickListener implements View.OnClickListener {
    public final ParentPortalActivity activity;

    public PortalClickListener(ParentPortalActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    public final int mode;

    @Override
    public final void onClick(View v) {
        // Mode 0 calls onErrorRetryClick. Every other value calls onSwitchAccountClick.
        switch (mode) {
            case 0: ParentPortalActivity.onErrorRetryClick(activity, v); break;
            default: ParentPortalActivity.onSwitchAccountClick(activity, v); break;
        }
    }
}
