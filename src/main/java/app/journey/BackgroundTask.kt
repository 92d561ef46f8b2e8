/*
 * Packs several deferred jobs into one Runnable. Each constructor stores a kind code, a target,
 * two Long stamps and two payload arguments, and run() casts them back according to kind. Every
 * branch except the kind 0 thumbnail build compares the stamps with the target's live values, so
 * work queued for an older session, load or screen is dropped instead of applied. Thumbnails take
 * two steps: a kind 0 task decodes the image off the main thread, then posts a kind 1 task with
 * the bitmap to the activity's main handler.
 */
package app.journey

import app.session.BindingRecord
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.widget.ImageView
import app.coach.MediaExporter
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.intercom.AudioStateRegistry
import app.plan.DispatchingCallback
import app.session.Account
import app.workout.VoiceCoach
import aiui.util.BindingSupport
import com.example.relay_apk.run.RunRecordingService
import com.example.relay_apk.ui.AiuiBindingActivity
import com.example.relay_apk.ui.AiuiBindingCallback2
import com.example.relay_apk.ui.GrowthActivity
import com.example.relay_apk.ui.GrowthState
import com.example.relay_apk.journey.JourneyActivity
import java.io.File
import java.util.Collections

class BackgroundTask : Runnable {
    /**
     * Selects the branch in run(): 0 and 1 are the thumbnail steps, 2 the binding result, 3 the
     * growth result, 4 speech, and any other value the recording-stats broadcast. Most
     * constructors set it themselves; the JourneyActivity constructor takes it from the caller.
     */
    private val kind: Int
    /**
     * The concrete type depends on kind and is cast back unchecked in run(), so a kind paired with
     * the wrong target throws ClassCastException.
     */
    private val target: Any?
    private val id: Long
    /**
     * Second stamp, compared with a live value that depends on kind: refreshGeneration, the load
     * token, the view-model stateCounter, the audio counter, or startTime.
     */
    private val token: Long
    private val firstArg: Any?
    private val secondArg: Any?

    constructor(
        id: Long,
        token: Long,
        target: RunRecordingService,
        firstArg: String,
        secondArg: String
    ) {
        kind = 5
        this.target = target
        this.firstArg = firstArg
        this.secondArg = secondArg
        this.id = id
        this.token = token
    }

    constructor(
        id: Long,
        target: VoiceCoach,
        token: Long,
        phase: String?,
        type: String,
        text: String
    ) {
        kind = 4
        this.id = id
        this.target = target
        this.token = token
        this.firstArg = type
        this.secondArg = text
    }

    constructor(
        target: DispatchingCallback,
        id: Long,
        firstArg: Account,
        generation: Long,
        secondArg: GrowthState
    ) {
        kind = 3
        this.target = target
        this.id = id
        this.firstArg = firstArg
        this.token = generation
        this.secondArg = secondArg
    }

    /**
     * Serves both thumbnail steps: kind 0 passes a JourneyMediaItem as firstArg, and kind 1 passes
     * a Bitmap that may be null.
     */
    constructor(
        activity: JourneyActivity,
        firstArg: Any?,
        id: Long,
        token: Long,
        secondArg: ImageView,
        kind: Int
    ) {
        this.kind = kind
        this.target = activity
        this.firstArg = firstArg
        this.id = id
        this.token = token
        this.secondArg = secondArg
    }

    constructor(
        target: AiuiBindingCallback2,
        id: Long,
        token: Long,
        firstArg: String,
        secondArg: List<*>
    ) {
        kind = 2
        this.target = target
        this.id = id
        this.token = token
        this.firstArg = firstArg
        this.secondArg = secondArg
    }

