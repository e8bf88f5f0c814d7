/*
 * Binds one HealthRecordItem to a click, so the same listener type can edit it (mode 0) or delete
 * it (any other mode) through HealthActivity.
 */
package com.lanrarex.child;

import android.view.View;

public final class HealthRecordClickListener implements View.OnClickListener {
    public final int mode;
    public final HealthActivity activity;
    public final HealthRecordItem item;

    public HealthRecordClickListener(HealthActivity activity, HealthRecordItem item, int mode) {
        this.activity = activity;
        this.item = item;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // Every mode other than 0, negatives included, deletes the captured item.
        switch (mode) {
            case 0:
                HealthActivity.editRecord(activity, item, view);
                return;
            default:
                HealthActivity.deleteRecord(activity, item, view);
                return;
        }
    }
}
