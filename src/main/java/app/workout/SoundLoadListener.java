/*
 * SoundPool load callback for two player types, chosen by kind: kind 0 treats target as a
 * MetronomePlayer, any other value as a CueAudioPlayer.
 */
package app.workout;

public final class SoundLoadListener
    implements android.media.SoundPool.OnLoadCompleteListener {

  public final void onLoadComplete(
      android.media.SoundPool pool, int soundId, int status) {
    switch (kind) {
      case 0: {
        MetronomePlayer player = (MetronomePlayer) target;
        // Status 0 means the load succeeded; only the sound whose id equals streamId marks the
        // metronome loaded.
        if (status == 0 && soundId == player.streamId) player.loaded = true;
        return;
      }
      default: {
        CueAudioPlayer player = (CueAudioPlayer) target;
        // Sounds that finish loading after the player is released are not recorded.
        if (status == 0 && !player.released) {
          player.loadedSounds.add(soundId);
        }
      }
    }
  }
  public final int kind;
  public final Object target;

  public SoundLoadListener(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
}
