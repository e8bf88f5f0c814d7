/*
 * Builds the messages pane layout and holds a typed reference to each of its named children, so
 * callers reach them as fields instead of looking them up by id. `inflate` creates the view tree
 * from the layout resource and attaches it to a parent if asked, then hands the root to `bind`.
 * `bind` finds every required child, wraps the two included sub-layouts in their own binding
 * objects, and passes everything to the private constructor. All fields are final and set once
 * there, so a binding object always matches the tree it was built from.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.lanrarex.child.R;

/**
 * Instances come only from `bind`, directly or through `inflate`, because the constructor is
 * private.
 */
public final class ViewMessagesPaneBinding implements ViewBinding {
  /**
   * Kept private and exposed through `getRoot`. `bind` casts the root to `LinearLayout`, so a
   * layout whose root is another type fails with a `ClassCastException`.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnMailFolderBack;

  @NonNull
  public final Button btnMailPaneWrite;

  @NonNull
  public final LinearLayout friendsBodySplit;

  /**
   * Holds a nested binding rather than a plain view. It is built by `ViewChatPaneBinding.bind` on
   * the included view, so the children of that included view are checked when this object is
   * bound.
   */
  @NonNull
  public final ViewChatPaneBinding friendsChatPane;

  @NonNull
  public final FrameLayout friendsChatPaneWrap;

  @NonNull
  public final LinearLayout friendsLeftListWrap;

  @NonNull
  public final LinearLayout friendsListContainer;

  @NonNull
  public final ScrollView friendsListScroll;

  @NonNull
  public final ProgressBar friendsLoading;

  @NonNull
  public final LinearLayout friendsMailBox;

  /**
   * Also a nested binding, built by `ViewMailboxPaneBinding.bind` on the view found under
   * `R.id.friendsMailPane`.
   */
  @NonNull
  public final ViewMailboxPaneBinding friendsMailPane;

  @NonNull
  public final SwipeRefreshLayout friendsSwipeRefresh;

  @NonNull
  public final LinearLayout mailRightHeaderBar;

  @NonNull
  public final LinearLayout requestsContainer;

  @NonNull
  public final LinearLayout requestsSection;

  @NonNull
  public final TextView tvMailFolderTitle;

  @NonNull
  public final TextView tvRequestsTitle;

  @NonNull
  public final TextView tvSplitChatPlaceholder;

  /**
   * Does no null checks of its own; it relies on `bind` having rejected any missing child before
   * it gets here.
   */
  private ViewMessagesPaneBinding(@NonNull LinearLayout rootView, @NonNull Button btnMailFolderBack,
      @NonNull Button btnMailPaneWrite, @NonNull LinearLayout friendsBodySplit,
      @NonNull ViewChatPaneBinding friendsChatPane, @NonNull FrameLayout friendsChatPaneWrap,
      @NonNull LinearLayout friendsLeftListWrap, @NonNull LinearLayout friendsListContainer,
      @NonNull ScrollView friendsListScroll, @NonNull ProgressBar friendsLoading,
      @NonNull LinearLayout friendsMailBox, @NonNull ViewMailboxPaneBinding friendsMailPane,
      @NonNull SwipeRefreshLayout friendsSwipeRefresh,
      @NonNull LinearLayout mailRightHeaderBar, @NonNull LinearLayout requestsContainer,
      @NonNull LinearLayout requestsSection, @NonNull TextView tvMailFolderTitle,
      @NonNull TextView tvRequestsTitle, @NonNull TextView tvSplitChatPlaceholder) {
    this.rootView = rootView;
    this.btnMailFolderBack = btnMailFolderBack;
    this.btnMailPaneWrite = btnMailPaneWrite;
    this.friendsBodySplit = friendsBodySplit;
    this.friendsChatPane = friendsChatPane;
    this.friendsChatPaneWrap = friendsChatPaneWrap;
    this.friendsLeftListWrap = friendsLeftListWrap;
    this.friendsListContainer = friendsListContainer;
    this.friendsListScroll = friendsListScroll;
    this.friendsLoading = friendsLoading;
    this.friendsMailBox = friendsMailBox;
    this.friendsMailPane = friendsMailPane;
    this.friendsSwipeRefresh = friendsSwipeRefresh;
    this.mailRightHeaderBar = mailRightHeaderBar;
    this.requestsContainer = requestsContainer;
    this.requestsSection = requestsSection;
    this.tvMailFolderTitle = tvMailFolderTitle;
    this.tvRequestsTitle = tvRequestsTitle;
    this.tvSplitChatPlaceholder = tvSplitChatPlaceholder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root that was passed to `bind`, which is the inflated layout root and not
    // the parent it may have been added to.
    return rootView;
  }

