/*
 * Carries the health record form's widgets, the record item, the two pickers and the option list
 * until the button is clicked. It then hands them all, with the clicked view, to
 * HealthActivity.onSaveRecordClick.
 */
package com.lanrarex.child;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Ref;

import java.util.List;

public final class HealthSaveClickListener implements View.OnClickListener {
    public final List options;
    public final Spinner typeSpinner;
    public final EditText amountField;
    public final HealthActivity activity;
    public final EditText dateField;
    public final HealthRecordItem item;
    public final EditText noteField;
    public final Spinner categorySpinner;
    public final Ref.ObjectRef startPicker;
    public final Ref.ObjectRef endPicker;
    public final EditText titleField;
    public final AlertDialog binder;

    /**
     * Takes the same twelve values as HealthDialogShowListener, but in a different order:
     * amountField comes first here, and the last EditText is titleField. Four EditText parameters
     * in a row let a swapped argument compile unnoticed.
     */
    public HealthSaveClickListener(EditText amountField,
                                   EditText dateField,
                                   EditText noteField,
                                   EditText titleField,
                                   Spinner typeSpinner,
                                   Spinner categorySpinner,
                                   HealthActivity activity,
                                   HealthRecordItem item, AlertDialog binder, Ref.ObjectRef startPicker, Ref.ObjectRef endPicker, List options) {
        this.options = options;
        this.typeSpinner = typeSpinner;
        this.amountField = amountField;
        this.activity = activity;
        this.dateField = dateField;
        this.item = item;
        this.noteField = noteField;
        this.categorySpinner = categorySpinner;
        this.startPicker = startPicker;
        this.endPicker = endPicker;
        this.titleField = titleField;
        this.binder = binder;
    }

    @Override
    public final void onClick(View view) {
        // The arguments go out in yet another order, starting with options and typeSpinner and
        // ending with binder and the view.
        HealthActivity.onSaveRecordClick(options, typeSpinner, amountField, activity, dateField, item, noteField, categorySpinner, startPicker, endPicker, titleField, binder, view);
    }
}
