/*
 * Sends MainActivity's view clicks to one of twenty-two static handlers through a single switch on
 * the selector fixed at construction. Each control gets its own instance with its own number. The
 * handlers receive the activity and the clicked view, so the behaviour lives in MainActivity and
 * this class holds only the number-to-handler mapping. Changing a number here or where a listener
 * is built changes which handler that control triggers.
 */
package com.lanrarex.child;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {
    /**
     * Index into the switch below: values 0 to 20 each pick a specific handler, and anything else
     * goes to the default.
     */
    public final int selector;
    public final MainActivity host;
    public MainClickListener(MainActivity host, int selector) {
        this.selector = selector;
        this.host = host;
    }
    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                MainActivity.onHomeTabClick(this.host, view);
                return;
            case 1:
                MainActivity.onLogoutClick(this.host, view);
                return;
            case 2:
                MainActivity.onSpeakClick(this.host, view);
                return;
            case 3:
                MainActivity.onDiscoverTabClick(this.host, view);
                return;
            case 4:
                MainActivity.onPetChatClick(this.host, view);
                return;
            case 5:
                MainActivity.onMuteClick(this.host, view);
                return;
            case 6:
                MainActivity.onPetEncourageClick(this.host, view);
                return;
            case 7:
                MainActivity.onPetFactClick(this.host, view);
                return;
            case 8:
                MainActivity.onRenamePetClick(this.host, view);
                return;
            case 9:
                MainActivity.onHealthPillClick(this.host, view);
                return;
            case 10:
                MainActivity.onShowLoginClick(this.host, view);
                return;
            case 11:
                MainActivity.onPetStageClick(this.host, view);
                return;
            case 12:
                MainActivity.onAppSettingsClick(this.host, view);
                return;
            case 13:
                MainActivity.onCheckinHistoryClick(this.host, view);
                return;
            case 14:
                MainActivity.onCheckUpdateClick(this.host, view);
                return;
            case 15:
                MainActivity.onLoginButtonClick(this.host, view);
                return;
            case 16:
                MainActivity.onSavedAccountPickerClick(this.host, view);
                return;
            case 17:
                MainActivity.onEquippedBadgeClick(this.host, view);
                return;
            case 18:
                MainActivity.onLoginPetPreviewClick(this.host, view);
                return;
            case 19:
                MainActivity.onMessagesTabClick(this.host, view);
                return;
            case 20:
                MainActivity.onUndoCheckinClick(this.host, view);
                return;
            // Selector 21 and any value outside 0..20 reach onStatsRowClick. A mistyped selector
            // quietly calls this handler instead of failing.
            default:
                MainActivity.onStatsRowClick(this.host, view);
                return;

        }
    }

}
