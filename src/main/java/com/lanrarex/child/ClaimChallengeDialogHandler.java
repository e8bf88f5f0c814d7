/*
 * The button of the dialog ChallengesActivity.claimChallenge shows for a newly won badge: it
 * switches the screen to the badge wall so the child sees the badge.
 */
package com.lanrarex.child;

import android.content.DialogInterface;

public final class ClaimChallengeDialogHandler {
    private ClaimChallengeDialogHandler() {
    }

    public static void onViewBadgesDialogClick(ChallengesActivity activity, DialogInterface dialog, int which) {
        activity.selectTab(ChallengesActivity.TAB_BADGES);
    }
}
