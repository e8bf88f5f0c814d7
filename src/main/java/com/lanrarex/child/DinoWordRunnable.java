/*
 * One Runnable class stands for nine separate jobs on a DinoWordActivity. The kind, fixed at
 * construction, selects which static handler run calls, such as download progress and completion,
 * loading indicators, error display, UI refresh and restart. The same instance repeats the same
 * job every time it runs.
 */
package com.lanrarex.child;

public final class DinoWordRunnable implements Runnable {
    // kind 决定运行时调用哪个处理方法。
    public final int kind;
    public final DinoWordActivity activity;

    public DinoWordRunnable(DinoWordActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DinoWordActivity.runUpdateStatus(this.activity);
                return;
            case 1:
                DinoWordActivity.runRefreshUi(this.activity);
                return;
            case 2:
                DinoWordActivity.runShowLoading(this.activity);
                return;
            case 3:
                DinoWordActivity.runNotesDownloadComplete(this.activity);
                return;
            case 4:
                DinoWordActivity.runHideLoading(this.activity);
                return;
            case 5:
                DinoWordActivity.runShowDownloadError(this.activity);
                return;
            case 6:
                DinoWordActivity.runAssetsRefreshed(this.activity);
                return;
            case 7:
                DinoWordActivity.runUpdateProgress(this.activity);
                return;
            // Kinds 0 to 7 map one to one above. Every other value, including negative ones,
            // restarts the game.
            default:
                DinoWordActivity.runRestartGame(this.activity);
                return;
        }
    }
}
