/*
 * Handles the buttons of the adventure defeat and victory dialogs. It passes the activity, the
 * dialog and the button index which straight through to one AdventureActivity handler.
 */
package com.lanrarex.child;

import android.content.DialogInterface;

public final class AdventureDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AdventureActivity activity;

    public AdventureDialogListener(AdventureActivity activity, int id) {
        this.mode = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Modes 0 and 1 serve the defeat dialog (retry, exit), and 2 serves victory continue.
        // Every other mode, including negatives, goes to victory exit.
        switch (mode) {
            case 0:
                AdventureActivity.onDefeatRetryClick(activity, dialog, which);
                return;
            case 1:
                AdventureActivity.onDefeatExitClick(activity, dialog, which);
                return;
            case 2:
                AdventureActivity.onVictoryContinueClick(activity, dialog, which);
                return;
            default:
                AdventureActivity.onVictoryExitClick(activity, dialog, which);
                return;
        }
    }
}
