/*
 * Runs when the dialog is shown. It passes the input field, the AlertDialog, the activity, a
 * preference key and the dialog to MainActivity.forwardPetAiChatDialog.
 */
package com.lanrarex.child;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final EditText input;
    public final AlertDialog handler;
    public final MainActivity activity;
    public final String prefKey;
    public DialogShowListener(EditText input, MainActivity activity, AlertDialog handler, String prefKey) {
        this.input = input;
        this.handler = handler;
        this.activity = activity;
        this.prefKey = prefKey;
    }
    @Override
    public final void onShow(DialogInterface dialog) {
        // The call's argument order differs from the constructor's: the handler comes before the
        // activity.
        EditText input = this.input;
        AlertDialog handler = this.handler;
        MainActivity activity = this.activity;
        String prefKey = this.prefKey;
        MainActivity.forwardPetAiChatDialog(input, handler, activity, prefKey, dialog);
    }

}
