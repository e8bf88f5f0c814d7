/*
 * Receives single values through onActivityResult and routes them to FriendsActivity by mode. The
 * two permission handlers and the camera-capture handler get a boolean, the picked-image handler
 * gets a Uri, and deliverQrScanResult gets an ActivityResult otherwise.
 */
package com.lanrarex.child;

import android.net.Uri;

public final class FriendsCallback implements androidx.activity.result.ActivityResultCallback {
    public final int mode;
    public final FriendsActivity activity;

    public FriendsCallback(FriendsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object value) {
        // Modes 0, 1 and 3 unbox value as a Boolean. A null value throws NullPointerException here
        // and a non-Boolean throws ClassCastException, before any handler runs.
        switch (mode) {
            case 0:
                FriendsActivity.deliverAudioPermissionResult(activity, ((Boolean) value).booleanValue());
                return;
            case 1:
                FriendsActivity.deliverCameraPermissionResult(activity, ((Boolean) value).booleanValue());
                return;
            case 2:
                FriendsActivity.deliverGalleryImageResult(activity, (Uri) value);
                return;
            case 3:
                FriendsActivity.deliverCameraCaptured(activity, ((Boolean) value).booleanValue());
                return;
            default:
                FriendsActivity.deliverQrScanResult(activity, (androidx.activity.result.ActivityResult) value);
                return;
        }
    }
}
