/*
 * Turns result callbacks into calls on MainActivity. onActivityResult(Object) gets a result whose runtime type
 * depends on the selector and casts it before forwarding, while onRefresh() always forwards to
 * onSwipeRefresh. Permission and capture selectors expect a Boolean, the avatar and gallery
 * picks expect a Uri, and the rest expect an ActivityResult. Pairing an instance with the wrong kind of result
 * throws ClassCastException at the cast.
 */
package com.lanrarex.child;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class MainActivityCallback implements SwipeRefreshLayout.OnRefreshListener, ActivityResultCallback {
    public final int selector;
    public final MainActivity host;
    public MainActivityCallback(MainActivity host, int selector) {
        this.selector = selector;
        this.host = host;
    }
    @Override
    public void onActivityResult(Object result) {
        switch(this.selector) {
            // Listed first but matched only when no case fits, so it serves selector 0 and any
            // value above 15.
            default:
                // Unboxing means a null result would throw NullPointerException here, as in the
                // other Boolean cases.
                MainActivity.onCameraPhotoResult(this.host, ((Boolean)result).booleanValue());
                return;
            case 1:
                MainActivity.onTakePictureResult(this.host, ((Boolean)result).booleanValue());
                return;
            case 2:
                MainActivity.onQrScanResult(this.host, (ActivityResult)result);
                return;
            case 3:
                MainActivity.onDexResult(this.host, (ActivityResult)result);
                return;
            case 4:
                MainActivity.onAdventureResult(this.host, (ActivityResult)result);
                return;
            case 5:
                MainActivity.onParentPortalResult(this.host, (ActivityResult)result);
                return;
            case 6:
                MainActivity.onAvatarPicked(this.host, (Uri)result);
                return;
            case 7:
                MainActivity.onRopeChallengeResult(this.host, (ActivityResult)result);
                return;
            case 8:
                MainActivity.onFocusLauncherResult(this.host, (ActivityResult)result);
                return;
            case 9:
                MainActivity.onMailboxResult(this.host, (ActivityResult)result);
                return;
            case 10:
                MainActivity.onHistoryResult(this.host, (ActivityResult)result);
                return;
            case 11:
                MainActivity.onChallengesResult(this.host, (ActivityResult)result);
                return;
            case 12:
                MainActivity.onHealthResult(this.host, (ActivityResult)result);
                return;
            case 13:
                MainActivity.onAudioPermissionResult(this.host, ((Boolean)result).booleanValue());
                return;
            case 14:
                MainActivity.onCameraPermissionResult(this.host, ((Boolean)result).booleanValue());
                return;
            case 15:
                MainActivity.onGalleryResult(this.host, (Uri)result);
                return;

        }
    }

    /**
     * Ignores the selector: every instance forwards here the same way.
     */
    @Override
    public void onRefresh() {
        MainActivity.onSwipeRefresh(this.host);
    }

}
