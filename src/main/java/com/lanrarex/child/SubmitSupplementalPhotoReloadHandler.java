/*
 * The two delayed reloads after a supplemental photo (MainActivityRunnable steps 2 and 3): each
 * reloads the child state unless the screen is closing, as after a photo check-in.
 */
package com.lanrarex.child;

public final class SubmitSupplementalPhotoReloadHandler {
    private SubmitSupplementalPhotoReloadHandler() {
    }

    public static void reloadStateNow(MainActivity activity) {
        SubmitCheckinReloadHandler.reloadStateNow(activity);
    }

    public static void reloadStateDelayed(MainActivity activity) {
        SubmitCheckinReloadHandler.reloadStateNow(activity);
    }
}
