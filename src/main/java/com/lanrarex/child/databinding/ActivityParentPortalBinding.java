/*
 * Wraps the parent-portal layout by either inflating it or taking a view tree that already exists,
 * then finds its two buttons, error bar, progress bar and web view by id and holds them in final
 * fields. Both inflate overloads end in bind, which is the only caller of the private constructor.
 * Every instance therefore has all five child views present. If a child is missing, construction
 * stops with a NullPointerException that names the resource, instead of leaving a field null.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrarex.child.AppResources;

public final class ActivityParentPortalBinding {
  /**
   * Kept private and exposed only through getRoot; bind fills it with the root it was given, cast
   * to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnParentRetry;

  @NonNull
  public final Button btnParentSwitchFallback;

  @NonNull
  public final LinearLayout parentErrorBar;

  @NonNull
  public final ProgressBar parentWebLoading;

  @NonNull
  public final WebView webParentPortal;

  private ActivityParentPortalBinding(@NonNull LinearLayout rootView, @NonNull Button btnParentRetry,
      @NonNull Button btnParentSwitchFallback, @NonNull LinearLayout parentErrorBar,
      @NonNull ProgressBar parentWebLoading, @NonNull WebView webParentPortal) {
    this.rootView = rootView;
    this.btnParentRetry = btnParentRetry;
    this.btnParentSwitchFallback = btnParentSwitchFallback;
    this.parentErrorBar = parentErrorBar;
    this.parentWebLoading = parentWebLoading;
    this.webParentPortal = webParentPortal;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityParentPortalBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the root comes back detached and gets no layout parameters
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityParentPortalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach here. Passing parent still lets it build layout
    // parameters for the root, and attaching is done by hand below.
    View root = inflater.inflate(AppResources.layout.activity_parent_portal, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, because addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityParentPortalBinding bind(@NonNull View rootView) {
    // Any missing view breaks out so its resource name can be reported.
    int id;
    // id is declared outside the block, so after a break it still holds the id of the first lookup
    // that returned null. Lookups run in field order, so if both buttons are missing,
    // btnParentRetry is the one reported.
    missingId: {
      id = AppResources.id.btnParentRetry;
      Button btnParentRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnParentRetry == null) {
        break missingId;
      }

      id = AppResources.id.btnParentSwitchFallback;
      Button btnParentSwitchFallback = ViewBindings.findChildViewById(rootView, id);
      if (btnParentSwitchFallback == null) {
        break missingId;
      }

      id = AppResources.id.parentErrorBar;
      LinearLayout parentErrorBar = ViewBindings.findChildViewById(rootView, id);
      if (parentErrorBar == null) {
        break missingId;
      }

      id = AppResources.id.parentWebLoading;
      ProgressBar parentWebLoading = ViewBindings.findChildViewById(rootView, id);
      if (parentWebLoading == null) {
        break missingId;
      }

      id = AppResources.id.webParentPortal;
      WebView webParentPortal = ViewBindings.findChildViewById(rootView, id);
      if (webParentPortal == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws ClassCastException even though
      // every lookup succeeded.
      return new ActivityParentPortalBinding((LinearLayout) rootView, btnParentRetry,
          btnParentSwitchFallback, parentErrorBar, parentWebLoading, webParentPortal);
    }
    // Reached only by a break. The label and this local share the name missingId, which Java
    // allows because labels have their own namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
