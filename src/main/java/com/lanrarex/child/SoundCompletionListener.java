/*
 * MediaPlayer completion listener shared by two NativeSoundEngine playback paths. Branch 0 is the
 * built-in mp3 voice and any other value the audio file player; both hand the finished player to
 * onVoiceCompleted.
 */
package com.lanrarex.child;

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
            case 0: engine.onVoiceCompleted(mp); break;
            default: engine.onVoiceCompleted(mp); break;
        }
    }
}
