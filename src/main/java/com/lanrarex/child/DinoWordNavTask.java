/*
 * Defers one of two DinoWordActivity calls that both take the activity and a boolean, choosing
 * between them by which constructor built the task.
 */
package com.lanrarex.child;

public final class DinoWordNavTask implements Runnable {

    public final int mode;
    public final boolean enabled;
    public final DinoWordActivity activity;

    /**
     * The two constructors differ only in parameter order. Boolean first sets mode 1, which runs
     * runStartDownloadAndInstall. Activity first sets mode 0, which runs applyRouteVisibility.
     * Swapping the argument order silently changes the action.
     */
    public DinoWordNavTask(boolean enabled,DinoWordActivity activity) {
        this.enabled = enabled;
        this.activity = activity;
        mode = 1;
    }

    public DinoWordNavTask(DinoWordActivity activity,boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
        mode = 0;
    }

    @Override
    public void run() {

        switch (mode) {

            case 0:
                DinoWordActivity.DinoNavBridge.applyRouteVisibility(activity, enabled);
                break;

            default:
                DinoWordActivity.runStartDownloadAndInstall(activity, enabled);
                break;
        }
    }
}
