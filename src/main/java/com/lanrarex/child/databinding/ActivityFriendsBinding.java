/*
 * Wraps the activity_friends layout, whose root LinearLayout holds a single child with id
 * messagesPane that is bound through ViewMessagesPaneBinding rather than kept as a plain view.
 * inflate creates the tree and hands it to bind, which finds that child, binds it and stores the
 * resulting nested binding.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrarex.child.R;

public final class ActivityFriendsBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Gives access to the pane's own views through its nested binding instead of a raw View.
   */
  @NonNull
  public final ViewMessagesPaneBinding messagesPane;

  private ActivityFriendsBinding(@NonNull LinearLayout rootView,
      @NonNull ViewMessagesPaneBinding messagesPane) {
    this.rootView = rootView;
    this.messagesPane = messagesPane;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFriendsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFriendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_friends, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFriendsBinding bind(@NonNull View rootView) {
    // The id is stored first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.messagesPane;
      // Looked up as a plain View, because its typed children are resolved by the nested bind
      // call.
      View messagesPane = ViewBindings.findChildViewById(rootView, id);
      if (messagesPane == null) {
        break missingId;
      }
      // Any exception from the nested bind propagates out unchanged, because nothing here catches
      // it.
      ViewMessagesPaneBinding binding_messagesPane = ViewMessagesPaneBinding.bind(messagesPane);

      return new ActivityFriendsBinding((LinearLayout) rootView, binding_messagesPane);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
