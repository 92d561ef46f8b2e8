package com.example.relay_apk.ui;

import app.intercom.AudioListener;

/** Re-runs the cue controller's update on the main thread whenever the intercom takes or frees the audio. */
public final class RefreshCallback2 implements AudioListener {
    public final AudioCueController audioCueController;

    public RefreshCallback2(AudioCueController audioCueController) {
        this.audioCueController = audioCueController;
    }

    @Override
    public void onBusyChanged(boolean busy) {
        AudioCueController controller = audioCueController;
        controller.handler.post(new UiActionRunnable(6, controller));
    }
}
