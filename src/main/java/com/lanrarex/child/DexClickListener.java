/*
 * Dispatches clicks on the Dex screen by kind to DexActivity actions: back, mystery egg and photo.
 */
package com.lanrarex.child;

import android.view.View;

public final class DexClickListener implements View.OnClickListener {
    public final int kind;
    public final DexActivity activity;

    public DexClickListener(DexActivity dexActivity, int kind) {
        this.kind = kind;
        this.activity = dexActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                if (this.activity.getHasChangedState()) this.activity.setResult(android.app.Activity.RESULT_OK);
                this.activity.finish();
                return;
            case 1:
                this.activity.performAdopt(null, true);
                return;
            // Any kind other than 0 or 1 takes the photo.
            default:
                this.activity.performTakePolaroid();
                return;
        }
    }
}
