/*
 * Handles the buttons of the adventure defeat and victory dialogs: retry or continue starts a new
 * round, exit closes the screen.
 */
package com.lanrarex.child;

import android.content.DialogInterface;

public final class AdventureDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AdventureActivity activity;

    public AdventureDialogListener(AdventureActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Modes 0 and 1 serve the defeat dialog (retry, exit), and 2 serves victory continue.
        // Every other mode, including negatives, goes to victory exit.
        switch (mode) {
            case 0:
                activity.resetRound();
                return;
            case 1:
                activity.finish();
                return;
            case 2:
                activity.resetRound();
                return;
            default:
                activity.finish();
                return;
        }
    }
}
