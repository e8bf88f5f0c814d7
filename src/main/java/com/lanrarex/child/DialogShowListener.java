/*
 * Runs when the dialog is shown. It passes the input field, the AlertDialog, the activity, the
 * pet id and the dialog to MainActivity.forwardPetAiChatDialog.
 */
package com.lanrarex.child;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final EditText input;
    public final AlertDialog petChatDialog;
    public final MainActivity activity;
    public final String petId;
    public DialogShowListener(EditText input, MainActivity activity, AlertDialog petChatDialog, String petId) {
        this.input = input;
        this.petChatDialog = petChatDialog;
        this.activity = activity;
        this.petId = petId;
    }
    @Override
    public final void onShow(DialogInterface dialog) {
        // The call's argument order differs from the constructor's: the petChatDialog comes before
        // the activity.
        MainActivity.forwardPetAiChatDialog(this.input, this.petChatDialog, this.activity, this.petId, dialog);
    }

}
