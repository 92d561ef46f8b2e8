/*
 * A Runnable whose work is chosen by invokeType, which each constructor fixes: the
 * health-aggregate constructor sets 2, the voice-setup constructor sets 3, and the general
 * constructor takes the type from its caller. run casts the untyped owner, target and arg fields
 * back to the types its branch expects, so a type that doesn't match the constructor arguments
 * fails with a ClassCastException when the task runs, not when it is built.
 */
package app.dispatch

import android.media.AudioAttributes
import android.net.ConnectivityManager
import app.coach.TransportContext
import com.example.relay_apk.ui.RunActivity
import com.example.relay_apk.ui.UiUpdateTask
import com.huawei.hihealth.HiHealthAggregateQuery
import com.huawei.hihealth.HiHealthKitExtendApi
import com.huawei.hihealth.listener.ResultCallback
import app.jaldaren.session.JaldaRenManager
import guard.CriticalSectionException
import jobs.GpsCoordinates
import app.workout.WorkoutSession
import app.util.EventStore as LocalRoute
import task.CharacteristicReadTask
import app.workout.AuthorityToken
import app.workout.CoachHelpers
import app.workout.CueAudioPlayer

/**
 * A [Runnable] that carries several small deferred tasks; [invokeType] selects
 * which one [run] performs on the stored [owner], [target], [arg] and [value].
 */
class RelayTask : Runnable {
    /**
     * Branches 0 to 3 are handled explicitly, and every other value falls through to the
     * characteristic-read check at the end of run.
     */
    val invokeType: Int
    val owner: Any?
    val target: Any?
    val arg: Any?
    val value: Int

    constructor(owner: HiHealthKitExtendApi?, target: ResultCallback?, arg: HiHealthAggregateQuery?, value: Int) {
        this.invokeType = 2
        this.owner = owner
        this.target = target
        this.arg = arg
        this.value = value
    }

    /**
     * The roles of owner and target depend on the invokeType passed: a RelayTaskRunner and a
     * TransportContext for 0, a RunActivity and a JaldaRenManager for 1, a CharacteristicReadTask
     * and a WorkoutSession otherwise.
     */
    constructor(owner: Any?, target: Any?, value: Int, arg: Runnable?, invokeType: Int) {
        this.invokeType = invokeType
        this.owner = owner
        this.target = target
        this.value = value
        this.arg = arg
    }

    constructor(owner: CueAudioPlayer?, value: Int, target: AuthorityToken?, arg: String?) {
        this.invokeType = 3
        this.owner = owner
        this.value = value
        this.target = target
        this.arg = arg
    }

    override fun run() {
        var languageReady = false
        when (invokeType) {
            // The cleanup job is submitted before the connectivity check, so it is queued whether
            // or not the network is up.
            0 -> {
                val ctx = target as TransportContext
                val attempt = value
                val done = arg as Runnable
                val worker = owner as RelayTaskRunner
                val guard = worker.prefs
                try {
                    val repository = worker.memoryRepository
                    val cleanup = GpsCoordinates(2, repository)
                    (guard as LocalRoute).submit(cleanup)
                    val info = (worker.context.getSystemService("connectivity") as ConnectivityManager)
                        .activeNetworkInfo
                    // activeNetworkInfo is null when there is no default network, and that case
                    // takes the offline path.
                    if (info != null && info.isConnected) {
                        worker.dispatch(ctx, attempt)
                        return
                    }
                    // No connection: hand the attempt to the guard instead of sending now
                    val offline = DialogHelper(worker, ctx, attempt)
                    (guard as LocalRoute).submit(offline)
                } catch (e: CriticalSectionException) {
                    // Only a CriticalSectionException from the guard lands here, and the failure
                    // is reported with the attempt count already advanced, so attempt 2 is
                    // reported as 3.
                    worker.retryHandler.onFailure(ctx, attempt + 1, false)
                } finally {
                    // Because this is in finally, done runs after an immediate dispatch, an
                    // offline handoff or a reported failure, including the early return above.
                    done.run()
                }
                return
            }
            // Branch 1 retries the send with the next attempt number, so value 0 retries as
            // attempt 1.
            1 -> {
                val authPromptShown = RunActivity.authPromptShown
                val next = value + 1
                val caller = arg as UiUpdateTask
                (owner as RunActivity).sendWithRetry(target as JaldaRenManager, next, caller)
                return
            }
            2 -> {
                HiHealthKitExtendApi.h(owner as HiHealthKitExtendApi, target as ResultCallback, arg as HiHealthAggregateQuery,
                    value)
                return
            }
            3 -> {
                val ttsPlayer = owner as CueAudioPlayer
                val playbackId = value
                val authority = target as AuthorityToken
                val lang = arg as String
                // Voice setup only happens while the player is not released, the playback id is 0
                // and the authority is still accepted; otherwise the task does nothing.
                if (!ttsPlayer.released && playbackId == 0 && ttsPlayer.isAuthorized(authority)) {
                    val tts = ttsPlayer.tts
                    if (tts != null) {
                        try {
                            // For zh-CN the voice is chosen by hand and only accepted if setVoice
                            // returns 0 and the engine then reports a voice with the same
                            // language, name and locale; other languages go to applyTtsVoice.
                            if (lang == "zh-CN") {
                                // A null voice set becomes empty, so no voice is found and
                                // languageReady stays false.
                                val voices = tts.voices ?: emptySet()
                                val matching = voices.filter { CoachHelpers.voiceMatchesLanguage(it, lang) }
                                val voice = CoachHelpers.selectPreferredVoice(matching.toSet())
                                if (voice != null && tts.setVoice(voice) == 0 && CoachHelpers.voiceMatchesLanguage(tts.voice, lang)) {
                                    val name = tts.voice?.name
                                    if (name == voice.name) {
                                        val locale = tts.voice?.locale
                                        if (locale == voice.locale) {
                                            languageReady = true
                                        }
                                    }
                                }
                            } else {
                                languageReady = CoachHelpers.applyTtsVoice(tts, lang)
                            }
                            // engineReady is set last, so it only becomes true after the voice and
                            // every audio setting are applied without a RuntimeException.
                            if (languageReady) {
                                tts.setAudioAttributes(AudioAttributes.Builder().setUsage(1).setContentType(1)
                                    .build())
                                tts.setSpeechRate(1.08f)
                                tts.setPitch(0.78f)
                                ttsPlayer.engineReady = true
                            }
                        } catch (ignored: RuntimeException) {
                            // TTS engine errors are ignored
                        }
                    }
                }
                return
            }
            else -> {
                // Runs arg only if target is the same session instance (identity, not equality),
                // the epoch still equals value and the task is ready, so work queued for an
                // earlier session or epoch is dropped.
                val task = owner as CharacteristicReadTask
                val session = task.session
                if ((target as WorkoutSession?) === session && task.epoch == value && task.isReady()) {
                    (arg as Runnable).run()
                }
                return
            }
        }
    }
}
