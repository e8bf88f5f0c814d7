/*
 * Handles the top-level HealthActivity controls with one listener type. The mode fixed at
 * construction picks close, add record, chart view, list view or refresh.
 */
package com.lanrarex.child;

import android.view.View;

public final class HealthNavClickListener implements View.OnClickListener {
    public final int mode;
    public final HealthActivity activity;

    public HealthNavClickListener(HealthActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // No key is carried, unlike HealthClickListener. Modes outside 0 to 3 all reach
        // onRefreshClick.
        switch (mode) {
            case 0:
                HealthActivity.closeScreen(activity, view);
                return;
            case 1:
                HealthActivity.onAddRecordClick(activity, view);
                return;
            case 2:
                HealthActivity.onShowChartClick(activity, view);
                return;
            case 3:
                HealthActivity.onShowListClick(activity, view);
                return;
            default:
                HealthActivity.onRefreshClick(activity, view);
                return;
        }
    }
}
