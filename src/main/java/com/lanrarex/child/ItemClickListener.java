/*
 * Dispatches a list item click, with the item's index and value, to a chip or entry handler on one
 * of three activities picked by mode.
 */
package com.lanrarex.child;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Ref;

public final class ItemClickListener implements View.OnClickListener {
    public final int mode;
    public final AppCompatActivity host;
    public final int index;
    public final Object item;

    public ItemClickListener(AppCompatActivity host, int index, Object item, int mode) {
        this.host = host;
        this.index = index;
        this.item = item;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // The casts happen here, not at construction. Host and item must be FocusActivity and Ref.ObjectRef
        // for mode 0, MainActivity and Ref.ObjectRef for mode 1, and TimetableActivity with TimetableEntry
        // otherwise; a mismatch only throws ClassCastException when clicked.
        switch (mode) {
            case 0:
                FocusActivity.onCustomMinuteChipClick((FocusActivity) host, index, (Ref.ObjectRef) item, view);
                return;
            case 1:
                MainActivity.onAvatarChosen((MainActivity) host, index, (Ref.ObjectRef) item, view);
                return;
            default:
                TimetableActivity.onEntryClicked((TimetableActivity) host, index, (TimetableEntry) item, view);
                return;
        }
    }
}
