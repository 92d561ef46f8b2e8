/*
 * Turns a ResultListener callback into a UI refresh of AudioCueController. The boolean result is
 * ignored: true and false both post UiActionRunnable code 6 to the controller's handler, so the
 * work runs on that handler's thread.
 */
package com.example.relay_apk.ui;

import app.workout.ResultListener;

public final class RefreshCallback implements ResultListener {
    public final AudioCueController audioCueController;

    public RefreshCallback(AudioCueController audioCueController) {
        this.audioCueController = audioCueController;
    }

    @Override
    public void onResult(boolean result) {
        final AudioCueController controller = audioCueController;
        final UiActionRunnable uiRunnable = new UiActionRunnable(6, controller);
        controller.handler.post(uiRunnable);
    }
}
