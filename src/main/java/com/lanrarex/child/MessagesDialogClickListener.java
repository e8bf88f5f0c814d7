/*
 * A dialog click listener for the messages tab. It passes the controller, dialog and clicked
 * button to one of two static handlers.
 */
package com.lanrarex.child;

import android.content.DialogInterface;

public final class MessagesDialogClickListener implements DialogInterface.OnClickListener {
    public final ChildMessagesTabController controller;

    public MessagesDialogClickListener(ChildMessagesTabController controller, int mode) {
        this.controller = controller;
        this.mode = mode;
    }

    public final int mode;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 passes the clicked choice to onAddFriendChoiceSelected. Every other value calls
        // onResetFriendCodeConfirmed.
        switch (mode) {
            case 0: ChildMessagesTabController.onAddFriendChoiceSelected(controller, dialog, which); break;
            default: ChildMessagesTabController.onResetFriendCodeConfirmed(controller, dialog, which); break;
        }
    }
}
