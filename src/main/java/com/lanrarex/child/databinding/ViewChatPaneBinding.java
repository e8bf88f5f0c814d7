/*
 * Wraps an inflated chat pane layout so callers reach its required child views through typed,
 * non-null fields. The inflate overloads build the view tree and pass it to bind, and bind can
 * also wrap a tree that already exists. bind checks each child id in a fixed order, returns a
 * fully populated instance or throws naming the first absent id, and nothing changes after
 * construction. Unlike the other children, chatPaneRoot is not looked up by id: it is the root
 * object itself.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrarex.child.AppResources;
import com.lanrarex.child.SpeciesThumbView;

/**
 * {@code view_chat_pane.xml} 的类 View Binding；根为 {@link LinearLayout}。
 */
public final class ViewChatPaneBinding {
    /**
     * Holds the very object that chatPaneRoot also holds, because bind passes the same cast root
     * for both constructor arguments.
     */
    private final LinearLayout rootView;

    /**
     * Each public field is assigned once by the private constructor, and bind only calls it after
     * every lookup has passed its null check, so all of these are non-null.
     */
    public final Button btnCancelVoice;
    public final Button btnChatBack;
    public final Button btnChatGroupInfo;
    public final Button btnChatImage;
    public final Button btnChatSend;
    public final Button btnChatVoice;
    public final Button btnSendVoiceNow;
    public final LinearLayout chatInputBar;
    public final LinearLayout chatMessagesContainer;
    /**
     * This refers to the same object as rootView and getRoot(), not to a separate child. Changing
     * its layout properties changes the whole pane.
     */
    public final LinearLayout chatPaneRoot;
    public final ScrollView chatScroll;
    public final LinearLayout chatTopBar;
    public final EditText etChatInput;
    /**
     * The declared type is SpeciesThumbView, so the layout must use that class for this id or the
     * cast in bind fails.
     */
    public final SpeciesThumbView ivChatPeerAvatar;
    public final TextView tvChatGroupBadge;
    public final TextView tvChatPeerMeta;
    public final TextView tvChatPeerName;
    public final TextView tvVoiceRecTimer;
    public final LinearLayout voiceRecordingBar;

