/*
 * Plays short audio cues for the run screen: a recorded clip from a SoundPool when the locale tag
 * is zh-CN and that clip has loaded, otherwise a ToneGenerator beep. The constructor builds the
 * pool, starts loading the four clip resources and registers a listener with AudioStateRegistry.
 * playCue is gated by the released flag and by isAudible, and the registry listener calls
 * stopPlayback whenever other audio becomes active. release unregisters the listener and frees the
 * pool and tone generator; after it, playCue and stopPlayback return at once.
 */
package app.workout

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.media.ToneGenerator
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.speech.tts.TextToSpeech
import app.achievements.AppSupport
import app.i18n.LanguageText
import app.intercom.AudioStateRegistry
import app.session.SessionManager
import com.example.relay_apk.R
import com.example.relay_apk.ui.RunActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class CueAudioPlayer(activity: RunActivity) {
  @JvmField val context: Context = activity.applicationContext
  /**
   * Read once at construction; playCue branches on this value, so a later change of device locale
   * does not switch this instance between clips and tones.
   */
  private var language: String = LanguageText.getLocaleTag(context)
  @JvmField var currentLanguage: String = language
  private var soundPool: SoundPool? = null
  /**
   * Sample IDs whose load finished with status 0; a concurrent set because the load-complete
   * callback adds to it while playCue reads it.
   */
  @JvmField val loadedSounds = ConcurrentHashMap.newKeySet<Int>()
  /**
   * Sample IDs by cue index, parallel to soundResIds; 0 marks a clip whose load call threw, and
   * playCue treats such a slot as absent.
   */
  private val soundIds = IntArray(4) { 0 }

  /**
   * Four cue styles, each mapped to six phrases.
   */
  @JvmField val cueSets = mapOf(
    "warm" to listOf(
      "开始今天的训练吧！",
      "准备好了吗？我们开始。",
      "今天也要好好跑一场。",
      "和我一起，跑起来吧。",
      "保持平常心，开始训练。",
      "为今天的自己加油。",
    ),
    "strict" to listOf(
      "记住今天的目标，开始。",
      "认真对待每一次训练。",
      "调整好状态，准备开始。",
      "保持专注，我们开始训练。",
      "目标就在前面，跑起来。",
      "把上次的节奏顶住。",
    ),
    "coach" to listOf(
      "今天重点是控制配速。",
      "前一公里慢一点，稳住节奏。",
      "呼吸跟上脚步，开始训练。",
      "目标心率 Z2，保持匀速。",
      "起步放慢，后程发力。",
      "注意落地缓冲，开始。",
    ),
    "data-driven" to listOf(
      "心率和定位都已就绪。",
      "传感器在线，开始训练。",
      "今天的数据由我来记录。",
      "节奏由我把控，专心跑。",
      "目标配速已设定。",
      "训练负荷监测已开启。",
    ),
  )

  private val audioManager: AudioManager? = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

  @JvmField var tts: TextToSpeech? = null
  @JvmField var ttsActive = false
  @JvmField val generation = AtomicInteger(0)
  @JvmField var workerThread: HandlerThread? = null
  @JvmField var workerHandler: Handler? = null
  /**
   * Stream 3 at volume 55 of 100; if construction throws the field stays null, every use is
   * null-safe, and tones then go silent.
   */
  private var toneGenerator: ToneGenerator? = try {
      ToneGenerator(3, 55)
  } catch (_: RuntimeException) {
      null
  }
  val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Stream ID of the clip last started, 0 when none; playCue stops it before starting another.
   */
  private var streamId = 0
  @JvmField var authority: AuthorityToken? = null

  @Volatile
  @JvmField var released = false

  @Volatile
  var engineReady = false

  /**
   * Any cue in progress is cut off when the registry reports active audio; ignored once released.
   */
  private val audioPolicyListener = AudioPolicyListener { audioActive ->
      if (audioActive && !released) {
          stopPlayback()
      }
  }

  init {
      // A RuntimeException while building leaves soundPool null, and playCue then falls back to
      // tones only.
      soundPool = try {
          val build = AudioAttributes.Builder()
              .setUsage(1)
              .setContentType(1)
              .build()
          // One stream only, so a new clip cannot overlap an older one.
          SoundPool.Builder()
              .setMaxStreams(1)
              .setAudioAttributes(build)
              .build()
      } catch (error: RuntimeException) {
          null
      }

      val pool = soundPool
      pool?.let { p ->
          try {
              // Registered before the load calls so no completion is missed; status 0 means the
              // clip decoded.
              p.setOnLoadCompleteListener { _, id, status ->
                  if (status == 0) {
                      loadedSounds.add(id)
                  }
              }
          } catch (error: RuntimeException) {
          }

          // Index i of soundResIds becomes index i of soundIds, which is the cue index playCue
          // receives.
          for ((i, soundId) in soundResIds.withIndex()) {
              try {
                  // A throwing load leaves slot i at 0.
                  val loaded = p.load(context, soundId, 1)
                  soundIds[i] = loaded
              } catch (error: RuntimeException) {
              }
          }
      }

      AudioStateRegistry.addListener(audioPolicyListener)
  }

  fun stopPlayback() {
      if (released) return
      try {
          if (streamId != 0) soundPool?.stop(streamId)
      } catch (e: RuntimeException) {
      }
      try {
          toneGenerator?.stopTone()
      } catch (e: RuntimeException) {
      }
      generation.incrementAndGet()
      // TTS is stopped on the worker thread, not the caller's; with no workerHandler the stop is
      // never posted.
      workerHandler?.post { tts?.stop() }
      streamId = 0
  }

  /** The run screen is gone: the player leaves the audio registry and frees its sound pool and tone generator. */
  fun release() {
      // Set first so the registry listener, playCue and stopPlayback ignore anything arriving
      // during teardown.
      released = true
      AudioStateRegistry.listeners.remove(audioPolicyListener)
      soundPool?.release()
      soundPool = null
      toneGenerator?.release()
      toneGenerator = null
  }

  /**
   * True only when the namespace matches the current user key, the token equals the session token
   * and the epoch equals the session clientEpoch; a null token or namespace gives false. A new
   * SessionManager is built on every call.
   */
  fun isAuthorized(token: AuthorityToken?): Boolean {
      if (token == null) return false
      val ns = token.namespace ?: return false
      val sessionManager = SessionManager(context)
      return ns == AppSupport.currentUserKey(sessionManager) &&
            token.token == sessionManager.token &&
            token.epoch == sessionManager.clientEpoch
  }

  // Recorded cues exist only for zh-CN; other languages and unloaded sounds fall back to a tone.
  fun playCue(index: Int) {
      if (released) return
      if (!isAudible()) return

      if (language != "zh-CN") {
          playTone(index)
          return
      }

      // index must be 0..3 on this path because soundIds has four slots; playTone has no such
      // limit.
      val soundId = soundIds[index]
      val pool = soundPool
      // A clip plays only if its load call returned an ID and its completion callback reported
      // success.
      if (pool != null && soundId != 0 && soundId in loadedSounds) {
          try {
              // The tone and any earlier stream are stopped first so only one cue sounds at a
              // time.
              toneGenerator?.stopTone()
              if (streamId != 0) {
                  pool.stop(streamId)
              }
              streamId = pool.play(soundId, 1.0F, 1.0F, 1, 0, 1.0F)
              // play returns 0 when the stream cannot start, so a tone is used instead.
              if (streamId == 0) {
                  playTone(index)
              }
          } catch (e: RuntimeException) {
              playTone(index)
          }
          return
      }

      playTone(index)
  }

  /**
   * Index 3 gets tone 25 for 250 ms, every other index tone 24 for 140 ms; e.g. playTone(0) beeps
   * for 140 ms. After release toneGenerator is null and this does nothing.
   */
  fun playTone(index: Int) {
      try {
          toneGenerator?.stopTone()
          toneGenerator?.startTone(
              if (index == 3) 25 else 24,
              if (index == 3) 250 else 140,
          )
      } catch (e: RuntimeException) {
      }
  }

  /**
   * False while AudioStateRegistry is active, when the audio service is missing, when the ringer
   * is not mode 2 (normal), or when stream 3 (music) volume is zero; a RuntimeException also
   * counts as not audible.
   */
  fun isAudible(): Boolean {
      if (AudioStateRegistry.isActive()) return false
      return try {
          val manager = audioManager ?: return false
          manager.ringerMode == 2 && manager.getStreamVolume(3) > 0
      } catch (error: RuntimeException) {
          false
      }
  }

  companion object {
    private val soundResIds = intArrayOf(
      R.raw.cue_back,
      R.raw.cue_proceed,
      R.raw.cue_saved,
      R.raw.cue_pbwin,
    )
  }
}
