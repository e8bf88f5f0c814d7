/*
 * One click listener class serves four controls of the word screen. The kind picks the static
 * DinoWordActivity handler that receives the activity and the view.
 */
package com.lanrarex.child;

import android.view.View;

public final class DinoWordClickListener implements View.OnClickListener {
    // kind 决定点击时调用哪个处理方法。
    public final int kind;
    public final DinoWordActivity activity;

    public DinoWordClickListener(DinoWordActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                DinoWordActivity.onFloatingBackClick(this.activity, view);
                return;
            case 1:
                DinoWordActivity.exitToDiscoverPage(this.activity, view);
                return;
            case 2:
                DinoWordActivity.retryDownloadOnClick(this.activity, view);
                return;
            // Any kind outside 0 to 2 triggers the asset refresh handler.
            default:
                DinoWordActivity.onRefreshAssetsClick(this.activity, view);
                return;
        }
    }
}
