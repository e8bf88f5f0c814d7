/*
 * Sends a view click to one of five static handlers in ChildMessagesTabController, chosen by the
 * index given at construction, passing the controller and the clicked view along unchanged so one
 * listener class can serve several buttons.
 */
package com.lanrarex.child;

import android.view.View;

/* Click listener forwarding to the ChildMessagesTabController handler chosen by index. */
public final class ChildMessagesTabClickListener implements View.OnClickListener {
    public final int buttonIndex;
    public final ChildMessagesTabController controller;

    public ChildMessagesTabClickListener(ChildMessagesTabController controller, int buttonIndex) {
        this.buttonIndex = buttonIndex;
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        switch (buttonIndex) {
            case 0:
                ChildMessagesTabController.onMailboxComposeClicked(controller, view);
                return;
            case 1:
                ChildMessagesTabController.onCreateGroupClicked(controller, view);
                return;
            case 2:
                ChildMessagesTabController.onAddFriendClicked(controller, view);
                return;
            case 3:
                ChildMessagesTabController.onMailPaneBackClicked(controller, view);
                return;
            // Index 4, and any value outside 0 to 3, ends up in onComposeMailClicked.
            default:
                ChildMessagesTabController.onComposeMailClicked(controller, view);
                return;
        }
    }
}
