/*
 * Sends a dialog button press to one of five static MainActivity handlers, picked by the selector
 * given at construction. The dialog and the pressed button index are passed on unchanged, so each
 * handler can tell which button was chosen.
 */
package com.lanrarex.child;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final MainActivity host;
    public MainDialogClickListener(MainActivity host, int selector) {
        this.selector = selector;
        this.host = host;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.selector) {
            case 0:
                MainActivity.onSharePhotoDialogClick(this.host, dialog, which);
                return;
            case 1:
                MainActivity.forwardRopeChallengeResult(this.host, dialog, which);
                return;
            case 2:
                MainActivity.onUnlockedChallengesClick(this.host, dialog, which);
                return;
            case 3:
                MainActivity.forwardCheckinConfirm(this.host, dialog, which);
                return;
            // Selector 4 and any unlisted value land here. A wrong selector therefore reaches the
            // logout-confirm handler instead of throwing.
            default:
                MainActivity.onConfirmLogout(this.host, dialog, which);
                return;

        }
    }

}
