/*
 * Serves two unrelated MainActivity clicks and tells them apart by which constructor built the
 * instance, not by a passed-in selector. The first constructor stores an ImageView and two Buttons
 * and sets selector 0, for onTaskItemClick. The second stores an AlertDialog and two Integers and sets
 * selector 1, for onCheckinConfirmClick. onClick casts the shared Object and KeyEvent.Callback
 * fields back, so each branch reads only what its own constructor stored.
 */
package com.lanrarex.child;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Ref;

public final class TaskCheckinClickListener implements View.OnClickListener {
    public final int selector;
    public final MainActivity host;
    public final TaskItem item;
    /**
     * Typed as KeyEvent.Callback so that one field can hold either the ImageView or the AlertDialog
     * argument.
     */
    public final KeyEvent.Callback view;
    public final Object first;
    public final Object second;
    public final Ref.ObjectRef entry;
    public TaskCheckinClickListener(MainActivity host, Ref.ObjectRef entry, ImageView view, Button first, Button second, TaskItem item) {
        this.selector = 0;
        this.host = host;
        this.view = view;
        this.entry = entry;
        this.first = first;
        this.second = second;
        this.item = item;
    }
    public TaskCheckinClickListener(MainActivity host, AlertDialog view, TaskItem item, Integer first, Integer second, Ref.ObjectRef entry) {
        this.selector = 1;
        this.host = host;
        this.view = view;
        this.item = item;
        this.first = first;
        this.second = second;
        this.entry = entry;
    }
    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0: {
                MainActivity.onTaskItemClick(this.host, this.entry, (ImageView)this.view, (Button)this.first, (Button)this.second, this.item, view);
                return;
            }
            // Reached only from the second constructor, which stored Integers in first and second.
            // The casts here depend on that.
            default: {
                MainActivity.onCheckinConfirmClick(this.host, (AlertDialog)this.view, this.item, (Integer)this.first, (Integer)this.second, this.entry, view);
            }

        }
    }

}
