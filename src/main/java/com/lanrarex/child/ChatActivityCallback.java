/*
 * Turns a single result callback into one of four ChatActivity dispatch calls chosen by the
 * selector. Selectors 0, 1 and the default expect a Boolean, and selector 2 expects a Uri. A null
 * Boolean throws on unboxing, and a result of the wrong type throws ClassCastException.
 */
package com.lanrarex.child;

import android.net.Uri;

public final class ChatActivityCallback implements androidx.activity.result.ActivityResultCallback {
    public final int selector;
    public final ChatActivity host;
    public ChatActivityCallback(ChatActivity host, int selector) {
        this.selector = selector;
        this.host = host;
    }
    @Override
    public final void onActivityResult(Object result) {
        switch(this.selector) {
            case 0:
                ChatActivity.dispatchAudioPermission(this.host, ((Boolean)result).booleanValue());
                return;
            case 1:
                ChatActivity.dispatchCameraPermission(this.host, ((Boolean)result).booleanValue());
                return;
            case 2:
                ChatActivity.dispatchGalleryImage(this.host, (Uri)result);
                return;
            // Selector 3 and any other value treat the result as the camera-capture outcome.
            default:
                ChatActivity.dispatchCameraCaptured(this.host, ((Boolean)result).booleanValue());
                return;

        }
    }

}
