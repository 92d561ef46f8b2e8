/*
 * Decides what happens once a MediaPlayer has prepared, for two owners chosen by kind. Kind 0
 * starts a JourneyActivity's VideoView only while the activity is active, resumed and has a valid
 * session, and stops it otherwise. Any other kind serves a VoiceCoachSession. It starts the player
 * only if that player is still the session's player and the request is still current. Otherwise it
 * releases the player if the session still holds it and ends the request.
 */
package app.journey;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.example.relay_apk.journey.JourneyActivity;

import app.workout.SpeechRequest;
import app.workout.VoiceCoachSession;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    // Selects which player this instance handles.
    public final int kind;

    public final Object host;

    public final Object view;

    public PreparedListener(Object host, int kind, Object view) {
        this.kind = kind;
        this.host = host;
        this.view = view;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        switch (kind) {
            case 0:
                JourneyActivity activity = (JourneyActivity) host;
                VideoView videoView = (VideoView) view;
                // Preparation finishes later than the call that began it, so the screen may have
                // paused or lost its session by now. Starting then would play while the screen is
                // not in front.
                if (activity.active && activity.resumed && activity.isSessionValid()) {
                    videoView.start();
                } else {
                    videoView.stopPlayback();
                }
                break;
            default:
                VoiceCoachSession session = (VoiceCoachSession) host;
                SpeechRequest request = (SpeechRequest) view;
                // Both checks reject a late callback from a player that has been replaced or a
                // request that is no longer current.
                if (session.mediaPlayer == player && session.isSessionCurrent(request)) {
                    try {
                        player.start();
                    } catch (RuntimeException e) {
                        session.releasePlayer();
                        session.handlePlaybackError(request);
                    }
                } else {
                    // The player is released only when the session still holds it, so a newer
                    // player assigned since then is not released here.
                    if (session.mediaPlayer == player) {
                        session.releasePlayer();
                    }
                    session.endSession(request);
                }
                break;
        }
    }
}
