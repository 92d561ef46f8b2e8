/*
 * Starts a prepared MediaPlayer only if, at the moment preparation finishes, the controller still
 * owns that exact player and every playback condition still holds; otherwise the player is
 * dropped. The generation captured at construction lets a callback from an older player setup be
 * recognised and ignored.
 */
package com.example.relay_apk.ui;

import android.media.MediaPlayer;
import android.os.SystemClock;

import app.intercom.AudioStateRegistry;
import app.workout.SessionRegistry;

public final class ConnectionTimer implements MediaPlayer.OnPreparedListener {
    public final AudioCueController controller;
    public final int generation;
    public ConnectionTimer(AudioCueController controller, int generation) { this.controller = controller; this.generation = generation; }

    @Override
    public final void onPrepared(MediaPlayer player) {
        // The start window is the first 1000 ms after the sample's atElapsedMs. Example: atElapsedMs 5000 plays at
        // 5999 and is released at 6000 or before 5000.
        if (this.controller.closed || !this.controller.isConfigCurrent() || this.controller.mediaPlayer != player || this.generation != this.controller.playerGeneration || !this.controller.focusGranted || this.controller.pendingSample == null || !this.controller.pendingSample.active || !this.controller.pendingSample.running || !this.controller.indoorMusic || SystemClock.elapsedRealtime() < this.controller.pendingSample.atElapsedMs || SystemClock.elapsedRealtime() - this.controller.pendingSample.atElapsedMs >= 1000 || SessionRegistry.hasActiveSessions() || AudioStateRegistry.isActive()) {
            // Only releases when the controller still points at this player, so a stale callback
            // never tears down a newer one.
            if (this.controller.mediaPlayer == player) this.controller.releasePlayer();
            return;
        }
        try {
            player.setVolume(this.controller.volume, this.controller.volume);
            player.start();
        } catch (RuntimeException ignored) {
            // If setVolume or start throws, the player is released instead of being left in the
            // controller half-started.
            this.controller.releasePlayer();
        }
    }
}
