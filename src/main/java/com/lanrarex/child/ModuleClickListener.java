/*
 * Has no host: the payload carries everything the static handler needs. Selector 0 treats the
 * payload as a MainActivity.DiscoverModuleSpec and any other value treats it as a Function0. A payload
 * of the wrong type throws ClassCastException.
 */
package com.lanrarex.child;

import android.view.View;

public final class ModuleClickListener implements View.OnClickListener {
    public final int selector;
    public final Object payload;
    public ModuleClickListener(int selector, Object payload) {
        this.selector = selector;
        this.payload = payload;
    }
    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                MainActivity.onDiscoverModuleClick((MainActivity.DiscoverModuleSpec)this.payload, view);
                return;
            default:
                MainActivity.onTaskLaunchClick((kotlin.jvm.functions.Function0)this.payload, view);

        }
    }

}
