/*
 * The two delayed reloads after a photo check-in (MainActivityRunnable steps 0 and 1): each reloads
 * the child state unless the screen is closing, so a review written later by the server appears.
 */
package com.lanrarex.child;

public final class SubmitCheckinReloadHandler {
    private SubmitCheckinReloadHandler() {
    }

    public static void reloadStateNow(MainActivity activity) {
        if (!activity.isFinishing() && !activity.isDestroyed()) activity.loadChildState();
    }

    public static void reloadStateDelayed(MainActivity activity) {
        reloadStateNow(activity);
    }
}
