/*
 * Runs one NativeSoundEngine task, chosen by kind, with the stored engine, sound name and flag
 * passed unchanged, so the task can be handed to anything that accepts a Runnable.
 */
package com.lanrarex.child;

public final class SoundPlayRunnable implements Runnable {

        // Selects which NativeSoundEngine task runs.
        public final int kind;
        public final NativeSoundEngine engine;
        public final String soundName;
        public final boolean flag;

        public SoundPlayRunnable(NativeSoundEngine engine, String soundName, boolean flag, int kind) {
                this.kind = kind;
                this.engine = engine;
                this.soundName = soundName;
                this.flag = flag;
        }

        @Override
        public final void run() {

        // Kind 0 initialises the TTS engine and kind 1 is a scheduled initialisation (initTtsEngine
        // checks released when it runs); any other value speaks immediately.
        switch (this.kind) {
            case 0:
        this.engine.initTtsEngine(this.soundName, this.flag);
        return;
            case 1:
        this.engine.initTtsEngine(this.soundName, this.flag);
        return;
            default:
        this.engine.speakTtsNow(this.soundName, this.flag);
        return;
        }
    }
}
