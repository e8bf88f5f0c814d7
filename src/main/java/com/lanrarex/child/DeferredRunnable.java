/*
 * A Runnable whose branch, fixed in the constructor, selects one of two deferred actions on an
 * untyped target.
 */
package com.lanrarex.child;

// 按 branch 分派的延迟 Runnable
public final class DeferredRunnable implements Runnable {

    public final int    branch;
    public final Object target;

    public DeferredRunnable(int branch, Object target) {
        this.branch = branch;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (branch) {
            case 0: FetchMessagesCallback.scrollToBottom((ChildChatPaneController) target); break;
            // Every branch except 0 runs the polaroid action, so target must then be a DexActivity
            // or the cast throws ClassCastException.
            default: DexActivity.runTakePolaroid((DexActivity) target); break;
        }
    }
}
