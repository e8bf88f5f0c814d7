/*
 * Sends a view click to one of two static handlers on MailboxActivity. The selector fixed at
 * construction picks the handler, so one listener class can serve more than one button.
 */
package com.lanrarex.child;

import android.view.View;

public final class MailboxClickListener implements View.OnClickListener {
    public final int selector;
    public final MailboxActivity host;
    public MailboxClickListener(MailboxActivity host, int selector) {
        this.selector = selector;
        this.host = host;
    }
    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                MailboxActivity.onBackClick(this.host, view);
                return;
            // Every selector other than 0 reaches the write-letter handler, not only 1.
            default:
                MailboxActivity.onWriteLetterClick(this.host, view);
                return;

        }
    }

}
