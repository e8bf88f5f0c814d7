/*
 * Receives activity results for ParentPortalActivity and routes each one by mode to a static
 * handler on that activity.
 */
package com.lanrarex.child;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class PortalResultCallback implements ActivityResultCallback {
    public final ParentPortalActivity activity;
    public final int mode;

    public PortalResultCallback(ParentPortalActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onActivityResult(Object value) {
        // The callback is untyped, so the value is cast per mode. Mode 0 expects a Boolean, and
        // modes 1 and above expect an ActivityResult. A mismatch throws ClassCastException.
        switch (mode) {
            case 0: ParentPortalActivity.onAudioPermissionResult(activity, (Boolean) value); break;
            case 1: ParentPortalActivity.onFilePickerResult(activity, (ActivityResult) value); break;
            default: ParentPortalActivity.onQrScanResult(activity, (ActivityResult) value); break;
        }
    }
}
