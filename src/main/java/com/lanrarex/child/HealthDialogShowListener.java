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
    public final AlertDialog binder;
    public final List options;
    public final Spinner typeSpinner;
    public final EditText dateField;
    public final HealthActivity activity;
    public final EditText amountField;
    public final HealthRecordItem item;
    public final EditText noteField;
    public final Spinner categorySpinner;
    public final Ref.ObjectRef startPicker;
    public final Ref.ObjectRef endPicker;
    public final EditText descriptionField;

    /**
     * The constructor order differs from the call order. The constructor starts with dateField,
     * amountField, noteField and descriptionField, while bindSaveButton receives binder, options
     * and typeSpinner first. Several arguments share a type (four EditTexts, two Spinners, two
     * Ref.ObjectRef), so a mix-up compiles and only binds the wrong field at runtime.
     */
    public HealthDialogShowListener(EditText dateField,
                                    EditText amountField,
                                    EditText noteField,
                                    EditText descriptionField,
                                    Spinner typeSpinner,
                                    Spinner categorySpinner,
                                    HealthActivity activity,
                                    HealthRecordItem item, AlertDialog binder, Ref.ObjectRef startPicker, Ref.ObjectRef endPicker, List options) {
        this.binder = binder;
        this.options = options;
        this.typeSpinner = typeSpinner;
        this.dateField = dateField;
        this.activity = activity;
        this.amountField = amountField;
        this.item = item;
        this.noteField = noteField;
        this.categorySpinner = categorySpinner;
        this.startPicker = startPicker;
        this.endPicker = endPicker;
        this.descriptionField = descriptionField;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        HealthActivity.bindSaveButton(binder, options, typeSpinner, dateField, activity, amountField, item, noteField, categorySpinner, startPicker, endPicker, descriptionField, dialog);
    }
}
