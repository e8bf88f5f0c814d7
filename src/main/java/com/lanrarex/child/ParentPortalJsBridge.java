/*
 * The parent portal's JavaScript bridge, registered as window.ParentApp. The page calls it on
 * WebView's bridge thread; each call posts a task to the UI thread, which runs the matching static
 * forwarder below.
 */
package com.lanrarex.child;

import android.Manifest;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public final class ParentPortalJsBridge {
    private final ParentPortalActivity activity;

    public ParentPortalJsBridge(ParentPortalActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void scanQrCode() {
        activity.runOnUiThread(new ParentPortalBridgeTask(activity, 0));
    }

    @JavascriptInterface
    public void startNativeVoiceRecord() {
        activity.runOnUiThread(new ParentPortalBridgeTask(activity, 1));
    }

    /** send true hands the recording to the page; false discards it. */
    @JavascriptInterface
    public void stopNativeVoiceRecord(boolean send) {
        activity.runOnUiThread(new ApiCallTask(activity, send, 1));
    }

    @JavascriptInterface
    public void webLogout() {
        activity.runOnUiThread(new ParentPortalBridgeTask(activity, 2));
    }

    public static void forwardScanQrCode(ParentPortalActivity act) {
        act.qrScanLauncher.launch(new Intent(act, QrScanActivity.class));
    }

    /** Records at once when the microphone is allowed, else asks; the answer comes to onAudioPermissionResult. */
    public static void forwardStartNativeVoiceRecord(ParentPortalActivity act) {
        if (act.hasAudioPermission()) act.startVoiceRecord();
        else act.audioPermLauncher.launch(Manifest.permission.RECORD_AUDIO);
    }

    public static void forwardStopNativeVoiceRecord(ParentPortalActivity act, boolean send) {
        act.stopVoiceRecord(send);
    }

    public static void forwardWebLogout(ParentPortalActivity act) {
        act.leavePortal();
    }
}