    override fun run() {
        when (kind) {
            // Builds a thumbnail off the main thread and posts it back
            0 -> {
                val item: JourneyMediaItem = firstArg as JourneyMediaItem
                val activity: JourneyActivity = target as JourneyActivity
                var thumb: Bitmap? = null
                var tmpFile: File? = null
                try {
                    val exporter = MediaExporter(activity, 4)
                    if (item.isVideo()) {
                        val sessionId = activity.sessionId
                        // The session is checked before export. The throw lands in the catch
                        // below, so the job ends with a null thumb, and kind 1 discards it.
                        if (!activity.isSessionValid) throw java.io.IOException("session_changed")
                        // The retriever reads the exported file by path. The outer finally deletes
                        // the file whether or not frame extraction succeeds.
                        tmpFile = exporter.exportToFile(
                            sessionId,
                            item
                        )
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(tmpFile!!.absolutePath)
                            // Takes the sync frame nearest time 0, scaled to fit within 480 by
                            // 270.
                            thumb = retriever.getScaledFrameAtTime(
                                0L,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                480, 270
                            )
                        } finally {
                            // Release sits in finally so the retriever is freed even when
                            // setDataSource or frame extraction throws.
                            retriever.release()
                        }
                    } else {
                        val bytes = exporter.exportBytes(
                            activity.sessionId,
                            item
                        )
                        val opts =
                            BitmapFactory.Options()
                        // Decodes at half width and half height, a quarter of the pixels: a
                        // 4000x3000 image becomes 2000x1500.
                        opts.inSampleSize = 2
                        thumb = BitmapFactory.decodeByteArray(
                            bytes, 0, bytes.size,
                            opts
                        )
                    }
                } catch (ignored: Exception) {
                    // best effort
                } finally {
                    if (tmpFile != null) {
                        activity.deleteOwnedFile(tmpFile)
                    }
                }
                // Posted even when thumb is null, in which case kind 1 returns without touching
                // the view. The same id and token go along so the main-thread step can detect a
                // newer load.
                activity.mainHandler.post(BackgroundTask(activity, thumb, id, token, secondArg as ImageView, 1))
                return
            }

            1 -> {
                val activity: JourneyActivity = target as JourneyActivity
                val bitmap = firstArg as Bitmap?
                val view = secondArg as ImageView
                if (bitmap == null) {
                    return
                }
                // Applies the bitmap only if the activity is still active and interactive, both
                // stamps match, and the view is still attached. For example, a refresh that
                // changed refreshGeneration after this job started sends the bitmap to recycle().
                if (activity.active && activity.interactive && activity.generation == id
                    && activity.refreshGeneration == token && view.parent != null
                ) {
                    activity.thumbnails.add(bitmap)
                    view.setImageBitmap(bitmap)
                } else {
                    // No one will display this bitmap, so recycle() frees its pixel memory now.
                    bitmap.recycle()
                }
                return
            }

            2 -> {
                val binding: AiuiBindingCallback2 = target as AiuiBindingCallback2
                val applyGeneration: Long = id
                val applyLoadToken: Long = token
                val requestError: String = firstArg as String
                val currentList: List<*> = secondArg as List<*>
                // Drops a result that belongs to an older generation or load token.
                if (!AiuiBindingActivity.isSessionValid(
                        binding.activity,
                        applyGeneration,
                        applyLoadToken
                    )
                ) {
                    return
                }
                // An unauthorized error switches to the unbound state and skips the list refresh.
                if (BindingSupport.isUnauthorizedError(requestError)) {
                    binding.activity.showUnboundState(BindingSupport.toUserErrorMessage(requestError))
                    return
                }
                // Renders the current list with an empty second list and false. If
                // refreshBindingUi returns null, the status falls back to the localized message
                // below.
                val statusMessage =
                    AiuiBindingActivity.refreshBindingUi(binding.activity,
                        @Suppress("UNCHECKED_CAST") (currentList as List<BindingRecord>),
                        applyLoadToken,
                        Collections.emptyList(),
                        false
                    )
                binding.activity.statusText.setText(
                    statusMessage ?: LanguageStrings.localize(
                        LanguageText.app,
                        "\u5df2\u8bfb\u53d6\u7ed1\u5b9a\uff0c\u4f46\u89e3\u7ed1\u7533\u8bf7\u72b6\u6001\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u5237\u65b0"
                    )
                )
                return
            }

            3 -> {
                val dispatchingCallback: DispatchingCallback = target as DispatchingCallback
                val growth = dispatchingCallback.context as GrowthActivity
                val account = firstArg as Account
                // Continues only when the result is not handled as stale for this id and account
                // and still matches the current growth request.
                if (!growth.handleStaleGrowth(id, account) && growth.isCurrentGrowth(id, account)) {
                    // If the view-model state changed while this request was in flight, reload instead
                    // of rendering outdated state.
                    if (token != growth.viewModel.stateCounter) {
                        growth.refreshGrowth()
                    } else {
                        val state = secondArg as GrowthState
                        growth.growthState = state
                        growth.bindGrowth(state, null)
                    }
                }
                return
            }

            4 -> {
                val coach: VoiceCoach = target as VoiceCoach
                val text: String = firstArg as String
                val stateToken: String = secondArg as String
                // Speaks only if the coach generation, the session and the global audio counter
                // are all unchanged since queueing. Any mismatch drops the text silently.
                if (id == coach.generation && coach.isSessionActive(coach.sessionHandle) && token == AudioStateRegistry.getCounter()) {
                    // The state token names the language of the text (null: the app language).
                    coach.speakText(text, stateToken.ifEmpty { LanguageText.getLocaleTag(coach.context) })
                }
                return
            }

            else -> {
                val service: RunRecordingService = target as RunRecordingService
                val recordHandle: String = firstArg as String
                val activityArg: String = secondArg as String
                val recordId: Long = id
                val elapsedMs: Long = token
                // True only while this service is still the singleton instance and not stopped,
                // and its run id, activity key, elapsedMs and startTime all equal the captured
                // values. A restarted or different run fails the check.
                val isCurrentRecord: Boolean =
                    RunRecordingService.instance === service && service.runState != "stopped" && service.runId == recordHandle && service.activityKey() == activityArg && service.elapsedMs == recordId && service.startTime == elapsedMs
                if (isCurrentRecord) {
                    try {
                        // An Exception from the broadcast is swallowed, so it does not escape
                        // run().
                        service.broadcastStats()
                    } catch (e: Exception) {
                    }
                }
                return
            }
        }
    }
}
