/*
 * Captures the state of a timetable entry dialog, namely three text fields, the entry, its index,
 * the row list and a selection. When a button is pressed it forwards all of it, with the dialog
 * and the button id, to TimetableActivity.onSaveEntryConfirmed.
 */
package com.lanrarex.child;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public final class TimetableEntryDialogListener implements DialogInterface.OnClickListener {
    public final EditText text;
    public final TimetableActivity activity;
    public final TimetableEntry entry;
    public final int index;
    public final List list;
    public final EditText text1;
    public final EditText text2;
    public final int selection;

    /**
     * The first EditText becomes text and the last two become text1 and text2 in that order, and
     * onClick passes them back in the same order.
     */
    public TimetableEntryDialogListener(EditText et, TimetableActivity activity, TimetableEntry timetableEntry, int index, ArrayList arrayList, EditText et3, EditText et4, int item) {
        this.text = et;
        this.activity = activity;
        this.entry = timetableEntry;
        this.index = index;
        this.list = arrayList;
        this.text1 = et3;
        this.text2 = et4;
        this.selection = item;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        EditText tc = this.text1;
        // The constructor only accepts an ArrayList and the field is final, so this cast always
        // succeeds.
        ArrayList rows = (ArrayList) this.list;

        TimetableActivity.onSaveEntryConfirmed(text, activity, entry, index, rows, tc, text2, selection, di, which);
    }
}
