/*
 * Runs the reload helper of the check-in flow for steps 0 and 1, or of the supplemental-photo flow
 * for steps 2 and up, on the given activity.
 */
package com.lanrarex.child;

// 按 step 分派的 MainActivity 提交后续 Runnable
public final class MainActivityRunnable implements Runnable {

    public final int step;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int step) {
        this.step     = step;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Even steps call reloadStateNow and odd steps call reloadStateDelayed; any step above 3
        // behaves like 3.
        switch (step) {
            case 0: SubmitCheckinReloadHandler.reloadStateNow(activity); break;
            case 1: SubmitCheckinReloadHandler.reloadStateDelayed(activity); break;
            case 2: SubmitSupplementalPhotoReloadHandler.reloadStateNow(activity); break;
            default: SubmitSupplementalPhotoReloadHandler.reloadStateDelayed(activity); break;
        }
    }
}
