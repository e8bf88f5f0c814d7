/*
 * Stores an activity, the byte total, a percent, the done and total MB and the downloaded counter so
 * that a later run() can pass them, unchanged, to DinoWordActivity.updateDownloadProgress.
 */
package com.lanrarex.child;

public final class DinoWordDownloadProgressTask implements Runnable {
    public final DinoWordActivity activity;
    public final long total;
    public final int percent;
    public final double doneMb;
    public final double totalMb;
    public final kotlin.jvm.internal.Ref.LongRef downloaded;

    public DinoWordDownloadProgressTask(DinoWordActivity activity,
                                        long total,
                                        int percent,
                                        double doneMb,
                                        double totalMb,
                                        kotlin.jvm.internal.Ref.LongRef downloaded) {
        this.activity = activity;
        this.total = total;
        this.percent = percent;
        this.doneMb = doneMb;
        this.totalMb = totalMb;
        this.downloaded = downloaded;
    }

    /**
     * The five plain values are fixed at construction, so posting the task late does not refresh
     * them. Only the contents of the downloaded counter could have changed by the time it runs.
     */
    @Override
    public final void run() {
        DinoWordActivity.updateDownloadProgress(
                activity,
                total,
                percent,
                doneMb,
                totalMb,
                downloaded
        );
    }
}
