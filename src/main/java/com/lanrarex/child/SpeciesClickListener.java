/*
 * Binds a species thumbnail, the child's info and a Ref.ObjectRef entry to a click in MainActivity.
 * Selector 0 forwards to onAvatarPreviewClick and every other value to onAvatarSpeciesSelected,
 * with the same arguments in the same order.
 */
package com.lanrarex.child;

import android.view.View;

import kotlin.jvm.internal.Ref;

public final class SpeciesClickListener implements View.OnClickListener {
    public final int selector;
    public final MainActivity host;
    public final ChildInfo info;
    public final Ref.ObjectRef entry;
    public final SpeciesThumbView thumb;
    /**
     * The constructor takes the thumb before info and entry, with the selector last. The handlers
     * receive them as host, thumb, info, entry, view.
     */
    public SpeciesClickListener(MainActivity host, SpeciesThumbView thumb, ChildInfo info, Ref.ObjectRef entry, int selector) {
        this.selector = selector;
        this.host = host;
        this.thumb = thumb;
        this.info = info;
        this.entry = entry;
    }
    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0: {
                ChildInfo info = this.info;
                Ref.ObjectRef entry = this.entry;
                MainActivity.onAvatarPreviewClick(this.host, this.thumb, info, entry, view);
                return;
            }
            default: {
                ChildInfo info = this.info;
                Ref.ObjectRef entry = this.entry;
                MainActivity.onAvatarSpeciesSelected(this.host, this.thumb, info, entry, view);
                return;
            }

        }
    }

}
