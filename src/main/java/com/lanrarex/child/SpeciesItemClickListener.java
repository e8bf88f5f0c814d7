/*
 * One listener class serves four controls of a species row in the Dex list. The kind picks which
 * DexActivity action runs for the SpeciesItem.
 */
package com.lanrarex.child;

import android.view.View;

public final class SpeciesItemClickListener implements View.OnClickListener {
    public final int kind;
    public final DexActivity activity;
    public final SpeciesItem item;

    public SpeciesItemClickListener(DexActivity dexActivity, SpeciesItem item, int kind) {
        this.kind = kind;
        this.activity = dexActivity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.performSetCompanion(this.item.getId(), null);
                return;
            case 1:
                this.activity.performChooseStarterFromDex(this.item.getId());
                return;
            case 2:
                this.activity.performAdopt(this.item.getId(), false);
                return;
            // Any kind outside 0 to 2 adopts, as kind 2 does.
            default:
                this.activity.performAdopt(this.item.getId(), false);
                return;
        }
    }
}
