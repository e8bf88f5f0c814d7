/*
 * MediaPlayer completion listener shared by two NativeSoundEngine playback paths. Branch 0 routes
 * to onBuiltInVoiceCompleted and any other value to onVoiceCompleted; each handler receives the
 * engine and the finished player.
 */
package com.lanrarex.child;

// 2 个内联 MediaPlayer.OnCompletionListener
public final class SoundCompletionListener implements android.media.MediaPlayer.OnCompletionListener {

    public final int branch;

    public final NativeSoundEngine engine;

    public SoundCompletionListener(NativeSoundEngine engine, int branch) {
        this.branch = branch;
        this.engine = engine;
    }

    @Override
    public final void onCompletion(android.media.MediaPlayer mp) {
        switch (branch) {
            case 0: NativeSoundEngine.onBuiltInVoiceCompleted(engine, mp); break;
            default: NativeSoundEngine.onVoiceCompleted(engine, mp); break;
        }
    }
}
