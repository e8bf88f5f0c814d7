/*
 * Sends two callback interfaces to static handlers on one RopeJumpActivity: a gives a Boolean
 * result to onResultReceived and e passes its event to onEventReceived.
 */
package com.lanrarex.child;

import b.b_2;
import w.W_2;
import w.v_2;

public final class RopeJumpCallbacks implements b_2, v_2 {
    public final RopeJumpActivity activity;

    public RopeJumpCallbacks(RopeJumpActivity ropeJumpActivity) {
        this.activity = ropeJumpActivity;
    }

    @Override
    public void a(Object obj) {
        // The cast throws ClassCastException for a non-Boolean value, and unboxing throws
        // NullPointerException on null.
        RopeJumpActivity.onResultReceived(this.activity, ((Boolean) obj).booleanValue());
    }

    @Override
    public void e(W_2 event) {
        RopeJumpActivity.onEventReceived(this.activity, event);
    }
}