  @NonNull
  public static ViewMessagesPaneBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and `false`, so the root is neither attached nor given layout params
    // from a parent; the caller must add it to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMessagesPaneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false. With attach true, `LayoutInflater` would return
    // the parent instead of the layout root, and `bind` would then search the wrong view.
    View root = inflater.inflate(R.layout.view_messages_pane, parent, false);
    // When this is true, `parent` must not be null, or the `addView` call below throws.
    if (attachToParent) {
      // Because `parent` was passed to `inflate`, the root already carries layout params generated
      // by that parent, and `addView` keeps them.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMessagesPaneBinding bind(@NonNull View rootView) {
    // Looks up every required child in order; the first missing one is reported by its resource name.
    int id;
    // Every null result jumps past the `return` to the throw at the end. Only a walk that finds
    // all children reaches the constructor.
    missingId: {
      id = R.id.btnMailFolderBack;
      // The cast runs before the null check. A child with this id but of a different view class
      // raises a `ClassCastException`, not the missing-view error.
      Button btnMailFolderBack = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnMailFolderBack == null) {
        break missingId;
      }

      id = R.id.btnMailPaneWrite;
      Button btnMailPaneWrite = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnMailPaneWrite == null) {
        break missingId;
      }

      id = R.id.friendsBodySplit;
      LinearLayout friendsBodySplit = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (friendsBodySplit == null) {
        break missingId;
      }

      id = R.id.friendsChatPane;
      View friendsChatPane = ViewBindings.findChildViewById(rootView, id);
      if (friendsChatPane == null) {
        break missingId;
      }
      // The nested `bind` does its own lookups and may throw for a child missing inside the chat
      // pane, even though the included view itself was found.
      ViewChatPaneBinding binding_friendsChatPane = ViewChatPaneBinding.bind(friendsChatPane);

      id = R.id.friendsChatPaneWrap;
      FrameLayout friendsChatPaneWrap = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (friendsChatPaneWrap == null) {
        break missingId;
      }

      id = R.id.friendsLeftListWrap;
      LinearLayout friendsLeftListWrap = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (friendsLeftListWrap == null) {
        break missingId;
      }

      id = R.id.friendsListContainer;
      LinearLayout friendsListContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (friendsListContainer == null) {
        break missingId;
      }

      id = R.id.friendsListScroll;
      ScrollView friendsListScroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (friendsListScroll == null) {
        break missingId;
      }

      id = R.id.friendsLoading;
      ProgressBar friendsLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (friendsLoading == null) {
        break missingId;
      }

      id = R.id.friendsMailBox;
      LinearLayout friendsMailBox = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (friendsMailBox == null) {
        break missingId;
      }

      id = R.id.friendsMailPane;
      View friendsMailPane = ViewBindings.findChildViewById(rootView, id);
      if (friendsMailPane == null) {
        break missingId;
      }
      // Works like the chat pane step: a missing child inside the mailbox pane surfaces from
      // `ViewMailboxPaneBinding.bind`.
      ViewMailboxPaneBinding binding_friendsMailPane = ViewMailboxPaneBinding.bind(friendsMailPane);

      id = R.id.friendsSwipeRefresh;
      SwipeRefreshLayout friendsSwipeRefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (friendsSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.mailRightHeaderBar;
      LinearLayout mailRightHeaderBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mailRightHeaderBar == null) {
        break missingId;
      }

      id = R.id.requestsContainer;
      LinearLayout requestsContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (requestsContainer == null) {
        break missingId;
      }

      id = R.id.requestsSection;
      LinearLayout requestsSection = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (requestsSection == null) {
        break missingId;
      }

      id = R.id.tvMailFolderTitle;
      TextView tvMailFolderTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvMailFolderTitle == null) {
        break missingId;
      }

      id = R.id.tvRequestsTitle;
      TextView tvRequestsTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvRequestsTitle == null) {
        break missingId;
      }

      id = R.id.tvSplitChatPlaceholder;
      TextView tvSplitChatPlaceholder = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSplitChatPlaceholder == null) {
        break missingId;
      }

      // All locals are non-null at this point. The root cast follows the same rule as the
      // `rootView` field.
      return new ViewMessagesPaneBinding((LinearLayout) rootView, btnMailFolderBack,
          btnMailPaneWrite, friendsBodySplit, binding_friendsChatPane, friendsChatPaneWrap,
          friendsLeftListWrap, friendsListContainer, friendsListScroll, friendsLoading,
          friendsMailBox, binding_friendsMailPane, friendsSwipeRefresh, mailRightHeaderBar,
          requestsContainer, requestsSection, tvMailFolderTitle, tvRequestsTitle,
          tvSplitChatPlaceholder);
    }
    // Converts the stored id to its full resource name. For example, if only `tvRequestsTitle` is
    // absent, `id` equals `R.id.tvRequestsTitle`, and the message ends in that entry's name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws a `NullPointerException` with that message, so a layout that lacks a required id
    // fails at bind time rather than at first use of the field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
