/*
 * A Runnable that holds a NativeSoundEngine and a mode and hands off to one of its static methods
 * when run.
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
        // Mode 0 calls runPrepareAllWavEffects. Every other value calls runEngineTask.
        switch (mode) {
            case 0:
                NativeSoundEngine.runPrepareAllWavEffects(this.engine);
                return;
            default:
                NativeSoundEngine.runEngineTask(this.engine);
                return;
        }
    }
}
