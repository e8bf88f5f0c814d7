/*
 * Defers one of two completion calls chosen by a mode the caller supplies. Mode 0 calls the
 * ApiClient callback in owner with the values held in subject and payload, and every other value
 * sends them to AppUpdater.onDownloadComplete. The fields are untyped, so a mismatch throws
 * ClassCastException only in run().
 */
package com.lanrarex.child;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.Serializable;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

public final class AppUpdateTask implements Runnable {

    public final int mode;
    public final Object owner;
    public final Object subject;
    /**
     * payload is declared Serializable, which fits the File of the default branch; in mode 0 it
     * must be both Serializable and a Ref.ObjectRef.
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

            case 0 -> ((Function2<Boolean, String, ?>) owner).invoke(((Ref.BooleanRef) subject).element,
                    ((Ref.ObjectRef<String>) payload).element
                    );

            default ->
                ((AppUpdater) subject).onDownloadComplete(
                    (AlertDialog) owner,
                    (File) payload
                    );
        }
    }
}
