/*
 * A click listener for mailbox text presets. It keeps an EditText and a string, and clicking
 * passes both to the mailbox controller.
 */
package com.lanrarex.child;

import android.view.View;
import android.widget.EditText;

public final class MailboxTextClickListener implements View.OnClickListener {
    public final EditText edit;
    public final String text;
    public final int mode;

    public MailboxTextClickListener(EditText edit, String text, int mode) {
        this.edit = edit;
        this.text = text;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        // Mode 0 uses fillTitlePreset. Every other value uses appendQuickPhrase.
        switch (mode) {
            case 0:
                ChildMailboxPaneController.fillTitlePreset(edit, text, v);
                break;
            default:
                ChildMailboxPaneController.appendQuickPhrase(edit, text, v);
                break;
        }
    }
}
