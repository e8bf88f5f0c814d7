/*
 * Stores an activity, a session id, a level, two coordinates and a progress object so that a later
 * run() can pass them, unchanged, to DinoWordActivity.updateDownloadProgress.
 */
package com.lanrarex.child;

public final class DinoWordRoundTask implements Runnable {
    public final DinoWordActivity activity;
    public final long sessionId;
    public final int level;
    public final double targetX;
    public final double targetY;
    public final kotlin.jvm.internal.Ref.LongRef progress;

    public DinoWordRoundTask(DinoWordActivity activity,
                             long sessionId,
                             int level,
                             double targetX,
                             double targetY,
                             kotlin.jvm.internal.Ref.LongRef progress) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.level = level;
        this.targetX = targetX;
        this.targetY = targetY;
        this.progress = progress;
    }

    /**
     * The five plain values are fixed at construction, so posting the task late does not refresh
     * them. Only the contents of the progress object could have changed by the time it runs.
     */
    @Override
    public final void run() {
        DinoWordActivity.updateDownloadProgress(
                activity,
                sessionId,
                level,
                targetX,
                targetY,
                progress
        );
    }
}
