/*
 * Holds typed references to the mailbox screen's views, including a nested binding for the mailbox
 * pane. inflate creates the view tree and passes its root to bind. bind checks four required ids
 * in order and throws, naming the first one whose lookup is null. Otherwise it builds the pane's
 * binding from that view and then calls the private constructor.
 */
package com.lanrarex.child.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanrarex.child.AppResources;

public final class ActivityMailboxBinding {
    private final LinearLayout rootView;

    public final Button btnMailBack;

    public final Button btnWriteLetter;

    public final LinearLayout mailTopBar;

    /**
     * A nested binding rather than a view: bind passes the pane's root to
     * ViewMailboxPaneBinding.bind, so the pane's children are bound by that class.
     */
    public final ViewMailboxPaneBinding mailboxPane;

    public static ActivityMailboxBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMailboxBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here; a true attachToParent needs a non-null parent for
        // addView below.
        View view = inflater.inflate(AppResources.layout.activity_mailbox, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ActivityMailboxBinding bind(View rootView) {
        int id;
        missing_id: {
            id = AppResources.id.btnMailBack;
            Button btnMailBack = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnMailBack == null) {
                break missing_id;
            }
            id = AppResources.id.btnWriteLetter;
            Button btnWriteLetter = (Button) ViewBindings.findChildViewById(rootView, id);
            if (btnWriteLetter == null) {
                break missing_id;
            }
            id = AppResources.id.mailTopBar;
            LinearLayout mailTopBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mailTopBar == null) {
                break missing_id;
            }
            id = AppResources.id.mailboxPane;
            // Kept as a plain View because only its presence is checked here; the pane's own type
            // is left to ViewMailboxPaneBinding.
            View mailboxPaneView = ViewBindings.findChildViewById(rootView, id);
            if (mailboxPaneView == null) {
                break missing_id;
            }
            // Runs only after the null check, so the nested bind never receives null; any
            // exception it raises passes out of this bind unchanged.
            ViewMailboxPaneBinding mailboxPane = ViewMailboxPaneBinding.bind(mailboxPaneView);
            // The root is cast to LinearLayout only after all four ids were found, so a root of
            // another type throws ClassCastException here.
            return new ActivityMailboxBinding((LinearLayout) rootView, btnMailBack, btnWriteLetter, mailTopBar, mailboxPane);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public View getRoot() {
        return getRootLayout();
    }

    public LinearLayout getRootLayout() {
        return rootView;
    }

    private ActivityMailboxBinding(LinearLayout rootView, Button btnMailBack,
            Button btnWriteLetter, LinearLayout mailTopBar, ViewMailboxPaneBinding mailboxPane) {
        this.rootView = rootView;
        this.btnMailBack = btnMailBack;
        this.btnWriteLetter = btnWriteLetter;
        this.mailTopBar = mailTopBar;
        this.mailboxPane = mailboxPane;
    }
}