    /**
     * Inflates without a parent, so the root's layout params are not resolved against any
     * container.
     */
    public static ViewChatPaneBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attach is always false for the inflater, so it returns the pane root itself; when
     * attachToParent is true the root is added with addView, which requires a non-null parent.
     * bind then runs on the new tree, so a layout missing a required id fails here.
     */
    public static ViewChatPaneBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(AppResources.layout.view_chat_pane, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    private ViewChatPaneBinding(
            LinearLayout rootView,
            Button btnCancelVoice,
            Button btnChatBack,
            Button btnChatGroupInfo,
            Button btnChatImage,
            Button btnChatSend,
            Button btnChatVoice,
            Button btnSendVoiceNow,
            LinearLayout chatInputBar,
            LinearLayout chatMessagesContainer,
            LinearLayout chatPaneRoot,
            ScrollView chatScroll,
            LinearLayout chatTopBar,
            EditText etChatInput,
            SpeciesThumbView ivChatPeerAvatar,
            TextView tvChatGroupBadge,
            TextView tvChatPeerMeta,
            TextView tvChatPeerName,
            TextView tvVoiceRecTimer,
            LinearLayout voiceRecordingBar) {
        this.rootView = rootView;
        this.btnCancelVoice = btnCancelVoice;
        this.btnChatBack = btnChatBack;
        this.btnChatGroupInfo = btnChatGroupInfo;
        this.btnChatImage = btnChatImage;
        this.btnChatSend = btnChatSend;
        this.btnChatVoice = btnChatVoice;
        this.btnSendVoiceNow = btnSendVoiceNow;
        this.chatInputBar = chatInputBar;
        this.chatMessagesContainer = chatMessagesContainer;
        this.chatPaneRoot = chatPaneRoot;
        this.chatScroll = chatScroll;
        this.chatTopBar = chatTopBar;
        this.etChatInput = etChatInput;
        this.ivChatPeerAvatar = ivChatPeerAvatar;
        this.tvChatGroupBadge = tvChatGroupBadge;
        this.tvChatPeerMeta = tvChatPeerMeta;
        this.tvChatPeerName = tvChatPeerName;
        this.tvVoiceRecTimer = tvVoiceRecTimer;
        this.voiceRecordingBar = voiceRecordingBar;
    }

    /**
     * Returns the root typed as LinearLayout; getRoot returns the same object widened to View.
     */
    public LinearLayout getRootLayout() {
        return rootView;
    }

    public View getRoot() {
        return getRootLayout();
    }

    /**
     * Checks run in a fixed order, and the first null lookup breaks out of the labelled block to
     * the throw below, so a partly filled binding is never built. A view found with the wrong
     * class raises a ClassCastException instead.
     */
    public static ViewChatPaneBinding bind(View rootView) {
        // id is reassigned before each lookup and left alone on failure, so the error message
        // always names the id that failed. For example, if both btnChatSend and etChatInput are
        // missing, only btnChatSend is named.
        int id = AppResources.id.btnCancelVoice;
        missingId: {
            Button btnCancelVoice = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnCancelVoice == null) {
                break missingId;
            }
            id = AppResources.id.btnChatBack;
            Button btnChatBack = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnChatBack == null) {
                break missingId;
            }
            id = AppResources.id.btnChatGroupInfo;
            Button btnChatGroupInfo = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnChatGroupInfo == null) {
                break missingId;
            }
            id = AppResources.id.btnChatImage;
            Button btnChatImage = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnChatImage == null) {
                break missingId;
            }
            id = AppResources.id.btnChatSend;
            Button btnChatSend = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnChatSend == null) {
                break missingId;
            }
            id = AppResources.id.btnChatVoice;
            Button btnChatVoice = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnChatVoice == null) {
                break missingId;
            }
            id = AppResources.id.btnSendVoiceNow;
            Button btnSendVoiceNow = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnSendVoiceNow == null) {
                break missingId;
            }
            id = AppResources.id.chatInputBar;
            LinearLayout chatInputBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (chatInputBar == null) {
                break missingId;
            }
            id = AppResources.id.chatMessagesContainer;
            LinearLayout chatMessagesContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (chatMessagesContainer == null) {
                break missingId;
            }
            // The root is cast here without any id lookup or null check, and id is not reassigned.
            // If the root is not a LinearLayout, the ClassCastException occurs only after the
            // first nine children have been found.
            LinearLayout chatPaneRoot = (LinearLayout) rootView;
            id = AppResources.id.chatScroll;
            ScrollView chatScroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
            if (chatScroll == null) {
                break missingId;
            }
            id = AppResources.id.chatTopBar;
            LinearLayout chatTopBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (chatTopBar == null) {
                break missingId;
            }
            id = AppResources.id.etChatInput;
            EditText etChatInput = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (etChatInput == null) {
                break missingId;
            }
            id = AppResources.id.ivChatPeerAvatar;
            SpeciesThumbView ivChatPeerAvatar = (SpeciesThumbView) ViewBindings.findChildViewById(rootView, id);
            if (ivChatPeerAvatar == null) {
                break missingId;
            }
            id = AppResources.id.tvChatGroupBadge;
            TextView tvChatGroupBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvChatGroupBadge == null) {
                break missingId;
            }
            id = AppResources.id.tvChatPeerMeta;
            TextView tvChatPeerMeta = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvChatPeerMeta == null) {
                break missingId;
            }
            id = AppResources.id.tvChatPeerName;
            TextView tvChatPeerName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvChatPeerName == null) {
                break missingId;
            }
            id = AppResources.id.tvVoiceRecTimer;
            TextView tvVoiceRecTimer = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvVoiceRecTimer == null) {
                break missingId;
            }
            id = AppResources.id.voiceRecordingBar;
            LinearLayout voiceRecordingBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (voiceRecordingBar == null) {
                break missingId;
            }
            // chatPaneRoot fills both the rootView slot and the chatPaneRoot slot, which is why
            // those two fields always refer to the same object.
            return new ViewChatPaneBinding(
                    chatPaneRoot,
                    btnCancelVoice,
                    btnChatBack,
                    btnChatGroupInfo,
                    btnChatImage,
                    btnChatSend,
                    btnChatVoice,
                    btnSendVoiceNow,
                    chatInputBar,
                    chatMessagesContainer,
                    chatPaneRoot,
                    chatScroll,
                    chatTopBar,
                    etChatInput,
                    ivChatPeerAvatar,
                    tvChatGroupBadge,
                    tvChatPeerMeta,
                    tvChatPeerName,
                    tvVoiceRecTimer,
                    voiceRecordingBar);
        }
        // The numeric id of the failed lookup is converted to its full resource name, so the
        // NullPointerException says which view the layout lacks.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
