/*
 * Reacts to audio focus changes for an intercom engine, posting a user message when focus is lost
 * while playback is running.
 */
package app.intercom;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final IntercomAudioEngine engine;

    public AudioFocusListener(IntercomAudioEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        IntercomAudioEngine intercomAudioEngine = engine;
        // Any value other than AUDIOFOCUS_GAIN (1), such as a permanent or transient loss, counts
        // as losing focus.
        if (focusChange != 1) {
            if (intercomAudioEngine.playing) {
                intercomAudioEngine.postMessage("音频被其他应用占用，对讲已停止");
            }
        } else {
            intercomAudioEngine.getClass();
        }
    }
}
