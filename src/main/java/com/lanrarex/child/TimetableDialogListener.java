/*
 * Dialog listener for deleting a timetable entry: it carries the row list, the entry index, the
 * activity and a selection into TimetableActivity.onDeleteEntryConfirmed.
 */
package com.lanrarex.child;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public final class TimetableDialogListener implements DialogInterface.OnClickListener {
    public final List list;
    public final int index;
    public final TimetableActivity activity;
    public final int selection;

    public TimetableDialogListener(ArrayList rows, int index, TimetableActivity activity, int selection) {
        this.list = rows;
        this.index = index;
        this.activity = activity;
        this.selection = selection;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The dialog and the pressed button id are passed through, so the handler can tell which
        // button confirmed.
        TimetableActivity.onDeleteEntryConfirmed((ArrayList) this.list, this.index, this.activity, this.selection, dialogInterface, which);
    }
}
