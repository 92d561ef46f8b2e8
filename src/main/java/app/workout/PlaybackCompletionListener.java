/*
 * When a MediaPlayer finishes, releases the session's player only if it is still the current one,
 * then ends the session for the bound request.
 */
package app.workout;

public final class PlaybackCompletionListener
    implements android.media.MediaPlayer.OnCompletionListener {
  public final VoiceCoachSession owner;
  public final SpeechRequest item;
  public PlaybackCompletionListener(VoiceCoachSession o, SpeechRequest i) { owner = o; item = i; }

  public final void onCompletion(android.media.MediaPlayer player) {
    VoiceCoachSession o = owner;
    if (o.mediaPlayer == player) o.releasePlayer();
    o.endSession(item);
  }
}
