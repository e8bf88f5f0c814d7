/*
 * Adapts the scanner's callbacks onto QrScanActivity's static entry points. a handles both
 * activity results, reading index 0 as a permission Boolean and any other index as a gallery Uri.
 * e passes each analysis frame to onFrameAnalyzed whatever the index.
 */
package com.lanrarex.child;

import android.net.Uri;

import b.b_2;

import w.W_2;
import w.v_2;

/* Permission and gallery result callbacks, and the per-frame QR analyzer. */
public final class QrScanCallbacks implements b_2, v_2 {
    public final int callbackIndex;
    public final QrScanActivity activity;

    public QrScanCallbacks(QrScanActivity activity, int callbackIndex) {
        this.callbackIndex = callbackIndex;
        this.activity = activity;
    }

    @Override
    public void a(Object it) {
        switch (callbackIndex) {
            case 0:
                {
                    boolean granted = (Boolean) it;
                    QrScanActivity.onPermissionResult(activity, granted);
                    return;
                }
            default:
                QrScanActivity.onGalleryResult(activity, (Uri) it);
                return;
        }
    }

    @Override
    public void e(W_2 frame) {
        QrScanActivity.onFrameAnalyzed(activity, frame);
    }
}
