/*
 * Binds one RemoteReleaseInfo to a dialog button. Pressing it hands that release to
 * AppUpdater.startDownloadAndInstall: selector 0 confirms the update and any other value retries
 * the download.
 */
package com.lanrarex.child;

import android.content.DialogInterface;

public final class AppUpdaterReleaseDialogClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final AppUpdater updater;
    /**
     * Captured when the listener is created, so whichever handler runs receives the release this
     * dialog was built for.
     */
    public final RemoteReleaseInfo releaseInfo;
    public AppUpdaterReleaseDialogClickListener(AppUpdater updater, RemoteReleaseInfo releaseInfo, int selector) {
        this.selector = selector;
        this.updater = updater;
        this.releaseInfo = releaseInfo;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.selector) {
            case 0:
                this.updater.startDownloadAndInstall(this.releaseInfo);
                return;
            default:
                this.updater.startDownloadAndInstall(this.releaseInfo);
                return;

        }
    }

}
