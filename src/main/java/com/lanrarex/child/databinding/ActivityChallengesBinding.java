/*
 * Binds the activity_challenges layout to typed fields in the same way as the other bindings.
 * inflate creates the layout and hands its root to bind. bind looks up ten required IDs in a fixed
 * order, throws for the first one that is missing and otherwise builds the instance. The object
 * keeps only view references and no other state.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanrarex.child.R;

/**
 * All fields are final and set once by the private constructor, so a binding can never be pointed
 * at different views later.
 */
public final class ActivityChallengesBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnChallengesBack;

  @NonNull
  public final Button btnChallengesRefresh;

  @NonNull
  public final Button btnTabBadgeWall;

  @NonNull
  public final Button btnTabChallengeBoard;

  @NonNull
  public final LinearLayout challengesContentWrap;

  @NonNull
  public final LinearLayout challengesListContainer;

  /**
   * challengesLoading is found like any other view; the binding does not touch its visibility.
   */
  @NonNull
  public final ProgressBar challengesLoading;

  /**
   * This type comes from the AndroidX swiperefreshlayout library, so that dependency must be
   * present for this class to load and for the cast in bind to succeed.
   */
  @NonNull
  public final SwipeRefreshLayout challengesSwipeRefresh;

  @NonNull
  public final LinearLayout challengesTopBar;

  @NonNull
  public final TextView tvChallengesTip;

  private ActivityChallengesBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnChallengesBack, @NonNull Button btnChallengesRefresh,
      @NonNull Button btnTabBadgeWall, @NonNull Button btnTabChallengeBoard,
      @NonNull LinearLayout challengesContentWrap, @NonNull LinearLayout challengesListContainer,
      @NonNull ProgressBar challengesLoading, @NonNull SwipeRefreshLayout challengesSwipeRefresh,
      @NonNull LinearLayout challengesTopBar, @NonNull TextView tvChallengesTip) {
    this.rootView = rootView;
    this.btnChallengesBack = btnChallengesBack;
    this.btnChallengesRefresh = btnChallengesRefresh;
    this.btnTabBadgeWall = btnTabBadgeWall;
    this.btnTabChallengeBoard = btnTabChallengeBoard;
    this.challengesContentWrap = challengesContentWrap;
    this.challengesListContainer = challengesListContainer;
    this.challengesLoading = challengesLoading;
    this.challengesSwipeRefresh = challengesSwipeRefresh;
    this.challengesTopBar = challengesTopBar;
    this.tvChallengesTip = tvChallengesTip;
  }

  /**
   * Returns the LinearLayout root passed to bind, the same instance every time.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChallengesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChallengesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout root itself; a given parent only
    // supplies layout parameters before the optional addView below.
    View root = inflater.inflate(R.layout.activity_challenges, parent, false);
    // If attachToParent is true with a null parent, addView throws NullPointerException before any
    // lookup happens.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChallengesBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be reported by name.
    int id;
    // A null lookup breaks out of this block to the throw below, with id still naming the view
    // that failed.
    missingId: {
      id = R.id.btnChallengesBack;
      Button btnChallengesBack = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnChallengesBack == null) {
        break missingId;
      }

      id = R.id.btnChallengesRefresh;
      Button btnChallengesRefresh = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnChallengesRefresh == null) {
        break missingId;
      }

      id = R.id.btnTabBadgeWall;
      Button btnTabBadgeWall = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnTabBadgeWall == null) {
        break missingId;
      }

      id = R.id.btnTabChallengeBoard;
      Button btnTabChallengeBoard = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnTabChallengeBoard == null) {
        break missingId;
      }

      id = R.id.challengesContentWrap;
      LinearLayout challengesContentWrap = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (challengesContentWrap == null) {
        break missingId;
      }

      id = R.id.challengesListContainer;
      LinearLayout challengesListContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (challengesListContainer == null) {
        break missingId;
      }

      id = R.id.challengesLoading;
      ProgressBar challengesLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (challengesLoading == null) {
        break missingId;
      }

      // A view with this ID that is not a SwipeRefreshLayout causes ClassCastException here, not
      // the missing-view message.
      id = R.id.challengesSwipeRefresh;
      SwipeRefreshLayout challengesSwipeRefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (challengesSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.challengesTopBar;
      LinearLayout challengesTopBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (challengesTopBar == null) {
        break missingId;
      }

      id = R.id.tvChallengesTip;
      TextView tvChallengesTip = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvChallengesTip == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned non-null; the root cast throws
      // ClassCastException if the layout's top view is not a LinearLayout.
      return new ActivityChallengesBinding((LinearLayout) rootView, btnChallengesBack,
          btnChallengesRefresh, btnTabBadgeWall, btnTabChallengeBoard, challengesContentWrap,
          challengesListContainer, challengesLoading, challengesSwipeRefresh, challengesTopBar,
          tvChallengesTip);
    }
    // Example: if only tvChallengesTip is absent, the nine earlier lookups pass, id equals
    // R.id.tvChallengesTip, and the message ends with that ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
