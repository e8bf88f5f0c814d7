/*
 * A dialog click listener for two dialogs. Each constructor fixes the mode, and onClick hands the
 * stored objects to the matching static handler.
 */
package com.lanrarex.child;

import android.content.DialogInterface;
import android.widget.EditText;

import kotlin.jvm.internal.Ref;

import java.io.Serializable;

public final class MailboxDialogClickListener implements DialogInterface.OnClickListener {
    public final EditText text;
    public final Object controller;
    public final Serializable extra; public final Object pet; public final int mode;

    /**
     * In this mode, extra holds the callback and the field named pet holds the second EditText.
     */
    public MailboxDialogClickListener(EditText text, ChildMailboxPaneController controller, Ref.ObjectRef callback, EditText editText) {
        this.mode = 0;
        this.text = text; this.controller = controller;
        this.extra = callback; this.pet = editText;
    }

    /**
     * In this mode, controller holds the activity and extra holds the String argument.
     */
    public MailboxDialogClickListener(EditText text, ChildPet pet, MainActivity activity, String defaultName) {
        this.mode = 1;
        this.text = text; this.pet = pet; this.controller = activity;
        this.extra = defaultName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The casts rely on the constructor that set the mode. Mode 0 goes to sendComposeLetter
        // and any other value to onRenamePetConfirm.
        switch (mode) {
            case 0:
                ChildMailboxPaneController.sendComposeLetter(
                        text, (ChildMailboxPaneController) controller, (Ref.ObjectRef) extra, (EditText) pet, dialog, which);
                break;
            default:
                MainActivity.onRenamePetConfirm(
                        text, (ChildPet) pet, (MainActivity) controller, (String) extra, dialog, which);
                break;
        }
    }
}
