/*
 * Wraps a NativeSoundEngine callback as a Runnable: kind 0 is the optional playback-failure
 * callback, any other kind the TTS init action, which is always present.
 */
package com.lanrarex.child;

import kotlin.jvm.functions.Function0;

public final class SoundActionRunnable implements Runnable {

        // Selects which NativeSoundEngine callback runs.
        public final int kind;
        public final Function0<?> action;

        public SoundActionRunnable(Function0<?> actionCallback, int kind) {
                this.kind = kind;
                this.action = actionCallback;
        }

        @Override
        public final void run() {

        // Any kind other than 0 takes the default branch and runs the TTS init action.
        switch (this.kind) {
            case 0:
        if (this.action != null) this.action.invoke();
        return;
            default:
        this.action.invoke();
        return;
        }
    }
}
