/*
 * Binds the activity_chat layout, whose FrameLayout root holds one pane bound through its own
 * ViewChatPaneBinding. bind finds the pane view by ID and leaves every lookup inside it to
 * ViewChatPaneBinding.bind.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrarex.child.R;

public final class ActivityChatBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A nested binding, not a view: the pane's own views are reached through chatPane's fields.
   */
  @NonNull
  public final ViewChatPaneBinding chatPane;

  private ActivityChatBinding(@NonNull FrameLayout rootView, @NonNull ViewChatPaneBinding chatPane) {
    this.rootView = rootView;
    this.chatPane = chatPane;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.chatPane;
      // Kept as a plain View and handed to ViewChatPaneBinding.bind, so any type check on the pane
      // root is left to that call.
      View chatPane = ViewBindings.findChildViewById(rootView, id);
      if (chatPane == null) {
        break missingId;
      }
      // Any exception from this nested bind propagates as is; the throw below covers only a
      // missing chatPane.
      ViewChatPaneBinding binding_chatPane = ViewChatPaneBinding.bind(chatPane);

      // The FrameLayout cast on the root happens last, after the nested binding succeeds.
      return new ActivityChatBinding((FrameLayout) rootView, binding_chatPane);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
