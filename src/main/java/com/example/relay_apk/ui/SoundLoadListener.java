/*
 * Adds a sample id to the player's loaded set only when the player is not closed, the callback
 * comes from its current SoundPool, and status is 0, meaning success.
 */
package com.example.relay_apk.ui;

import android.media.SoundPool;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final AudioCueController player;

    public SoundLoadListener(AudioCueController player) {
        this.player = player;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // The identity check drops loads from a pool that is no longer the player's soundPool.
        if (!this.player.closed && this.player.soundPool == soundPool && status == 0) {
            this.player.loadedSoundIds.add(sampleId);
        }
    }
}
