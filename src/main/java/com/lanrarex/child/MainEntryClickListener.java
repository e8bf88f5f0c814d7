/*
 * Passes a Ref.ObjectRef entry and the clicked view to one of two MainActivity handlers: selector 0 goes to
 * onAvatarPickerCloseClick and any other value to onAvatarDialogClick.
 */
package com.lanrarex.child;

import android.view.View;

import kotlin.jvm.internal.Ref;

public final class MainEntryClickListener implements View.OnClickListener {
    public final int selector;
    public final MainActivity host;
    public final Ref.ObjectRef entry;
    public MainEntryClickListener(MainActivity host, Ref.ObjectRef entry, int selector) {
        this.selector = selector;
        this.host = host;
        this.entry = entry;
    }
    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                MainActivity.onAvatarPickerCloseClick(this.host, this.entry, view);
                return;
            default:
                MainActivity.onAvatarDialogClick(this.host, this.entry, view);

        }
    }

}
