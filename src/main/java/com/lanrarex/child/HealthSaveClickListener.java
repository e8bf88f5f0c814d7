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
    public final EditText val2Field;
    public final HealthActivity activity;
    public final EditText val1Field;
    public final HealthRecordItem item;
    public final EditText val3Field;
    public final Spinner contextSpinner;
    public final Ref.ObjectRef dateRef;
    public final Ref.ObjectRef timeRef;
    public final EditText noteField;
    public final AlertDialog recordDialog;

    /**
     * Takes the same twelve values as HealthDialogShowListener, but in a different order:
     * val2Field comes first here, and the last EditText is noteField. Four EditText parameters
     * in a row let a swapped argument compile unnoticed.
     */
    public HealthSaveClickListener(EditText val2Field,
                                   EditText val1Field,
                                   EditText val3Field,
                                   EditText noteField,
                                   Spinner typeSpinner,
                                   Spinner contextSpinner,
                                   HealthActivity activity,
                                   HealthRecordItem item, AlertDialog recordDialog, Ref.ObjectRef dateRef, Ref.ObjectRef timeRef, List options) {
        this.options = options;
        this.typeSpinner = typeSpinner;
        this.val2Field = val2Field;
        this.activity = activity;
        this.val1Field = val1Field;
        this.item = item;
        this.val3Field = val3Field;
        this.contextSpinner = contextSpinner;
        this.dateRef = dateRef;
        this.timeRef = timeRef;
        this.noteField = noteField;
        this.recordDialog = recordDialog;
    }

    @Override
    public final void onClick(View view) {
        // The arguments go out in yet another order, starting with options and typeSpinner and
        // ending with recordDialog and the view.
        HealthActivity.onSaveRecordClick(options, typeSpinner, val2Field, activity, val1Field, item, val3Field, contextSpinner, dateRef, timeRef, noteField, recordDialog, view);
    }
}
