/*
 * Serves as one View click listener for several screens: kind selects the static handler to call,
 * and the three Object fields are cast to that handler's parameter types. A mismatch between kind
 * and the stored objects throws ClassCastException when the view is clicked.
 */
package com.lanrarex.child;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import kotlin.jvm.internal.Ref;

import java.util.ArrayList;

public final class PaneClickListener implements View.OnClickListener {

        // Selects which click handler runs.
        public final int kind;
        public final Object context;
        public final Object target;
        public final Object extra;

        /**
         * The argument order is context, target, extra, then kind.
         */
        public PaneClickListener(Object context, Object target, Object extra, int kind) {
                this.kind = kind;
                this.context = context;
                this.target = target;
                this.extra = extra;
        }

        @Override
        public final void onClick(View view) {

        // Kind 0 deletes a group, 1 selects a stamp, 2 and 3 handle dex clicks, 4 picks a starter
        // pet, and any other value goes to the timetable subject chip.
        switch (this.kind) {
            case 0:
        GroupInfoCallback.onDeleteGroupClicked((Ref.ObjectRef) context, (ChildChatPaneController) target, (ChatGroupItem) extra, view);
        return;
            case 1:
        ChildMailboxPaneController.selectStamp((Ref.ObjectRef) context, (Button) target, (ArrayList) extra, view);
        return;
            case 2:
        ((DexActivity) context).performSetCompanion(((SpeciesItem) target).getId(), ((ChildPet) extra).getId());
        return;
            case 3:
        ((DexActivity) context).showPolaroidPreviewDialog((PolaroidItem) target, ((ChildState) extra).getCatalog());
        return;
            case 4:
        MainActivity.onStarterPetPicked((Ref.ObjectRef) context, (MainActivity) target, (EditText) extra, view);
        return;
            default:
        TimetableActivity.onSubjectChipClicked((TimetableActivity) context, (EditText) target, (String) extra, view);
        return;
        }
    }
}
