/*
 * Receives the TextToSpeech initialisation status and posts it to IndoorExhibitionActivity's main
 * handler as an IndoorExhibitionRunnable, together with the message id given at construction.
 */
package com.example.relay_apk.ui;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {

    public final IndoorExhibitionActivity activity;
    public final int messageId;

    public TtsInitListener(IndoorExhibitionActivity activity, int messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    public final void onInit(int status) {

        IndoorExhibitionActivity target = this.activity;

        // TTS may initialise off the main thread, so hand the result to the UI handler
        target.mainHandler.post(
                new IndoorExhibitionRunnable(
                        target,
                        this.messageId,
                        status,
                        0
                )
        );
    }
}
