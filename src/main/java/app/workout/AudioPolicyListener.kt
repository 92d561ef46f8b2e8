package app.workout

/** Told whenever other audio starts or stops, so cues can step aside. */
fun interface AudioPolicyListener {
    fun onAudioActiveChanged(audioActive: Boolean)
}
