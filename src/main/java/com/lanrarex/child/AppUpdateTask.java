/*
 * Defers one of two completion calls chosen by a mode the caller supplies. Mode 0 sends owner,
 * subject and payload to ApiClient.invokeJsonBinaryCallback, and every other value sends them to
 * AppUpdater.onDownloadComplete. The fields are untyped, so a mismatch throws ClassCastException
 * only in run().
 */
package com.lanrarex.child;

import f3.n_2;

import java.io.File;
import java.io.Serializable;

public final class AppUpdateTask implements Runnable {

    public final int mode;
    public final Object owner;
    public final Object subject;
    /**
     * payload is declared Serializable, which fits the File of the default branch; in mode 0 it
     * must be both Serializable and an n_2.
     */
    public final Serializable payload;

    public AppUpdateTask(Object owner,
                         Object subject,
                         Serializable payload,
                         int mode
    ) {
        this.mode = mode;
        this.owner = owner;
        this.subject = subject;
        this.payload = payload;
    }

    @Override
    public void run() {

        switch (mode) {

            case 0 -> ApiClient.invokeJsonBinaryCallback((e3.p_2) owner,
                    (f3.i_2) subject,
                    (n_2) payload
                    );

            default ->
                AppUpdater.onDownloadComplete(
                    (e.h_2) owner,
                    (AppUpdater) subject,
                    (File) payload
                    );
        }
    }
}
