/*
 * Defers one of two calls that take a boolean. Mode 0 invokes target, cast to a Function1
 * callback, with flag; any other mode passes it to
 * forwardStopNativeVoiceRecord with target cast to ParentPortalActivity. A wrong target type fails
 * only when the task runs.
 */
package com.lanrarex.child;

import kotlin.jvm.functions.Function1;

public final class ApiCallTask implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean flag;

    public ApiCallTask(Object target,boolean flag,int mode) {
        this.target = target;
        this.flag = flag;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> ((Function1<Boolean, ?>) target).invoke(flag);
            default -> ParentPortalJsBridge.forwardStopNativeVoiceRecord(
                                (ParentPortalActivity) target,
                                flag
                        );
        }
    }
}
