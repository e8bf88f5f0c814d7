/*
 * Sends clicks on the chat pane's avatar, back, send, image, voice, cancel-voice, send-voice and
 * group-info controls to static handlers on ChildChatPaneController. The controller is passed to
 * each handler, so this class holds no state beyond which control it serves.
 */
package com.lanrarex.child;

import android.view.View;

public final class ChildChatClickListener implements View.OnClickListener {
    public final int selector;
    /**
     * Selectors 0 to 6 pick the listed cases, and 7 or any other value reaches onGroupInfoClick.
     */
    public final ChildChatPaneController controller;
    public ChildChatClickListener(ChildChatPaneController controller, int selector) {
        this.selector = selector;
        this.controller = controller;
    }
    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                ChildChatPaneController.onAvatarClick(this.controller, view);
                return;
            case 1:
                ChildChatPaneController.onBackClick(this.controller, view);
                return;
            case 2:
                ChildChatPaneController.onSendClick(this.controller, view);
                return;
            case 3:
                ChildChatPaneController.onImageButtonClick(this.controller, view);
                return;
            case 4:
                ChildChatPaneController.onVoiceButtonClick(this.controller, view);
                return;
            case 5:
                ChildChatPaneController.onCancelVoiceClick(this.controller, view);
                return;
            case 6:
                ChildChatPaneController.onSendVoiceClick(this.controller, view);
                return;
            default:
                ChildChatPaneController.onGroupInfoClick(this.controller, view);
                return;

        }
    }

}
