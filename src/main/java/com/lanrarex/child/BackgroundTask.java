/*
 * Wraps three unrelated jobs in one Runnable, which hands off to ApiClient.downloadToFile,
 * AppUpdater.runDownloadTask or AdventureActivity.postAdventureWinReward. Each constructor fixes
 * the mode and parks its arguments in generically typed fields. run() casts those fields back for
 * the matching call. A field's name says nothing reliable about its content; what it holds
 * depends only on the mode.
 */
package com.lanrarex.child;

import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

public final class BackgroundTask implements Runnable {

    /**
     * Object-typed fields let the three constructors share storage. flag is declared Serializable
     * so it can take both the String of modes 0 and 1 and the AtomicBoolean of mode 2.
     */
    public final int mode;
    public final Object owner;
    public final Object payload;
    public final Serializable flag;
    public final Object target;
    public final Object view;
    public final Object handler;

    /**
     * Mode 1 stores the File in target, the ApiClient in handler and the Function1 in view. run()
     * reads them back from those same fields, so a change on one side must be mirrored on the
     * other, or the cast throws ClassCastException.
     */
    public BackgroundTask(String fullUrl,
                          File destFile,
                          ApiClient client,
                          String token,
                          String baseUrl,
                          Function1 callback) {

        this.mode = 1;

        this.owner = fullUrl;
        this.target = destFile;
        this.handler = client;
        this.payload = token;
        this.flag = baseUrl;
        this.view = callback;
    }

    /**
     * Mode 2 keeps the ProgressBar in target, the TextView in view and the AlertDialog in handler, the
     * order the case 2 casts expect.
     */
    public BackgroundTask(AppUpdater updater,
                          RemoteReleaseInfo release,
                          AtomicBoolean cancelFlag,
                          ProgressBar progressBar,
                          TextView statusText,
                          AlertDialog dialog) {

        this.mode = 2;

        this.owner = updater;
        this.payload = release;
        this.flag = cancelFlag;
        this.target = progressBar;
        this.view = statusText;
        this.handler = dialog;
    }

    /**
     * Mode 0 has no case label of its own. run() reaches it through default, as it would any
     * unexpected mode value.
     */
    public BackgroundTask(
            String serverUrl,
            String token,
            String date,
            AdventureActivity activity,
            String winDiff,
            TextView rewardTv
    ) {

        this.mode = 0;

        this.owner = serverUrl;
        this.payload = token;
        this.flag = date;
        this.handler = activity;
        this.target = winDiff;
        this.view = rewardTv;
    }

    @Override
    public void run() {

        switch (mode) {

            case 1:

                ApiClient.downloadToFile(
                        (String) owner,
                        (File) target,
                        (ApiClient) handler,
                        (String) payload,
                        (String) flag,
                        (Function1) view
                );

                break;

            case 2:

                ((AppUpdater) owner).runDownloadTask(

                        (RemoteReleaseInfo) payload,

                        (AtomicBoolean) flag,

                        (ProgressBar) target,

                        (TextView) view,

                        (AlertDialog) handler
                );

                break;

            default:

                ((AdventureActivity) handler).postAdventureWinReward(

                        (String) owner,

                        (String) payload,

                        (String) flag,

                        (String) target,

                        (TextView) this.view
                );

                break;
        }
    }
}
