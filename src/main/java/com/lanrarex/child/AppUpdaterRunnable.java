/*
 * Runs one of two AppUpdater tasks as a Runnable: selector 0 calls deleteOldApkFiles and any other
 * value calls showUpToDateToast.
 */
package com.lanrarex.child;

public final class AppUpdaterRunnable implements Runnable {
    public final int selector;
    public final AppUpdater updater;
    public AppUpdaterRunnable(AppUpdater updater, int selector) {
        this.selector = selector;
        this.updater = updater;
    }
    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                this.updater.deleteOldApkFiles();
                return;
            default:
                this.updater.showUpToDateToast();
                return;

        }
    }

}
