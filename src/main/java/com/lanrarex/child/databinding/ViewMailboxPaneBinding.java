/*
 * Wraps an inflated mailbox pane so callers reach its five required child views as typed, non-null
 * fields. The inflate overloads create the tree and hand it to bind, or bind wraps an existing
 * tree. bind checks the ids in a fixed order and either returns a complete instance or throws
 * naming the first absent id.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanrarex.child.AppResources;

/**
 * {@code view_mailbox_pane.xml}；根为 {@link LinearLayout}。
 */
public final class ViewMailboxPaneBinding {
    /**
     * The cast root that bind received; getRootLayout and getRoot both return this one object.
     */
    private final LinearLayout rootView;

    public final LinearLayout lettersContainer;
    public final ProgressBar mailLoading;
    public final ScrollView mailScroll;
    public final SwipeRefreshLayout mailSwipeRefresh;
    public final TextView tvMailHint;

    public static ViewMailboxPaneBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach, so the pane root is returned; with attachToParent
     * true, parent must be non-null for the manual addView. The tree then goes to bind, which
     * throws if a required id is absent.
     */
    public static ViewMailboxPaneBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(AppResources.layout.view_mailbox_pane, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    private ViewMailboxPaneBinding(
            LinearLayout rootView,
            LinearLayout lettersContainer,
            ProgressBar mailLoading,
            ScrollView mailScroll,
            SwipeRefreshLayout mailSwipeRefresh,
            TextView tvMailHint) {
        this.rootView = rootView;
        this.lettersContainer = lettersContainer;
        this.mailLoading = mailLoading;
        this.mailScroll = mailScroll;
        this.mailSwipeRefresh = mailSwipeRefresh;
        this.tvMailHint = tvMailHint;
    }

    public LinearLayout getRootLayout() {
        return rootView;
    }

    public View getRoot() {
        return getRootLayout();
    }

    /**
     * The first null lookup breaks to the throw, so the constructor runs only when all five
     * children exist. id tracks the current lookup; for example, if mailLoading and tvMailHint are
     * both absent, only mailLoading is reported.
     */
    public static ViewMailboxPaneBinding bind(View rootView) {
        int id = AppResources.id.lettersContainer;
        missingId: {
            LinearLayout lettersContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (lettersContainer == null) {
                break missingId;
            }
            id = AppResources.id.mailLoading;
            ProgressBar mailLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (mailLoading == null) {
                break missingId;
            }
            id = AppResources.id.mailScroll;
            ScrollView mailScroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
            if (mailScroll == null) {
                break missingId;
            }
            id = AppResources.id.mailSwipeRefresh;
            SwipeRefreshLayout mailSwipeRefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
            if (mailSwipeRefresh == null) {
                break missingId;
            }
            id = AppResources.id.tvMailHint;
            TextView tvMailHint = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvMailHint == null) {
                break missingId;
            }
            // The root is cast here, after all child checks, so a non-LinearLayout root fails with
            // a ClassCastException at this point.
            return new ViewMailboxPaneBinding(
                    (LinearLayout) rootView, lettersContainer, mailLoading, mailScroll, mailSwipeRefresh, tvMailHint);
        }
        // Converts the failing numeric id into its resource name for the exception message.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
