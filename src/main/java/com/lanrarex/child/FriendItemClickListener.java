/*
 * Click listener for a friend row: kind 0 opens the item through onFriendItemClick, and other
 * kinds run onFriendAvatarClick on ChildMessagesTabController.
 */
package com.lanrarex.child;

import android.view.View;

public final class FriendItemClickListener implements View.OnClickListener {
    public final int kind;
    public final ChildMessagesTabController controller;
    public final FriendItem item;

    public FriendItemClickListener(ChildMessagesTabController controller, FriendItem item, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ChildMessagesTabController.onFriendItemClick(this.controller, this.item, view);
                return;
            // Every nonzero kind lands here, not just 1.
            default:
                ChildMessagesTabController.onFriendAvatarClick(this.controller, this.item, view);
                return;
        }
    }
}
