/*
 * A Runnable for ParentPortalActivity that runs one of three forwarding methods, chosen by mode,
 * on whatever thread posts it.
 */
package com.lanrarex.child;

public final class ParentPortalBridgeTask implements Runnable {
    public final ParentPortalActivity activity; public final int mode;

    public ParentPortalBridgeTask(ParentPortalActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Mode 0 forwards to forwardScanQrCode, mode 1 to forwardStartNativeVoiceRecord, and every
        // other value to forwardWebLogout.
        switch (mode) {
            case 0: ParentPortalJsBridge.forwardScanQrCode(activity); break;
            case 1: ParentPortalJsBridge.forwardStartNativeVoiceRecord(activity); break;
            default: ParentPortalJsBridge.forwardWebLogout(activity); break;
        }
    }
}
