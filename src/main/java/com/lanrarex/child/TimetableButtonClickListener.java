/*
 * One OnClickListener class serves seven timetable buttons. Each instance keeps a fixed mode and,
 * on click, forwards its activity and the clicked view to the matching static TimetableActivity
 * handler.
 */
package com.lanrarex.child;

import android.view.View;

public final class TimetableButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final TimetableActivity activity;

    public TimetableButtonClickListener(TimetableActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The mode comes from the constructor. Values 0 to 5 pick a specific handler, and
        // every other value, negatives included, falls to onClearClicked.
        switch (mode) {
            case 0:
                TimetableActivity.onEmptyAddClicked(activity, view);
                return;
            case 1:
                TimetableActivity.onBackClicked(activity, view);
                return;
            case 2:
                TimetableActivity.onAddClicked(activity, view);
                return;
            case 3:
                TimetableActivity.onPreviousDayClicked(activity, view);
                return;
            case 4:
                TimetableActivity.onNextDayClicked(activity, view);
                return;
            case 5:
                TimetableActivity.onTodayClicked(activity, view);
                return;
            default:
                TimetableActivity.onClearClicked(activity, view);
                return;
        }
    }
}
