package app.workout

import app.intercom.AudioListener

/** Told whenever other audio starts or stops, so cues can step aside. */
fun interface AudioPolicyListener : AudioListener {
    fun onAudioActiveChanged(audioActive: Boolean)

    override fun onResult(busy: Boolean) = onAudioActiveChanged(busy)
}
