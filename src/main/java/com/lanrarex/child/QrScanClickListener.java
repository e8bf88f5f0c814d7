/*
 * Sends a click to one of two static QrScanActivity handlers, passing the stored activity and the
 * clicked view: mode 0 goes to onCloseClicked, and every other mode goes to onGalleryClicked.
 */
package com.lanrarex.child;

import android.view.View;

public final class QrScanClickListener implements View.OnClickListener {
    public final QrScanActivity activity;
    public final int mode;

    public QrScanClickListener(QrScanActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (mode == 0) QrScanActivity.onCloseClicked(activity, v);
        else QrScanActivity.onGalleryClicked(activity, v);
    }
}
