/*
 * A click listener bound to one letter and the mailbox controller. Clicking forwards both to a
 * static controller method chosen by mode.
 */
package com.lanrarex.child;

import android.view.View;

public final class LetterClickListener implements View.OnClickListener {
    public final ChildMailboxPaneController controller;
    public final LetterItem letter;

    public LetterClickListener(ChildMailboxPaneController controller, LetterItem letter, int mode) {
        this.controller = controller;
        this.letter = letter;
        this.mode = mode;
    }

    public final int mode;

    @Override
    public final void onClick(View v) {
        // Mode 0 replies to the letter. Every other value opens it through openLetter.
        switch (mode) {
            case 0: ChildMailboxPaneController.replyToLetter(controller, letter, v); break;
            default: ChildMailboxPaneController.openLetter(controller, letter, v); break;
        }
    }
}
