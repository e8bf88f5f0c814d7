/*
 * One listener class serves four controls of a species row in the Dex list. The kind picks which
 * static DexActivity handler gets the activity, the SpeciesItem and the clicked view.
 */
package com.lanrarex.child;

import android.view.View;

public final class SpeciesItemClickListener implements View.OnClickListener {
    public final int kind;
    public final DexActivity activity;
    public final SpeciesItem item;

    public SpeciesItemClickListener(DexActivity dexActivity, SpeciesItem item, int i) {
        this.kind = i;
        this.activity = dexActivity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                DexActivity.onSpeciesClick(this.activity, this.item, view);
                return;
            case 1:
                DexActivity.onSpeciesDetailClick(this.activity, this.item, view);
                return;
            case 2:
                DexActivity.onSpeciesActionClick(this.activity, this.item, view);
                return;
            // Any kind outside 0 to 2 goes to the icon handler.
            default:
                DexActivity.onSpeciesIconClick(this.activity, this.item, view);
                return;
        }
    }
}
