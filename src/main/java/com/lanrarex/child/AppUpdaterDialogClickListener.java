/*
 * Forwards a dialog button press to one of two AppUpdater handlers, chosen by the selector set
 * when the listener was built.
 */
package com.lanrarex.child;

import android.content.DialogInterface;

public final class AppUpdaterDialogClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final AppUpdater updater;
    public AppUpdaterDialogClickListener(AppUpdater updater, int selector) {
        this.selector = selector;
        this.updater = updater;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.selector) {
            case 0:
                this.updater.openUnknownSourcesSettings();
                return;
            // Every selector except 0 lands here.
            default:
                this.updater.clearPendingInstall();
                return;

        }
    }

}
