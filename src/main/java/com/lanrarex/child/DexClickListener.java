/*
 * Dispatches clicks on the Dex screen by kind to static DexActivity handlers, each of which gets
 * the activity and the view.
 */
package com.lanrarex.child;

import android.view.View;

public final class DexClickListener implements View.OnClickListener {
    public final int kind;
    public final DexActivity activity;

    public DexClickListener(DexActivity dexActivity, int i) {
        this.kind = i;
        this.activity = dexActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                DexActivity.onHeaderClick(this.activity, view);
                return;
            case 1:
                DexActivity.onHeaderActionClick(this.activity, view);
                return;
            // Any kind other than 0 or 1 calls the static onCreate(activity, view) method, not the
            // lifecycle onCreate.
            default:
                DexActivity.onCreate(this.activity, view);
                return;
        }
    }
}
