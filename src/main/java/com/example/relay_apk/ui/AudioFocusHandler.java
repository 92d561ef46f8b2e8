/*
 * Mirrors audio focus changes for one focus request onto the shared AudioCueController state and
 * then asks the controller to update.
 */
package com.example.relay_apk.ui;

import android.media.AudioManager;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    public final int generation;
    public final AudioCueController controller;

    public AudioFocusHandler(AudioCueController controller, int generation) {
        this.controller = controller;
        this.generation = generation;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        AudioCueController controller = this.controller;
        // Ignore callbacks from an older focus request or after focus was lost for good.
        if (controller.closed || !controller.focusHeld || controller.focusGeneration != this.generation || controller.focusFailed) {
            return;
        }
        // Only AUDIOFOCUS_GAIN (1) counts as granted. A permanent loss (-1) also sets focusFailed,
        // which silences every later callback.
        controller.focusGranted = focusChange == 1;
        if (focusChange == -1) {
            controller.focusFailed = true;
        }
        controller.update();
    }
}
