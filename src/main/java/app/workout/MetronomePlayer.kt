/*
 * Plays a click sample through a SoundPool at the bpm field's rate on a dedicated HandlerThread.
 * start builds the pool if needed, loads the voice chosen by setSoundKey and posts the first tick.
 * Each tick plays the sample once it is loaded and posts the next tick. stop removes pending
 * ticks, quits the thread and releases the pool, so the next start rebuilds everything.
 */
package app.workout

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

class MetronomePlayer(private val context: Context) {

    // ── SoundPool 相关 ──
    private var pool: SoundPool? = null
    @Volatile @JvmField var streamId = 0
    @Volatile @JvmField var loaded = false

    // ── 音色 ──
    @Volatile private var soundKey = VoiceCatalog.DEFAULT_ID

    fun setSoundKey(key: String) {
        // With the same key and a sample already loaded, nothing happens; without a pool, the key
        // is only kept for the next start.
        if (key == soundKey && streamId != 0) return
        soundKey = key
        if (pool != null) loadSound()
    }

    // ── Handler 播放线程 ──
    @Volatile private var running = false
    @Volatile var bpm = 180
    @Volatile private var nextTickMs = 0L
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    private fun loadSound() {
        val sp = pool ?: return
        if (streamId != 0) { try { sp.unload(streamId) } catch (_: Exception) {} }
        loaded = false
        val spec = VoiceCatalog.findVoice(soundKey)
        val resId = context.resources.getIdentifier(spec.resName, "raw", context.packageName)
        // If no raw resource has the voice's resName, no new sample is loaded, loaded stays false
        // and ticks stay silent.
        if (resId == 0) return
        streamId = sp.load(context, resId, 1)
    }

    fun start() {
        if (running) return
        running = true
        nextTickMs = 0L

        if (pool == null) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            pool = SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs).build()
            pool!!.setOnLoadCompleteListener { _, _, _ ->
                loaded = true
            }
        }
        loadSound()

        // 播放线程：不在主线程写音频
        thread = HandlerThread("metronome").also { it.start() }
        val tickHandler = Handler(thread!!.looper)
        handler = tickHandler
        tickHandler.postDelayed({ tick() }, 0L)
    }

    fun stop() {
        if (!running) return
        running = false
        handler?.removeCallbacksAndMessages(null)
        handler = null
        try { thread?.quitSafely() } catch (_: Exception) {}
        thread = null
        try { pool?.release() } catch (_: Exception) {}
        pool = null
        loaded = false
        streamId = 0
    }

    private fun tick() {
        if (!running) return
        try {
            if (loaded && streamId != 0) pool?.play(streamId, 1f, 1f, 0, 0, 1f)
        } catch (_: Exception) {}
        val now = SystemClock.elapsedRealtime()
        if (nextTickMs == 0L) nextTickMs = now
        // Ticks follow a fixed schedule instead of now plus interval, so handler latency does not
        // add up. At 180 bpm the step is 333 ms; a late tick waits less, or 1 ms if it is already
        // behind.
        val interval = 60_000L / bpm
        nextTickMs += interval
        val delay = nextTickMs - now
        handler?.postDelayed({ tick() }, if (delay > 0) delay else 1L)
    }
}
