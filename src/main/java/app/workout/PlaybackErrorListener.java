/*
 * On a MediaPlayer error, releases the session's player if it is still the current one, then
 * passes the bound request to the session's playback-error handling.
 */
package app.workout;

public final class PlaybackErrorListener implements android.media.MediaPlayer.OnErrorListener {
  public final VoiceCoachSession owner;
  public final SpeechRequest item;
  public PlaybackErrorListener(VoiceCoachSession o, SpeechRequest i) { owner = o; item = i; }

  public final boolean onError(
      android.media.MediaPlayer player, int what, int extra) {
    VoiceCoachSession o = owner;
    if (o.mediaPlayer == player) o.releasePlayer();
    o.handlePlaybackError(item);
    // Returning true marks the error as handled, so MediaPlayer does not go on to call its
    // completion listener.
    return true;
  }
}
