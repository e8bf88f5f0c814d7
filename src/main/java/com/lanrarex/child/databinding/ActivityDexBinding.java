/*
 * Wraps the activity_dex layout, giving typed references to its root LinearLayout and fourteen
 * child views, including an EditText, a ProgressBar and a SwipeRefreshLayout. Either inflate
 * overload creates the tree and passes its root to bind; bind looks each child up by id in
 * declaration order and builds the binding only when none is missing. All references are final, so
 * a binding keeps pointing at the same views once built.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanrarex.child.R;

public final class ActivityDexBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout avatarPickRow;

  @NonNull
  public final android.widget.Button btnDexBack;

  @NonNull
  public final android.widget.Button btnMysteryEgg;

  @NonNull
  public final android.widget.Button btnSnap;

  @NonNull
  public final LinearLayout dexContainer;

  @NonNull
  public final ProgressBar dexLoading;

  @NonNull
  public final LinearLayout dexSection;

  @NonNull
  public final SwipeRefreshLayout dexSwipeRefresh;

  @NonNull
  public final LinearLayout dexTopBar;

  @NonNull
  public final EditText etSnapNote;

  @NonNull
  public final LinearLayout snapMoodRow;

  @NonNull
  public final TextView tvCouponTitle;

  @NonNull
  public final TextView tvWallCount;

  @NonNull
  public final LinearLayout wallContainer;

  /**
   * Only bind calls this; it copies each argument into its field without checks.
   */
  private ActivityDexBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout avatarPickRow,
      @NonNull android.widget.Button btnDexBack, @NonNull android.widget.Button btnMysteryEgg,
      @NonNull android.widget.Button btnSnap, @NonNull LinearLayout dexContainer,
      @NonNull ProgressBar dexLoading, @NonNull LinearLayout dexSection,
      @NonNull SwipeRefreshLayout dexSwipeRefresh, @NonNull LinearLayout dexTopBar,
      @NonNull EditText etSnapNote, @NonNull LinearLayout snapMoodRow,
      @NonNull TextView tvCouponTitle, @NonNull TextView tvWallCount,
      @NonNull LinearLayout wallContainer) {
    this.rootView = rootView;
    this.avatarPickRow = avatarPickRow;
    this.btnDexBack = btnDexBack;
    this.btnMysteryEgg = btnMysteryEgg;
    this.btnSnap = btnSnap;
    this.dexContainer = dexContainer;
    this.dexLoading = dexLoading;
    this.dexSection = dexSection;
    this.dexSwipeRefresh = dexSwipeRefresh;
    this.dexTopBar = dexTopBar;
    this.etSnapNote = etSnapNote;
    this.snapMoodRow = snapMoodRow;
    this.tvCouponTitle = tvCouponTitle;
    this.tvWallCount = tvWallCount;
    this.wallContainer = wallContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as calling the three-argument form with a null parent and attachToParent false.
   */
  @NonNull
  public static ActivityDexBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDexBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and then calling addView gives bind the layout's own root
    // in both cases; with attach true the inflater would return parent instead.
    View root = inflater.inflate(R.layout.activity_dex, parent, false);
    // A true flag with a null parent throws NullPointerException here, before any lookup is tried.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a LinearLayout, because the constructor call casts it after all lookups
   * succeed.
   */
  @NonNull
  public static ActivityDexBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.avatarPickRow;
      LinearLayout avatarPickRow = ViewBindings.findChildViewById(rootView, id);
      // The first lookup to return null ends the search; for example a layout lacking dexLoading
      // fails after avatarPickRow through dexContainer succeed, and the message names dexLoading.
      if (avatarPickRow == null) {
        break missingId;
      }

      id = R.id.btnDexBack;
      android.widget.Button btnDexBack = ViewBindings.findChildViewById(rootView, id);
      if (btnDexBack == null) {
        break missingId;
      }

      id = R.id.btnMysteryEgg;
      android.widget.Button btnMysteryEgg = ViewBindings.findChildViewById(rootView, id);
      if (btnMysteryEgg == null) {
        break missingId;
      }

      id = R.id.btnSnap;
      android.widget.Button btnSnap = ViewBindings.findChildViewById(rootView, id);
      if (btnSnap == null) {
        break missingId;
      }

      id = R.id.dexContainer;
      LinearLayout dexContainer = ViewBindings.findChildViewById(rootView, id);
      if (dexContainer == null) {
        break missingId;
      }

      id = R.id.dexLoading;
      ProgressBar dexLoading = ViewBindings.findChildViewById(rootView, id);
      if (dexLoading == null) {
        break missingId;
      }

      id = R.id.dexSection;
      LinearLayout dexSection = ViewBindings.findChildViewById(rootView, id);
      if (dexSection == null) {
        break missingId;
      }

      id = R.id.dexSwipeRefresh;
      SwipeRefreshLayout dexSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (dexSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.dexTopBar;
      LinearLayout dexTopBar = ViewBindings.findChildViewById(rootView, id);
      if (dexTopBar == null) {
        break missingId;
      }

      id = R.id.etSnapNote;
      EditText etSnapNote = ViewBindings.findChildViewById(rootView, id);
      if (etSnapNote == null) {
        break missingId;
      }

      id = R.id.snapMoodRow;
      LinearLayout snapMoodRow = ViewBindings.findChildViewById(rootView, id);
      if (snapMoodRow == null) {
        break missingId;
      }

      id = R.id.tvCouponTitle;
      TextView tvCouponTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCouponTitle == null) {
        break missingId;
      }

      id = R.id.tvWallCount;
      TextView tvWallCount = ViewBindings.findChildViewById(rootView, id);
      if (tvWallCount == null) {
        break missingId;
      }

      id = R.id.wallContainer;
      LinearLayout wallContainer = ViewBindings.findChildViewById(rootView, id);
      if (wallContainer == null) {
        break missingId;
      }

      // All fourteen lookups passed, so every field receives a non-null view; arguments must
      // follow the constructor's parameter order, since several share a type and a swap would
      // still compile.
      return new ActivityDexBinding((LinearLayout) rootView, avatarPickRow, btnDexBack,
          btnMysteryEgg, btnSnap, dexContainer, dexLoading, dexSection, dexSwipeRefresh, dexTopBar,
          etSnapNote, snapMoodRow, tvCouponTitle, tvWallCount, wallContainer);
    }
    // Resolves the id from the failed step to its full name, such as a string ending in
    // :id/dexLoading, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // Ends bind with an exception, so no binding is returned when any view is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
