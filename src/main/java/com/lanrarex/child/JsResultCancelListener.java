/*
 * Handles a JavaScript dialog being cancelled without a button press by passing the dialog and its
 * JsResult to a cancel handler in ParentPortalChromeClient; index 0 picks the alert handler
 * and every other index the confirm handler.
 */
package com.lanrarex.child;

import android.content.DialogInterface;
import android.webkit.JsResult;

/* Dialog cancel listener forwarding to the portal's JsResult dialog handlers, chosen by index. */
public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
    public final int actionIndex;
    public final JsResult jsResult;

    public JsResultCancelListener(JsResult jsResult, int actionIndex) {
        this.actionIndex = actionIndex;
        this.jsResult = jsResult;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (actionIndex) {
            case 0:
                ParentPortalChromeClient.cancelJsAlertDialog(jsResult, dialog);
                return;
            default:
                ParentPortalChromeClient.cancelJsConfirmDialog(jsResult, dialog);
                return;
        }
    }
}
