/*
 * The two delayed reloads after a supplemental photo (MainActivityRunnable steps 2 and 3): each
 * reloads the child state unless the screen is closing, as after a photo check-in.
 */
package com.lanrarex.child;

public final class MainActivity$submitSupplementalPhoto$1 {
    private MainActivity$submitSupplementalPhoto$1() {
    }

    public static void reloadStateNow(MainActivity activity) {
        MainActivity$submitCheckin$1.reloadStateNow(activity);
    }

    public static void reloadStateDelayed(MainActivity activity) {
        MainActivity$submitCheckin$1.reloadStateNow(activity);
    }
}
