/*
 * One dialog click listener that serves seven dialogs. It holds two untyped arguments and a mode,
 * and onClick passes them to the static handler for that mode.
 */
package com.lanrarex.child;

import android.content.DialogInterface;
import android.widget.EditText;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object arg1;
    public final Object arg2;

    public ConfirmDialogClickListener(Object arg1, int mode, Object arg2) {
        this.mode = mode;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The order of arg1 and arg2 differs by mode. In mode 1 the EditText comes first and the
        // controller second; in the other modes the owner comes first. Any value above 5 goes to
        // the rope challenge handler, whose second argument must be a String.
        switch (mode) {
            case 0:
                ChildMailboxPaneController.replyParentLetter(
                        (ChildMailboxPaneController) arg1, (LetterItem) arg2, dialog, which);
                break;
            case 1:
                ChildMessagesTabController.onSearchAccountConfirmed(
                        (EditText) arg1, (ChildMessagesTabController) arg2, dialog, which);
                break;
            case 2:
                ChildMessagesTabController.onRemoveFriendConfirmed(
                        (ChildMessagesTabController) arg1, (FriendItem) arg2, dialog, which);
                break;
            case 3:
                ChildMessagesTabController.onCopyFriendCodeConfirmed(
                        (ChildMessagesTabController) arg1, (SocialSelfInfo) arg2, dialog, which);
                break;
            case 4:
                FocusActivity.onCustomDurationConfirmed(
                        (EditText) arg1, (FocusActivity) arg2, dialog, which);
                break;
            case 5:
                HealthActivity.confirmDelete(
                        (HealthActivity) arg1, (HealthRecordItem) arg2, dialog, which);
                break;
            default:
                MainActivity.onRopeChallengeConfirm(
                        (MainActivity) arg1, (String) arg2, dialog, which);
                break;
        }
    }
}
