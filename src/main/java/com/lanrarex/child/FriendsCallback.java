/*
 * Receives single values through the a(Object) method of b.b_2 and routes them to FriendsActivity
 * by mode. The three permission handlers get a boolean, the picked-image handler gets a Uri, and
 * handleActivityResult gets a b.a_2 otherwise.
 */
package com.lanrarex.child;

import android.net.Uri;

public final class FriendsCallback implements b.b_2 {
    public final int mode;
    public final FriendsActivity activity;

    public FriendsCallback(FriendsActivity activity, int id) {
        this.mode = id;
        this.activity = activity;
    }

    @Override
    public final void a(Object value) {
        // Modes 0, 1 and 3 unbox value as a Boolean. A null value throws NullPointerException here
        // and a non-Boolean throws ClassCastException, before any handler runs.
        switch (mode) {
            case 0:
                FriendsActivity.handleAudioPermissionResult(activity, ((Boolean) value).booleanValue());
                return;
            case 1:
                FriendsActivity.handleCameraPermissionResult(activity, ((Boolean) value).booleanValue());
                return;
            case 2:
                FriendsActivity.handlePickedImage(activity, (Uri) value);
                return;
            case 3:
                FriendsActivity.handleNotificationPermissionResult(activity, ((Boolean) value).booleanValue());
                return;
            default:
                FriendsActivity.handleActivityResult(activity, (b.a_2) value);
                return;
        }
    }
}
