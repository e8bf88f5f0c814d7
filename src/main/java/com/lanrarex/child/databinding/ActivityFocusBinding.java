/*
 * Wraps the activity_focus layout, exposing its root LinearLayout and seventeen children, among
 * them a PetStageView from this app's own package and a plain View named focusSpacer. Either
 * inflate overload builds the tree and hands its root to bind, which then calls the private
 * constructor. bind checks all seventeen ids in the order they are declared and throws on the
 * first missing one, so a constructed binding always has every field non-null. Nothing in the
 * class changes after construction.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrarex.child.PetStageView;
import com.lanrarex.child.R;

public final class ActivityFocusBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final android.widget.Button btnDur10;

  @NonNull
  public final android.widget.Button btnDur15;

  @NonNull
  public final android.widget.Button btnDur25;

  @NonNull
  public final android.widget.Button btnDurCustom;

  @NonNull
  public final android.widget.Button btnFocusAction;

  @NonNull
  public final android.widget.Button btnFocusExit;

  @NonNull
  public final LinearLayout focusBodySplit;

  @NonNull
  public final LinearLayout focusDurationRow;

  @NonNull
  public final LinearLayout focusLeftPane;

  @NonNull
  public final PetStageView focusPetStage;

  @NonNull
  public final LinearLayout focusRightPane;

  /**
   * Held as a plain View, so only View methods are available through this field.
   */
  @NonNull
  public final View focusSpacer;

  @NonNull
  public final LinearLayout focusTopBar;

  @NonNull
  public final ProgressBar pbFocusProgress;

  @NonNull
  public final TextView tvFocusBubble;

  @NonNull
  public final TextView tvFocusTimer;

  @NonNull
  public final TextView tvFocusTitle;

  /**
   * Private; reached only from bind, which has already checked every argument for null.
   */
  private ActivityFocusBinding(@NonNull LinearLayout rootView, @NonNull android.widget.Button btnDur10,
      @NonNull android.widget.Button btnDur15, @NonNull android.widget.Button btnDur25,
      @NonNull android.widget.Button btnDurCustom, @NonNull android.widget.Button btnFocusAction,
      @NonNull android.widget.Button btnFocusExit, @NonNull LinearLayout focusBodySplit,
      @NonNull LinearLayout focusDurationRow, @NonNull LinearLayout focusLeftPane,
      @NonNull PetStageView focusPetStage, @NonNull LinearLayout focusRightPane,
      @NonNull View focusSpacer, @NonNull LinearLayout focusTopBar,
      @NonNull ProgressBar pbFocusProgress, @NonNull TextView tvFocusBubble,
      @NonNull TextView tvFocusTimer, @NonNull TextView tvFocusTitle) {
    this.rootView = rootView;
    this.btnDur10 = btnDur10;
    this.btnDur15 = btnDur15;
    this.btnDur25 = btnDur25;
    this.btnDurCustom = btnDurCustom;
    this.btnFocusAction = btnFocusAction;
    this.btnFocusExit = btnFocusExit;
    this.focusBodySplit = focusBodySplit;
    this.focusDurationRow = focusDurationRow;
    this.focusLeftPane = focusLeftPane;
    this.focusPetStage = focusPetStage;
    this.focusRightPane = focusRightPane;
    this.focusSpacer = focusSpacer;
    this.focusTopBar = focusTopBar;
    this.pbFocusProgress = pbFocusProgress;
    this.tvFocusBubble = tvFocusBubble;
    this.tvFocusTimer = tvFocusTimer;
    this.tvFocusTitle = tvFocusTitle;
  }

  /**
   * Returns the root LinearLayout that bind received and cast.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching, so placing the returned root is left to the
   * caller.
   */
  @NonNull
  public static ActivityFocusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFocusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build LayoutParams for that parent's type, while false
    // keeps the return value the layout's own root.
    View root = inflater.inflate(R.layout.activity_focus, parent, false);
    if (attachToParent) {
      // Attaching happens before binding, so a missing child view throws with the root already
      // added to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a root from anywhere, but it must be a LinearLayout: a different root type passes
   * every lookup and then fails with ClassCastException at the cast before construction.
   */
  @NonNull
  public static ActivityFocusBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnDur10;
      android.widget.Button btnDur10 = ViewBindings.findChildViewById(rootView, id);
      if (btnDur10 == null) {
        break missingId;
      }

      id = R.id.btnDur15;
      android.widget.Button btnDur15 = ViewBindings.findChildViewById(rootView, id);
      if (btnDur15 == null) {
        break missingId;
      }

      id = R.id.btnDur25;
      android.widget.Button btnDur25 = ViewBindings.findChildViewById(rootView, id);
      if (btnDur25 == null) {
        break missingId;
      }

      id = R.id.btnDurCustom;
      android.widget.Button btnDurCustom = ViewBindings.findChildViewById(rootView, id);
      if (btnDurCustom == null) {
        break missingId;
      }

      id = R.id.btnFocusAction;
      android.widget.Button btnFocusAction = ViewBindings.findChildViewById(rootView, id);
      if (btnFocusAction == null) {
        break missingId;
      }

      id = R.id.btnFocusExit;
      android.widget.Button btnFocusExit = ViewBindings.findChildViewById(rootView, id);
      if (btnFocusExit == null) {
        break missingId;
      }

      id = R.id.focusBodySplit;
      LinearLayout focusBodySplit = ViewBindings.findChildViewById(rootView, id);
      if (focusBodySplit == null) {
        break missingId;
      }

      id = R.id.focusDurationRow;
      LinearLayout focusDurationRow = ViewBindings.findChildViewById(rootView, id);
      if (focusDurationRow == null) {
        break missingId;
      }

      id = R.id.focusLeftPane;
      LinearLayout focusLeftPane = ViewBindings.findChildViewById(rootView, id);
      if (focusLeftPane == null) {
        break missingId;
      }

      id = R.id.focusPetStage;
      PetStageView focusPetStage = ViewBindings.findChildViewById(rootView, id);
      if (focusPetStage == null) {
        break missingId;
      }

      id = R.id.focusRightPane;
      LinearLayout focusRightPane = ViewBindings.findChildViewById(rootView, id);
      if (focusRightPane == null) {
        break missingId;
      }

      id = R.id.focusSpacer;
      // The spacer is looked up and checked like every other child, so removing it from the layout
      // makes bind throw even though it is only a plain View.
      View focusSpacer = ViewBindings.findChildViewById(rootView, id);
      if (focusSpacer == null) {
        break missingId;
      }

      id = R.id.focusTopBar;
      LinearLayout focusTopBar = ViewBindings.findChildViewById(rootView, id);
      if (focusTopBar == null) {
        break missingId;
      }

      id = R.id.pbFocusProgress;
      ProgressBar pbFocusProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbFocusProgress == null) {
        break missingId;
      }

      id = R.id.tvFocusBubble;
      TextView tvFocusBubble = ViewBindings.findChildViewById(rootView, id);
      if (tvFocusBubble == null) {
        break missingId;
      }

      id = R.id.tvFocusTimer;
      TextView tvFocusTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvFocusTimer == null) {
        break missingId;
      }

      id = R.id.tvFocusTitle;
      TextView tvFocusTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFocusTitle == null) {
        break missingId;
      }

      // Reached with all seventeen references non-null; the argument order must match the
      // constructor's parameters, since several share a type and a swap would still compile.
      return new ActivityFocusBinding((LinearLayout) rootView, btnDur10, btnDur15, btnDur25,
          btnDurCustom, btnFocusAction, btnFocusExit, focusBodySplit, focusDurationRow,
          focusLeftPane, focusPetStage, focusRightPane, focusSpacer, focusTopBar, pbFocusProgress,
          tvFocusBubble, tvFocusTimer, tvFocusTitle);
    }
    // Converts the failed id to its full resource name for the message, for example one ending in
    // :id/tvFocusTimer when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so a caller never holds a binding with an empty field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
