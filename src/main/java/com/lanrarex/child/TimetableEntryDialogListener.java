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
    public final EditText subjectText;
    public final TimetableActivity activity;
    public final TimetableEntry entry;
    public final int index;
    public final List list;
    public final EditText timeText;
    public final EditText noteText;
    public final int selection;

    /**
     * The first EditText becomes subjectText and the last two become timeText and noteText in that
     * order, and onClick passes them back in the same order.
     */
    public TimetableEntryDialogListener(EditText subjectEt, TimetableActivity activity, TimetableEntry entry, int index, ArrayList rows, EditText timeEt, EditText noteEt, int selection) {
        this.subjectText = subjectEt;
        this.activity = activity;
        this.entry = entry;
        this.index = index;
        this.list = rows;
        this.timeText = timeEt;
        this.noteText = noteEt;
        this.selection = selection;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        // The constructor only accepts an ArrayList and the field is final, so this cast always
        // succeeds.
        ArrayList rows = (ArrayList) this.list;

        TimetableActivity.onSaveEntryConfirmed(subjectText, activity, entry, index, rows, timeText, noteText, selection, di, which);
    }
}
