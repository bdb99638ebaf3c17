/*
 * Keeps one lazily created instance, built on the first getInstance call, and shuts down the held
 * text-to-speech engine only when one is set.
 */
package com.altetor.onetouchlocation;

import android.speech.tts.TextToSpeech;

public class TextToSpeechManager {

    private TextToSpeech tts;
    private static TextToSpeechManager instance;

    private TextToSpeechManager() {
    }

    public static TextToSpeechManager getInstance() {
        if (instance == null) {
            instance = new TextToSpeechManager();
        }
        return instance;
    }

    public void shutdown() {
        if (tts != null) tts.shutdown();
    }

}
