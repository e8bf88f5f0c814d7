/*
 * Opens either a date picker (mode 0) or a time picker (any other mode) in HealthActivity, passing
 * the Calendar, entry and display unchanged. A date listener and a time listener built with the
 * same Calendar therefore act on one shared object.
 */
package com.lanrarex.child;

import android.view.View;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

import java.util.Calendar;

public final class DatePickerClickListener implements View.OnClickListener {
    public final int mode;
    public final HealthActivity activity;
    public final Calendar calendar;
    public final Ref.ObjectRef entry;
    public final TextView display;

    public DatePickerClickListener(HealthActivity activity, Calendar calendar, Ref.ObjectRef entry, TextView display, int mode) {
        this.activity = activity;
        this.calendar = calendar;
        this.entry = entry;
        this.display = display;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                HealthActivity.openDatePicker(activity, calendar, entry, display, view);
                return;
            default:
                HealthActivity.openTimePicker(activity, calendar, entry, display, view);
                return;
        }
    }
}
