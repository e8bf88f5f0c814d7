/*
 * Adapts the scanner's callbacks onto QrScanActivity's static entry points. onActivityResult handles
 * both activity results, reading index 0 as a permission Boolean and any other index as a gallery Uri.
 * analyze passes each analysis frame to onFrameAnalyzed whatever the index.
 */
package com.lanrarex.child;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

/* Permission and gallery result callbacks, and the per-frame QR analyzer. */
public final class QrScanCallbacks implements ActivityResultCallback, ImageAnalysis.Analyzer {
    public final int callbackIndex;
    public final QrScanActivity activity;

    public QrScanCallbacks(QrScanActivity activity, int callbackIndex) {
        this.callbackIndex = callbackIndex;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (callbackIndex) {
            case 0:
                {
                    boolean granted = (Boolean) result;
                    QrScanActivity.onPermissionResult(activity, granted);
                    return;
                }
            default:
                QrScanActivity.onGalleryResult(activity, (Uri) result);
                return;
        }
    }

    @Override
    public void analyze(ImageProxy frame) {
        QrScanActivity.onFrameAnalyzed(activity, frame);
    }
}
