/*
 * Stores a group title, its expanded flag and a SocialOverview when built, and on a click passes
 * them, with the view, to one of two static ChildMessagesTabController header handlers.
 */
package com.lanrarex.child;

import android.view.View;

public final class ChildMessagesClickListener implements View.OnClickListener {
    public final ChildMessagesTabController controller;
    public final String name;
    public final boolean expanded;
    public final SocialOverview overview;
    public final int mode;

    public ChildMessagesClickListener(ChildMessagesTabController controller, String title, boolean isExpanded,
                               SocialOverview currentOverview, int variant) {
        this.controller = controller;
        name = title;
        expanded = isExpanded;
        overview = currentOverview;
        mode = variant;
    }

    @Override
    public void onClick(View v) {
        // Mode 0 selects onGroupHeaderClicked, and every other value goes to
        // onFriendGroupHeaderClicked; the fields are final, so a click always sees the values
        // given at construction.
        if (mode == 0) {
            ChildMessagesTabController.onGroupHeaderClicked(controller, name, expanded, overview, v);
        } else {
            ChildMessagesTabController.onFriendGroupHeaderClicked(controller, name, expanded, overview, v);
        }
    }
}
