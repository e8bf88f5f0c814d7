/*
 * One listener class serves the timetable's cells and today dialog. The kind picks the static
 * TimetableActivity handler, which gets the stored index and the view.
 */
package com.lanrarex.child;

import android.view.View;

public final class TimetableClickListener implements View.OnClickListener {
    public final int kind;
    public final TimetableActivity activity;
    public final int index;

    /**
     * The second argument is stored as index and the third as kind, so callers must pass them in
     * that order.
     */
    public TimetableClickListener(TimetableActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                TimetableActivity.onTodayDialogClick(this.activity, this.index, view);
                return;
            case 1:
                TimetableActivity.onTimetableCellClick(this.activity, this.index, view);
                return;
            default:
                TimetableActivity.onTodayDialogActionClick(this.activity, this.index, view);
                return;
        }
    }
}
