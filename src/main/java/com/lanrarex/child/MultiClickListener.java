/*
 * One click listener class shared by many views. actionType picks a static handler on the chat
 * pane, messages tab, dex, word game, main or timetable screen. The two stored objects are cast to
 * that handler's parameter types before the call. Each case returns right after its call, so one
 * handler runs per click.
 */
package com.lanrarex.child;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

public final class MultiClickListener implements View.OnClickListener {
    public final Object target;
    public final int actionType;
    public final Object argument;


    /**
     * Order is (target, actionType, argument); the pair must match the types the chosen case casts to,
     * or the click throws ClassCastException.
     */
    public MultiClickListener(Object target, int actionType, Object argument) {
        this.actionType = actionType;
        this.target = target;
        this.argument = argument;

    }

    @Override
    public final void onClick(View v) {
        switch (this.actionType) {
            case 0: {
                ImageBubbleCallback.onImageClick(
                        (ChildChatPaneController) target, (Bitmap) argument, v);
                return;
            }
            case 1: {
                GroupInfoCallback.onMemberAvatarClicked(
                        (ChildChatPaneController) this.target, (ChatGroupMemberItem) argument, v);
                return;
            }
            case 2: {
                AddFriendLookupCallback.showAvatarPreview(
                        (ChildMessagesTabController) this.target, (FriendLookupCandidate) argument, v);
                return;
            }
            case 3: {
                ChildChatPaneController.onSenderAvatarClick(
                        (ChildChatPaneController) target, (ChatMessageItem) argument, v);
                return;
            }
            case 4: {
                ChildMessagesTabController.onGroupItemClicked(
                        (ChildMessagesTabController) target, (ChatGroupItem) argument, v);
                return;
            }
            case 5: {
                ChildMessagesTabController.onMailFolderClicked(
                        (ChildMessagesTabController) target, (MailFolder) argument, v);
                return;
            }
            case 6: {
                DexActivity.onMoodChipClick((DexActivity) this.target, (String) argument, v);
                return;
            }
            case 7: {
                DexActivity.onPolaroidAvatarClick(
                        (DexActivity) this.target, (PolaroidItem) argument, v);
                return;
            }
            // Cases 8 and 10 reverse the usual roles: target holds a TextView and argument holds
            // the activity.
            case 8: {
                DexActivity.onSpeakDiaryClick((TextView) this.target, (DexActivity) argument, v);
                return;
            }
            case 9: {
                DexActivity.onAvatarClick((DexActivity) target, (ChildInfo) argument, v);
                return;
            }
            case 10: {
                DinoWordActivity.hideViewAndOpenGame((TextView) this.target, (DinoWordActivity) argument, v);
                return;
            }
            // Here target is cast to a Function1 rather than an activity.
            case 11: {
                MainActivity.onQuickChipClick((Function1) target, (String) argument, v);
                return;
            }
            case 12: {
                MainActivity.onAvatarOptionClick((MainActivity) target, (ChildInfo) argument, v);
                return;
            }
            // Reached by 13 and by any value outside 0 to 12, so an unexpected type ends in the
            // timetable edit handler.
            default: {
                TimetableActivity.onEntryCardEdit(
                        (TimetableActivity) target, (TimetableEntry) argument, v);
            }
        }
    }

}
