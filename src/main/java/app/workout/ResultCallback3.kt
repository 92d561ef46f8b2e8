/*
 * Handles an audio result and routes it by kind to a VoiceCoach (0), a CueAudioPlayer (1) or a
 * VoiceCoachSession (other), so target must be of that type or the cast throws. A false result
 * does nothing. A true one cancels or disposes the current audio, on the main thread.
 */
package app.workout

import android.os.Looper
import app.intercom.AudioListener

class ResultCallback3(
    val kind: Int,
    val target: Any,
) : AudioListener {
    override fun onResult(ok: Boolean) {
        when (kind) {
            0 -> {
                val coach = target as VoiceCoach
                if (ok) {
                    coach.pendingMessage = null
                    coach.pendingLabel = null
                    // Bumping cancelGeneration, and reading speechCount under the coach's lock,
                    // lets StopSpeechTask tell whether speech started since then.
                    coach.cancelGeneration.incrementAndGet()
                    val token = coach.generation
                    val tts = coach.tts
                    val sequence = synchronized(coach) { coach.speechCount }
                    coach.mainHandler.post(StopSpeechTask(coach, token, tts, sequence, 1))
                }
            }
            1 -> {
                if (ok) {
                    val player = target as CueAudioPlayer
                    player.generation.incrementAndGet()
                    // It stops directly when already on the main looper and otherwise posts the
                    // stop to the main handler.
                    if (Looper.myLooper() == Looper.getMainLooper())
                        player.stopPlayback()
                    else
                        player.mainHandler.post(SpeechStopTask(player, 1))
                }
            }
            else -> {
                val session = target as VoiceCoachSession
                if (ok) {
                    session.sessionStore.reset()
                    if (Looper.myLooper() == Looper.getMainLooper())
                        session.disposeSession()
                    else
                        session.mainHandler.post(SwitchRunnable(0, session))
                }
            }
        }
    }
}
