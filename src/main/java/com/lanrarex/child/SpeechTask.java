/*
 * Defers either NativeSoundEngine.runTtsInitCallback (mode 1) or an ApiClient request callback with
 * its ApiResult (mode 0), reusing the same five fields for both and choosing by the constructor
 * used.
 */
package com.lanrarex.child;

import android.speech.tts.TextToSpeech;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class SpeechTask implements Runnable {

    public final int mode;

    /**
     * In mode 0, engines holds the Function1 and engine holds the JSONObject. Only in mode 1 do they
     * hold the TextToSpeech array and the NativeSoundEngine.
     */
    public final Object engines;

    public final Object engine;

    public final String text;

    public final int queueMode;

    public final boolean interrupt;

    /**
     * Text To Speech
     */
    public SpeechTask(
            NativeSoundEngine engine,
            TextToSpeech[] created,
            String enginePackage,
            boolean allowFallback,
            int status) {

        this.mode = 1;

        this.engines = created;

        this.engine = engine;

        this.text = enginePackage;

        this.queueMode = status;

        this.interrupt = allowFallback;
    }

    /**
     * Mode 0 passes its boolean and int through the interrupt and queueMode fields, unchanged, to
     * the ApiResult the callback receives.
     */
    public SpeechTask(
            Function1 callback,
            boolean ok,
            int code,
            JSONObject parsed, String errorMessage) {

        this.mode = 0;

        this.engines = callback;

        this.interrupt = ok;

        this.queueMode = code;

        this.engine = parsed;

        this.text = errorMessage;
    }

    @Override
    public void run() {

        // The argument order differs by mode: mode 0 sends interrupt and queueMode before engine
        // and text, while mode 1 sends text first.
        switch (mode) {

            case 0 -> ((Function1<ApiClient.ApiResult, ?>) engines).invoke(new ApiClient.ApiResult(
                    interrupt,
                    queueMode,
                    (JSONObject) engine,
                    text));
            default -> ((NativeSoundEngine) engine).runTtsInitCallback(
                    (TextToSpeech[]) engines,
                    text,
                    interrupt,
                    queueMode
            );
        }
    }
}
