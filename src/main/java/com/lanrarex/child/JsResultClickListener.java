/*
 * Answers a JavaScript alert or confirm dialog by sending a button click to one of three static
 * handlers in ParentPortalChromeClient, picked by the index fixed at construction.
 */
package com.lanrarex.child;

import android.content.DialogInterface;
import android.webkit.JsResult;

/* Dialog button listener forwarding to the portal's JsResult dialog handlers, chosen by index. */
public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int buttonIndex;
    public final JsResult jsResult;

    public JsResultClickListener(JsResult jsResult, int buttonIndex) {
        this.buttonIndex = buttonIndex;
        this.jsResult = jsResult;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (buttonIndex) {
            case 0:
                ParentPortalChromeClient.confirmJsAlertDialog(jsResult, dialog, which);
                return;
            case 1:
                ParentPortalChromeClient.confirmJsConfirmDialog(jsResult, dialog, which);
                return;
            // Every index other than 0 and 1 reaches the cancel-button handler, so an out-of-range
            // index acts as cancel.
            default:
                ParentPortalChromeClient.cancelJsConfirmDialogButton(jsResult, dialog, which);
                return;
        }
    }
}
