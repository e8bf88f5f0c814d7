/*
 * Holds every widget and value of the health record dialog until the dialog is shown, then hands
 * them, with the DialogInterface, to HealthActivity.bindSaveButton. The DialogInterface only
 * arrives through onShow, so the binding waits for that moment and appends it as the last
 * argument.
 */
package com.lanrarex.child;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Ref;

import java.util.List;

public final class HealthDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog recordDialog;
    public final List options;
    public final Spinner typeSpinner;
    public final EditText val1Field;
    public final HealthActivity activity;
    public final EditText val2Field;
    public final HealthRecordItem item;
    public final EditText val3Field;
    public final Spinner contextSpinner;
    public final Ref.ObjectRef dateRef;
    public final Ref.ObjectRef timeRef;
    public final EditText noteField;

    /**
     * The constructor order differs from the call order. The constructor starts with val1Field,
     * val2Field, val3Field and noteField, while bindSaveButton receives recordDialog, options
     * and typeSpinner first. Several arguments share a type (four EditTexts, two Spinners, two
     * Ref.ObjectRef), so a mix-up compiles and only binds the wrong field at runtime.
     */
    public HealthDialogShowListener(EditText val1Field,
                                    EditText val2Field,
                                    EditText val3Field,
                                    EditText noteField,
                                    Spinner typeSpinner,
                                    Spinner contextSpinner,
                                    HealthActivity activity,
                                    HealthRecordItem item, AlertDialog recordDialog, Ref.ObjectRef dateRef, Ref.ObjectRef timeRef, List options) {
        this.recordDialog = recordDialog;
        this.options = options;
        this.typeSpinner = typeSpinner;
        this.val1Field = val1Field;
        this.activity = activity;
        this.val2Field = val2Field;
        this.item = item;
        this.val3Field = val3Field;
        this.contextSpinner = contextSpinner;
        this.dateRef = dateRef;
        this.timeRef = timeRef;
        this.noteField = noteField;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        HealthActivity.bindSaveButton(recordDialog, options, typeSpinner, val1Field, activity, val2Field, item, val3Field, contextSpinner, dateRef, timeRef, noteField, dialog);
    }
}
