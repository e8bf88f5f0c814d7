/*
 * Wraps a callback as a Runnable and, based on kind, passes it to one of two NativeSoundEngine
 * static methods.
 */
package com.lanrarex.child;

public final class SoundActionRunnable implements Runnable {

        // Selects which NativeSoundEngine callback runs.
        public final int kind;
        public final e3.a_2 action;

        public SoundActionRunnable(e3.a_2 actionCallback, int i) {
                this.kind = i;
                this.action = actionCallback;
        }

        @Override
        public final void run() {

        // Any kind other than 0 takes the default branch and calls invokeTtsInitAction.
        switch (this.kind) {
            case 0:
        NativeSoundEngine.invokeOptionalAction(this.action);
        return;
            default:
        NativeSoundEngine.invokeTtsInitAction(this.action);
        return;
        }
    }
}
