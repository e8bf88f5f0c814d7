/*
 * Wraps the activity_checkin_history layout so callers get typed, non-null references to its root
 * LinearLayout and eighteen named child views without repeated lookups. Either inflate overload
 * builds the view tree and hands its root to bind, or a caller passes an existing root straight to
 * bind. bind resolves every child by id in a fixed order and only then calls the private
 * constructor, so an instance exists only when all eighteen views were found. The fields are final
 * and set once, and the class holds no other state.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanrarex.child.R;

public final class ActivityCheckinHistoryBinding {
  /**
   * Kept private and reached only through getRoot, unlike the public child fields.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView, not Button, even though the name starts with btn, so code using this field
   * gets only TextView methods.
   */
  @NonNull
  public final TextView btnCurPeriod;

  @NonNull
  public final android.widget.Button btnHistoryBack;

  @NonNull
  public final android.widget.Button btnHistoryRefresh;

  @NonNull
  public final android.widget.Button btnNextPeriod;

  @NonNull
  public final android.widget.Button btnPeriodDay;

  @NonNull
  public final android.widget.Button btnPeriodMonth;

  @NonNull
  public final android.widget.Button btnPeriodWeek;

  @NonNull
  public final android.widget.Button btnPrevPeriod;

  @NonNull
  public final android.widget.Button btnViewDetails;

  @NonNull
  public final android.widget.Button btnViewPhotos;

  @NonNull
  public final android.widget.Button btnViewSummary;

  @NonNull
  public final LinearLayout historyContentWrap;

  @NonNull
  public final LinearLayout historyListContainer;

  @NonNull
  public final ProgressBar historyLoading;

  @NonNull
  public final SwipeRefreshLayout historySwipeRefresh;

  @NonNull
  public final LinearLayout historyTopBar;

  @NonNull
  public final TextView tvPeriodSpan;

  @NonNull
  public final TextView tvPeriodTitle;

  /**
   * Private so that bind is the only way to build an instance; it stores each reference as given
   * and checks nothing itself, relying on bind to have rejected nulls.
   */
  private ActivityCheckinHistoryBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCurPeriod,
      @NonNull android.widget.Button btnHistoryBack, @NonNull android.widget.Button btnHistoryRefresh,
      @NonNull android.widget.Button btnNextPeriod, @NonNull android.widget.Button btnPeriodDay,
      @NonNull android.widget.Button btnPeriodMonth, @NonNull android.widget.Button btnPeriodWeek,
      @NonNull android.widget.Button btnPrevPeriod, @NonNull android.widget.Button btnViewDetails,
      @NonNull android.widget.Button btnViewPhotos, @NonNull android.widget.Button btnViewSummary,
      @NonNull LinearLayout historyContentWrap, @NonNull LinearLayout historyListContainer,
      @NonNull ProgressBar historyLoading, @NonNull SwipeRefreshLayout historySwipeRefresh,
      @NonNull LinearLayout historyTopBar, @NonNull TextView tvPeriodSpan,
      @NonNull TextView tvPeriodTitle) {
    this.rootView = rootView;
    this.btnCurPeriod = btnCurPeriod;
    this.btnHistoryBack = btnHistoryBack;
    this.btnHistoryRefresh = btnHistoryRefresh;
    this.btnNextPeriod = btnNextPeriod;
    this.btnPeriodDay = btnPeriodDay;
    this.btnPeriodMonth = btnPeriodMonth;
    this.btnPeriodWeek = btnPeriodWeek;
    this.btnPrevPeriod = btnPrevPeriod;
    this.btnViewDetails = btnViewDetails;
    this.btnViewPhotos = btnViewPhotos;
    this.btnViewSummary = btnViewSummary;
    this.historyContentWrap = historyContentWrap;
    this.historyListContainer = historyListContainer;
    this.historyLoading = historyLoading;
    this.historySwipeRefresh = historySwipeRefresh;
    this.historyTopBar = historyTopBar;
    this.tvPeriodSpan = tvPeriodSpan;
    this.tvPeriodTitle = tvPeriodTitle;
  }

  /**
   * Returns the same LinearLayout that bind cast and passed in, the view to hand to setContentView
   * or add to a container.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes are not turned into LayoutParams and
   * the caller must attach the root itself.
   */
  @NonNull
  public static ActivityCheckinHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, since addView is called on
   * it directly.
   */
  @NonNull
  public static ActivityCheckinHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build LayoutParams for that parent's type, while false
    // keeps the return value the layout's own root rather than parent.
    View root = inflater.inflate(R.layout.activity_checkin_history, parent, false);
    // Attaching happens before bind, so if bind then throws for a missing view, the root has
    // already been added to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a LinearLayout; any other type passes every lookup and then fails with
   * ClassCastException at construction.
   */
  @NonNull
  public static ActivityCheckinHistoryBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this labeled block to the error path below; a full success
    // never leaves it, because it returns from inside.
    missingId: {
      id = R.id.btnCurPeriod;
      TextView btnCurPeriod = ViewBindings.findChildViewById(rootView, id);
      // Lookups stop at the first null, so later views are not searched; if both btnCurPeriod and
      // tvPeriodTitle were missing, only btnCurPeriod would be named.
      if (btnCurPeriod == null) {
        break missingId;
      }

      id = R.id.btnHistoryBack;
      android.widget.Button btnHistoryBack = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryBack == null) {
        break missingId;
      }

      id = R.id.btnHistoryRefresh;
      android.widget.Button btnHistoryRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryRefresh == null) {
        break missingId;
      }

      id = R.id.btnNextPeriod;
      android.widget.Button btnNextPeriod = ViewBindings.findChildViewById(rootView, id);
      if (btnNextPeriod == null) {
        break missingId;
      }

      id = R.id.btnPeriodDay;
      android.widget.Button btnPeriodDay = ViewBindings.findChildViewById(rootView, id);
      if (btnPeriodDay == null) {
        break missingId;
      }

      id = R.id.btnPeriodMonth;
      android.widget.Button btnPeriodMonth = ViewBindings.findChildViewById(rootView, id);
      if (btnPeriodMonth == null) {
        break missingId;
      }

      id = R.id.btnPeriodWeek;
      android.widget.Button btnPeriodWeek = ViewBindings.findChildViewById(rootView, id);
      if (btnPeriodWeek == null) {
        break missingId;
      }

      id = R.id.btnPrevPeriod;
      android.widget.Button btnPrevPeriod = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevPeriod == null) {
        break missingId;
      }

      id = R.id.btnViewDetails;
      android.widget.Button btnViewDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnViewDetails == null) {
        break missingId;
      }

      id = R.id.btnViewPhotos;
      android.widget.Button btnViewPhotos = ViewBindings.findChildViewById(rootView, id);
      if (btnViewPhotos == null) {
        break missingId;
      }

      id = R.id.btnViewSummary;
      android.widget.Button btnViewSummary = ViewBindings.findChildViewById(rootView, id);
      if (btnViewSummary == null) {
        break missingId;
      }

      id = R.id.historyContentWrap;
      LinearLayout historyContentWrap = ViewBindings.findChildViewById(rootView, id);
      if (historyContentWrap == null) {
        break missingId;
      }

      id = R.id.historyListContainer;
      LinearLayout historyListContainer = ViewBindings.findChildViewById(rootView, id);
      if (historyListContainer == null) {
        break missingId;
      }

      id = R.id.historyLoading;
      ProgressBar historyLoading = ViewBindings.findChildViewById(rootView, id);
      if (historyLoading == null) {
        break missingId;
      }

      id = R.id.historySwipeRefresh;
      SwipeRefreshLayout historySwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (historySwipeRefresh == null) {
        break missingId;
      }

      id = R.id.historyTopBar;
      LinearLayout historyTopBar = ViewBindings.findChildViewById(rootView, id);
      if (historyTopBar == null) {
        break missingId;
      }

      id = R.id.tvPeriodSpan;
      TextView tvPeriodSpan = ViewBindings.findChildViewById(rootView, id);
      if (tvPeriodSpan == null) {
        break missingId;
      }

      id = R.id.tvPeriodTitle;
      TextView tvPeriodTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPeriodTitle == null) {
        break missingId;
      }

      // Reached only after all eighteen lookups returned non-null, which is what makes the
      // @NonNull field annotations hold.
      return new ActivityCheckinHistoryBinding((LinearLayout) rootView, btnCurPeriod, btnHistoryBack,
          btnHistoryRefresh, btnNextPeriod, btnPeriodDay, btnPeriodMonth, btnPeriodWeek,
          btnPrevPeriod, btnViewDetails, btnViewPhotos, btnViewSummary, historyContentWrap,
          historyListContainer, historyLoading, historySwipeRefresh, historyTopBar, tvPeriodSpan,
          tvPeriodTitle);
    }
    // Turns the numeric id into its full resource name; a missing back button gives a name of the
    // form package:id/btnHistoryBack. getResourceName throws Resources.NotFoundException instead
    // if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown rather than returning null, so callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
