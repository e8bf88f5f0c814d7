/*
 * Ties a saved account and the popup window listing it to a click, and forwards both with the
 * clicked view to MainActivity. Selector 0 goes to onRemoveSavedAccountClick and every other
 * value to onSavedAccountClicked, so one class serves two different controls.
 */
package com.lanrarex.child;

import android.view.View;
import android.widget.PopupWindow;

public final class SavedAccountClickListener implements View.OnClickListener {
    public final int selector;
    public final MainActivity host;
    public final SavedAccount account;
    /**
     * The same popup reference is handed to whichever handler runs, together with the account it
     * was built for.
     */
    public final PopupWindow window;
    public SavedAccountClickListener(MainActivity host, SavedAccount account, PopupWindow window, int selector) {
        this.selector = selector;
        this.host = host;
        this.account = account;
        this.window = window;
    }
    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0: {
                MainActivity.onRemoveSavedAccountClick(this.host, this.account, this.window, view);
                return;
            }
            default: {
                MainActivity.onSavedAccountClicked(this.host, this.account, this.window, view);
                return;
            }

        }
    }

}
