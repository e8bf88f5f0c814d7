/*
 * One Runnable class covers eleven posted actions across chat playback, the API client, the
 * updater, word downloads, sound, QR scanning and rope jumping. The branch selects the static
 * handler, and first and second carry its two arguments.
 */
package com.lanrarex.child;

import android.graphics.Bitmap;
import android.widget.Button;

import e3.l_2;

/**
 * 按 branch 分派的 Runnable
 */
public final class DispatchRunnable implements Runnable {

    public final int    branch;
    public final Object first;
    public final Object second;

    /**
     * The branch sits between the two payloads in the argument list. Callers must pair each branch
     * with objects of the types its case casts to, or run throws ClassCastException.
     */
    public DispatchRunnable(Object first, int branch, Object second) {
        this.branch = branch;
        this.first  = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (branch) {
            case 0: ChildChatPaneController$playVoiceMessage$1.onPlaybackCompleted((ChildChatPaneController) first, (Button) second); break;
            case 1: ApiClient.invokeErrorCallback((l_2) first, (String) second); break;
            case 2: ApiClient.invokeBitmapCallback((l_2) first, (Bitmap) second); break;
            case 3: AppUpdater.showCheckFailureToast((AppUpdater) first, (Exception) second); break;
            case 4: AppUpdater.onDownloadCancelled((e.h_2) first, (AppUpdater) second); break;
            case 5: AppUpdater.showUpdateDialogIfAlive((AppUpdater) first, (RemoteReleaseInfo) second); break;
            case 6: DinoWordActivity.showDownloadError((DinoWordActivity) first, (String) second); break;
            case 7: NativeSoundEngine.notifyTtsUnavailable((NativeSoundEngine) first, (String) second); break;
            // Cases 8 and 10 both cast through o2.a_2 to B.b_2, but the activity is second here
            // and first in case 10.
            case 8: QrScanActivity.onCameraProviderReady((B.b_2) (o2.a_2) first, (QrScanActivity) second); break;
            case 9: QrScanActivity.onScanResult((QrScanActivity) first, (K2.h_2) second); break;
            // Branch 10 and any higher value reach the rope-jump handler.
            default: RopeJumpActivity.dispatchStartCameraResult((RopeJumpActivity) first, (B.b_2) (o2.a_2) second); break;
        }
    }
}
