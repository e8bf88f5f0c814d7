/*
 * Binds one metric key to a click, so a single listener type can select that metric for the chart,
 * show its info or add a value for it in HealthActivity.
 */
package com.lanrarex.child;

import android.view.View;

public final class HealthClickListener implements View.OnClickListener {
    public final int mode;
    public final HealthActivity activity;
    public final String key;

    public HealthClickListener(HealthActivity activity, String key, int mode) {
        this.activity = activity;
        this.key = key;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // The key is passed unchanged to every branch, and any mode other than 0 or 1 adds.
        switch (mode) {
            case 0:
                HealthActivity.selectChartMetric(activity, key, view);
                return;
            case 1:
                HealthActivity.onMetricInfoClick(activity, key, view);
                return;
            default:
                HealthActivity.onMetricAddClick(activity, key, view);
                return;
        }
    }
}
