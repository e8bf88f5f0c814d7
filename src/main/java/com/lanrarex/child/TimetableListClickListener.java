/*
 * Holds everything an entry dialog's buttons need, namely the row position, the row list, an ObjectRef
 * holder, the activity and an index. On a click it hands them all, with the view, to one of two
 * static TimetableActivity handlers.
 */
package com.lanrarex.child;

import android.view.View;

import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.List;

public final class TimetableListClickListener implements View.OnClickListener {
    public final int kind;
    public final int position;
    /**
     * Typed as List but always holding the ArrayList from the constructor, so the cast back to
     * ArrayList in onClick cannot fail.
     */
    public final List rows;
    public final Ref.ObjectRef selected;
    public final TimetableActivity activity;
    public final int index;

    /**
     * Arguments go in the order position, rows, holder, activity, index, with kind last.
     */
    public TimetableListClickListener(int position, ArrayList rows, Ref.ObjectRef selected, TimetableActivity activity, int index, int kind) {
        this.kind = kind;
        this.position = position;
        this.rows = rows;
        this.selected = selected;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                TimetableActivity.onEntryDialogClick(this.position, (ArrayList)this.rows, this.selected, this.activity, this.index, view);
                return;
            // Any nonzero kind runs the action handler.
            default:
                TimetableActivity.onEntryDialogActionClick(this.position, (ArrayList)this.rows, this.selected, this.activity, this.index, view);
                return;
        }
    }
}
