/*
 * One click listener class serves three controls of a pending friend request. The kind chosen at
 * construction decides which static handler on ChildMessagesTabController gets the controller, the
 * request item and the clicked view.
 */
package com.lanrarex.child;

import android.view.View;

public final class FriendRequestClickListener implements View.OnClickListener {
    public final int kind;
    public final ChildMessagesTabController controller;
    public final FriendRequestItem item;

    public FriendRequestClickListener(ChildMessagesTabController controller, FriendRequestItem item, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ChildMessagesTabController.onPendingRequestAvatarClick(this.controller, this.item, view);
                return;
            case 1:
                ChildMessagesTabController.onPendingRequestAcceptClick(this.controller, this.item, view);
                return;
            // Every kind other than 0 or 1, not only 2, ends up here and dismisses.
            default:
                ChildMessagesTabController.onPendingRequestRejectClick(this.controller, this.item, view);
                return;
        }
    }
}
