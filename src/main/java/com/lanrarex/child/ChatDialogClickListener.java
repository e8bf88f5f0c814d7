/*
 * One dialog click listener that serves several dialogs. It keeps three untyped arguments and a
 * mode, and onClick forwards them to the static handler for that mode along with the dialog and
 * the button clicked.
 */
package com.lanrarex.child;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

public final class ChatDialogClickListener implements DialogInterface.OnClickListener {
    public final Object firstArg; public final Object secondArg; public final Object thirdArg; public final int mode;

    public ChatDialogClickListener(Object firstArg, Object secondArg, Object thirdArg, int mode) {
        this.firstArg = firstArg; this.secondArg = secondArg; this.thirdArg = thirdArg; this.mode = mode;
    }

    /**
     * This constructor stores the arguments in a different order from its parameters: invitees go
     * first and the EditText second, matching how case 2 reads them.
     */
    public ChatDialogClickListener(EditText etNames, ArrayList invitees, ChildMessagesTabController controller) {
        this.mode = 2;
        this.firstArg = invitees; this.secondArg = etNames; this.thirdArg = controller;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Each case casts the stored arguments to fixed types. A mode built with objects of other
        // types fails with ClassCastException when clicked. Any mode other than 0, 1 or 2 goes to
        // the pet rename handler.
        switch (mode) {
            case 2: {
                ChildMessagesTabController.onCreateGroupConfirmed((EditText) secondArg, (ArrayList) firstArg, (ChildMessagesTabController) thirdArg, dialog, which);
                return;
            }
            case 0: {
                ShowInviteGroupMembersDialogCallback.onInviteMembersConfirmed((ArrayList) firstArg, (ChildChatPaneController) secondArg, (ChatGroupItem) thirdArg, dialog, which); return;
            }
            case 1: {
                AddFriendLookupCallback.confirmAddFriendRequest((FriendLookupCandidate) firstArg, (EditText) secondArg, (ChildMessagesTabController) thirdArg, dialog, which); return;
            }
            default: {
                DexActivity.onRenamePetConfirm((EditText) firstArg, (ChildPet) secondArg, (DexActivity) thirdArg, dialog, which); return;
            }
        }
    }
}
