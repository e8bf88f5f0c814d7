/*
 * Sends every CheckinHistoryActivity control through one switch. This covers period navigation
 * (next, previous, current), the summary, details and photos tabs, the day, week and month tabs,
 * back, and refresh. Each control gets its own selector when its listener is attached, and the
 * handler receives the activity and the clicked view.
 */
package com.lanrarex.child;

import android.view.View;

public final class CheckinHistoryClickListener implements View.OnClickListener {
    /**
     * 0 next, 1 previous, 2 current period, 3 details, 4 back, 5 photos, 6 summary, 7 refresh, 8
     * day, 9 week. Any other value is treated as the month tab.
     */
    public final int selector;
    public final CheckinHistoryActivity host;
    public CheckinHistoryClickListener(CheckinHistoryActivity host, int selector) {
        this.selector = selector;
        this.host = host;
    }
    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                CheckinHistoryActivity.onNextPeriodClick(this.host, view);
                return;
            case 1:
                CheckinHistoryActivity.onPrevPeriodClick(this.host, view);
                return;
            case 2:
                CheckinHistoryActivity.onCurrentPeriodClick(this.host, view);
                return;
            case 3:
                CheckinHistoryActivity.onDetailsTabClick(this.host, view);
                return;
            case 4:
                CheckinHistoryActivity.onBackClick(this.host, view);
                return;
            case 5:
                CheckinHistoryActivity.onPhotosTabClick(this.host, view);
                return;
            case 6:
                CheckinHistoryActivity.onSummaryTabClick(this.host, view);
                return;
            case 7:
                CheckinHistoryActivity.onRefreshClick(this.host, view);
                return;
            case 8:
                CheckinHistoryActivity.onDayTabClick(this.host, view);
                return;
            case 9:
                CheckinHistoryActivity.onWeekTabClick(this.host, view);
                return;
            default:
                CheckinHistoryActivity.onMonthTabClick(this.host, view);
                return;

        }
    }

}
