/*
 * Turns result callbacks into calls on MainActivity. a(Object) gets a result whose runtime type
 * depends on the selector and casts it before forwarding, while b() always forwards to
 * forwardSetupClick43. Permission and capture selectors expect a Boolean, the avatar and gallery
 * picks expect a Uri, and the rest expect b.a_2. Pairing an instance with the wrong kind of result
 * throws ClassCastException at the cast.
 */
package com.lanrarex.child;

import android.net.Uri;

public final class MainActivityCallback implements J0.j_2, b.b_2 {
    public final int selector;
    public final MainActivity host;
    public MainActivityCallback(MainActivity host, int selector) {
        this.selector = selector;
        this.host = host;
    }
    @Override
    public void a(Object callback) {
        switch(this.selector) {
            // Listed first but matched only when no case fits, so it serves selector 0 and any
            // value above 15.
            default:
                // Unboxing means a null result would throw NullPointerException here, as in the
                // other Boolean cases.
                MainActivity.onCameraPhotoResult(this.host, ((Boolean)callback).booleanValue());
                return;
            case 1:
                MainActivity.onTakePictureResult(this.host, ((Boolean)callback).booleanValue());
                return;
            case 2:
                MainActivity.onQrScanResult(this.host, (b.a_2)callback);
                return;
            case 3:
                MainActivity.onDexResult(this.host, (b.a_2)callback);
                return;
            case 4:
                MainActivity.onAdventureResult(this.host, (b.a_2)callback);
                return;
            case 5:
                MainActivity.onParentPortalResult(this.host, (b.a_2)callback);
                return;
            case 6:
                MainActivity.onAvatarPicked(this.host, (Uri)callback);
                return;
            case 7:
                MainActivity.onRopeChallengeResult(this.host, (b.a_2)callback);
                return;
            case 8:
                MainActivity.onFocusLauncherResult(this.host, (b.a_2)callback);
                return;
            case 9:
                MainActivity.onMailboxResult(this.host, (b.a_2)callback);
                return;
            case 10:
                MainActivity.onHistoryResult(this.host, (b.a_2)callback);
                return;
            case 11:
                MainActivity.onChallengesResult(this.host, (b.a_2)callback);
                return;
            case 12:
                MainActivity.onHealthResult(this.host, (b.a_2)callback);
                return;
            case 13:
                MainActivity.onAudioPermissionResult(this.host, ((Boolean)callback).booleanValue());
                return;
            case 14:
                MainActivity.onCameraPermissionResult(this.host, ((Boolean)callback).booleanValue());
                return;
            case 15:
                MainActivity.onGalleryResult(this.host, (Uri)callback);
                return;

        }
    }

    /**
     * Ignores the selector: every instance forwards here the same way.
     */
    @Override
    public void b() {
        MainActivity.forwardSetupClick43(this.host);
    }

}
