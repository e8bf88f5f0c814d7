/*
 * Stores a progress value, its total, and the bar and label to update.
 * AppUpdater.updateDownloadProgress then applies them later, on whatever thread runs this
 * Runnable.
 */
package com.lanrarex.child;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressUiUpdater implements Runnable {
    public final long progress;
    public final ProgressBar bar;
    public final long total;
    public final TextView label;
    public ProgressUiUpdater(long progress, ProgressBar bar, long total, TextView label) {
        this.progress = progress;
        this.bar = bar;
        this.total = total;
        this.label = label;
    }
    @Override
    public final void run() {
        // The values were fixed at construction, so each instance reports the progress as it stood
        // when the instance was created.
        AppUpdater.updateDownloadProgress(progress, bar, total, label);
    }

}
