/*
 * A Runnable that holds a NativeSoundEngine and a mode and hands off to one of its methods when
 * run.
 */
package com.lanrarex.child;

public final class SoundEngineTask implements Runnable {
    public final int mode;
    public final NativeSoundEngine engine;

    public SoundEngineTask(NativeSoundEngine engine, int type) {
        this.mode = type;
        this.engine = engine;
    }

    @Override
    public final void run() {
        // Mode 0 calls prepareAllWavEffects. Every other value calls retryUtteranceOnNextEngine.
        switch (mode) {
            case 0:
                this.engine.prepareAllWavEffects();
                return;
            default:
                this.engine.retryUtteranceOnNextEngine();
                return;
        }
    }
}
