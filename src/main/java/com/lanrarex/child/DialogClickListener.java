/*
 * Sends a dialog button press to handlers in seven different classes. It chooses by selector and
 * casts the untyped target to the type that handler expects. Case 1 differs from the rest: its
 * target is an AtomicBoolean, handed to AppUpdater.setCancelFlag, so the handler receives the flag
 * object itself rather than an owning object.
 */
package com.lanrarex.child;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    /**
     * Its runtime type must match the selector's case, or the cast throws ClassCastException.
     */
    public final Object target;
    public DialogClickListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.selector) {
            case 0:
                ClaimChallengeDialogHandler.onViewBadgesDialogClick((ChallengesActivity)this.target, dialog, which);
                return;
            case 1:
                AppUpdater.setCancelFlag((AtomicBoolean)this.target, dialog, which);
                return;
            case 2:
                ChildChatPaneController.onImagePickChoice((ChildChatPaneController)this.target, dialog, which);
                return;
            case 3:
                DinoWordActivity.onManualUpdateConfirmed((DinoWordActivity)this.target, dialog, which);
                return;
            case 4:
                FocusActivity.onExitDialogConfirmed((FocusActivity)this.target, dialog, which);
                return;
            case 5:
                ParentPortalActivity.onSwitchAccountConfirmed((ParentPortalActivity)this.target, dialog, which);
                return;
            // Selector 6 and any unknown value treat the target as a TimetableActivity.
            default:
                TimetableActivity.onFillSampleConfirmed((TimetableActivity)this.target, dialog, which);
                return;

        }
    }

}
