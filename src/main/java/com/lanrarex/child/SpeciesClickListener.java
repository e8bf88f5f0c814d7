/*
 * Binds a species thumbnail, the child's info and the avatar-picker dialog ref to a click in
 * MainActivity.
 * Selector 0 forwards to onAvatarCameraClick and every other value to onAvatarGalleryClick,
 * with the same arguments in the same order.
 */
package com.lanrarex.child;

import android.view.View;

import kotlin.jvm.internal.Ref;

public final class SpeciesClickListener implements View.OnClickListener {
    public final int selector;
    public final MainActivity host;
    public final ChildInfo info;
    public final Ref.ObjectRef dialogRef;
    public final SpeciesThumbView thumb;
    /**
     * The constructor takes the thumb before info and dialogRef, with the selector last. The handlers
     * receive them as host, thumb, info, dialogRef, view.
     */
    public SpeciesClickListener(MainActivity host, SpeciesThumbView thumb, ChildInfo info, Ref.ObjectRef dialogRef, int selector) {
        this.selector = selector;
        this.host = host;
        this.thumb = thumb;
        this.info = info;
        this.dialogRef = dialogRef;
    }
    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0: {
                MainActivity.onAvatarCameraClick(this.host, this.thumb, this.info, this.dialogRef, view);
                return;
            }
            default: {
                MainActivity.onAvatarGalleryClick(this.host, this.thumb, this.info, this.dialogRef, view);
                return;
            }

        }
    }

}
