/*
 * One click listener that stores four untyped slots and an actionType. On each click it casts the
 * slots to the types one handler expects and calls it. The handlers cover pet chat send, starter
 * pet choice, photo sharing, caption generation, pet renaming and voice bubble clicks. Which
 * object sits in which slot differs per case, so stored values and action type must agree.
 */
package com.lanrarex.child;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Ref;

public final class DispatchClickListener implements View.OnClickListener {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    /**
     * Values 0 to 4 have their own cases; every other value, such as the 5 used below, takes the
     * default case.
     */
    public final int actionType;

    @Override
    public final void onClick(View view) {
        // A slot holding the wrong type fails with ClassCastException at click time, not when the
        // listener is built.
        switch (actionType) {
             default: {
                EditText input = (EditText) second;
                MainActivity activity = (MainActivity) third;
                AlertDialog dialog = (AlertDialog) first;
                String petId = (String) fourth;
                MainActivity.onPetAiChatSend(input, activity, petId, dialog, view);
                break;
            }
             case 4: {
                Ref.ObjectRef reference = (Ref.ObjectRef) second;
                EditText nameInput = (EditText) fourth;
                MainActivity activity = (MainActivity) third;
                SpeciesItem speciesItem = (SpeciesItem) first;
                MainActivity.onStarterPetPicked(reference, activity, speciesItem, nameInput, view);
                break;
            }
             case 3: {
                Ref.ObjectRef reference = (Ref.ObjectRef) second;
                MainActivity activity = (MainActivity) third;
                AlertDialog dialog = (AlertDialog) first;
                TaskItem item = (TaskItem) fourth;
                MainActivity.onSharePhotoClick(reference, activity, dialog, item, view);
                break;
            }
             case 2: {
                Button button = (Button) first;
                DexActivity dexActivity = (DexActivity) second;
                PolaroidItem polaroidItem = (PolaroidItem) third;
                TextView textView = (TextView) fourth;
                DexActivity.onGenerateCaptionClick(button, dexActivity, polaroidItem, textView, view);
                break;
            }
             case 1: {
                SpeciesItem speciesItem = (SpeciesItem) first;
                DexActivity activity = (DexActivity) second;
                ChildPet pet = (ChildPet) third;
                ChildInfo child = (ChildInfo) fourth;
                activity.showRenamePetDialog(pet, speciesItem, child.getName());
                break;
            }
             case 0: {
                Button button = (Button) first;
                ChildChatPaneController controller = (ChildChatPaneController) second;
                ChatMessageItem primaryMsg = (ChatMessageItem) third;
                String label = (String) fourth;
                ChildChatPaneController.onVoiceBubbleClick(controller, primaryMsg, button, label, view);
                break;
            }
        }
    }

    /**
     * Arguments arrive in the order second, third, first, fourth, so the third parameter fills
     * first and the first fills second.
     */
    public DispatchClickListener(Object second, Object third, Object first, Object fourth, int actionType) {
        this.actionType = actionType;
        this.second = second;
        this.third = third;
        this.first = first;
        this.fourth = fourth;
    }

    /**
     * Places values for case 2: button in first, dexActivity in second, polaroidItem in third,
     * textView in fourth, matching that case's casts.
     */
    public DispatchClickListener(Button button, DexActivity dexActivity, PolaroidItem polaroidItem, TextView textView) {
        this(dexActivity, polaroidItem, button, textView, 2);
    }

    /**
     * Action 5 reaches the default case: input goes to second, activity to third, dialog to
     * first, and petId to fourth.
     */
    public DispatchClickListener(EditText input, MainActivity activity, AlertDialog dialog, String petId) {
        this(input, activity, dialog, petId, 5);
    }
}
