/*
 * Editor action listener that routes by actionType: 0 goes to
 * ChildChatPaneController.onEditorAction, any other value to MainActivity.onLoginEditorAction,
 * with target cast to that owner. The handler's boolean is returned as is and decides whether the
 * action counts as handled.
 */
package com.lanrarex.child;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final Object target;
    public final int actionType;

    public EditorActionListener(int actionType, Object target) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return switch(this.actionType) {
            case 0 -> ChildChatPaneController.onEditorAction((ChildChatPaneController)target, view, actionId, event);
            default -> MainActivity.onLoginEditorAction((MainActivity)this.target, view, actionId, event);
        };
    }
}
