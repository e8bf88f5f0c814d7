/*
 * Forwards a click on one check-in log's photo to CheckinHistoryActivity, with the log attached so
 * the handler knows which entry was tapped. Selector 0 calls onPhotoTileClick and anything else
 * calls onDetailsPhotoClick.
 */
package com.lanrarex.child;

import android.view.View;

public final class CheckinLogClickListener implements View.OnClickListener {
    public final int selector;
    public final CheckinHistoryActivity host;
    public final CheckinLog log;
    public CheckinLogClickListener(CheckinHistoryActivity host, CheckinLog log, int selector) {
        this.selector = selector;
        this.host = host;
        this.log = log;
    }
    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                CheckinHistoryActivity.onPhotoTileClick(this.host, this.log, view);
                return;
            default:
                CheckinHistoryActivity.onDetailsPhotoClick(this.host, this.log, view);
                return;

        }
    }

}
