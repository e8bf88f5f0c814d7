/*
 * Serves as one dialog button listener for the group dialogs: it keeps a controller and a group
 * item, and kind picks the static handler. The handler receives the dialog and the pressed button
 * index unchanged.
 */
package com.lanrarex.child;

import android.content.DialogInterface;

public final class GroupDialogClickListener implements DialogInterface.OnClickListener {

        // Selects which group dialog handler runs.
        public final int kind;
        public final ChildChatPaneController controller;
        public final ChatGroupItem item;

        public GroupDialogClickListener(ChildChatPaneController controller, ChatGroupItem item, int kind) {
                this.kind = kind;
                this.controller = controller;
                this.item = item;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {

        // Kinds 0 and 1 handle invite and leave in the group info dialog, kind 2 confirms leaving,
        // and any other value confirms deleting the group.
        switch (this.kind) {
            case 0:
        GroupInfoCallback.onInviteFriendClicked(this.controller, this.item, dialog, which);
        return;
            case 1:
        GroupInfoCallback.onLeaveGroupClicked(this.controller, this.item, dialog, which);
        return;
            case 2:
        ChildChatPaneController.onConfirmLeaveGroup(this.controller, this.item, dialog, which);
        return;
            default:
        ChildChatPaneController.onConfirmDeleteGroup(this.controller, this.item, dialog, which);
        return;
        }
    }
}
