/*
 * Runs a single deferred action. run() switches on kind, casts target and payload to the types
 * that branch expects, and does that branch's work, so each instance is bound to one branch and a
 * mismatched pair fails with a ClassCastException. The branches cover work-future completion and
 * cancellation, constraint listeners, executor hand-offs, a Bluetooth GATT connection, intercom
 * audio playback, and UI updates for the journey, consent, bike and coach-plan screens. The two
 * longest branches are split out into writeAudioQueue and applyAnalyticsConsent. No state is kept
 * between runs: all shared state belongs to the target objects, and several branches guard it with
 * the target's own lock.
 */
package app.task

import android.app.job.JobParameters
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.media.AudioTrack
import android.net.Uri
import android.os.StrictMode
import android.widget.Toast
import androidx.appcompat.app.i
import androidx.appcompat.app.l_2
import androidx.appcompat.app.u_2
import app.components.DeferredProvider
import app.components.LazyCollection
import app.concurrent.ListenableResult
import app.constraints.ConstraintListener
import app.devices.ConnectionTimeout
import app.ble2.TrainerGattClient as DeviceConnectionManager
import app.ble2.GattCallback
import app.executors.PriorityThreadFactory
import app.executors.TaskFuture
import app.font.FontLoadCallback
import app.future.CancelledState
import app.future.SettableResult
import app.futures.ResolvableFutureBase
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.inject.ValueProvider
import app.journey.JourneyCallback
import app.journey.ErrorToastTask as JourneyErrorTask
import app.journey.JourneyMediaItem as JourneyMedia
import app.journey.JourneyRunnable
import app.journey.JourneyRecord
import app.limits.WorkTimeLimiter
import app.coach.MediaExporter as MediaRepository
import app.navigation.BackHandler
import app.navigation.BackHandlerRegistration
import app.plan.TrainingPlanUtils as TrainingDraftParser
import app.support.CallbackHolder
import app.tracking.ConstraintStateTracker
import app.intercom.IntercomAudioEngine as IntercomAudio
import app.session.GlassesData
import app.workkey.WorkKey
import app.workutils.ForegroundInfoTask
import app.workutils.SequentialExecutor
import com.example.relay_apk.R
import com.example.relay_apk.analytics.Analytics as AnalyticsConsent
import app.compat.ContentInfoCompat as ConsentCallback
import app.session.SessionManager as AppIdentity
import com.example.relay_apk.journey.JourneyActivity
import com.example.relay_apk.journey.JourneyFilmActivity
import com.example.relay_apk.ui.AiSharingSettingsActivity
import com.example.relay_apk.ui.AnalyticsPrivacyActivity
import com.example.relay_apk.ui.BikesActivity
import com.example.relay_apk.ui.CoachPlanBuilderActivity
import com.example.relay_apk.ui.CoachPlanCallback
import com.example.relay_apk.ui.RideProgressRenderer
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * Runs one of several deferred tasks, chosen by [kind], on [target] with [payload].
 */
class BackgroundTask(
    val target: Any?,
    val kind: Int,
    val payload: Any?,
) : Runnable {

    /** Feeds queued audio chunks to the track for as long as it stays the active one. */
    private fun writeAudioQueue() {
        val audio = target as IntercomAudio
        val track = payload as AudioTrack
        try {
            // The loop ends as soon as playback stops or another track replaces this one, so a
            // superseded writer leaves the new track alone.
            while (audio.playing && audio.track === track) {
                // Polling with a 200 ms timeout instead of blocking lets the loop re-check the
                // stop conditions at least that often; a timeout yields null and the loop simply
                // polls again.
                val chunk = audio.frameQueue.poll(200L, TimeUnit.MILLISECONDS) as ByteArray? ?: continue
                var offset = 0
                // One write may take only part of the chunk, so the offset advances by what was
                // written until the chunk is done; for example, a 4096-byte chunk could be written
                // as 3072 and then 1024 bytes.
                while (audio.playing && audio.track === track && offset < chunk.size) {
                    // The write holds trackLock, so it cannot run at the same time as any other
                    // block synchronized on that lock.
                    val written = synchronized(audio.trackLock) {
                        // The final argument 0 is AudioTrack's blocking write mode.
                        track.write(chunk, offset, chunk.size - offset, 0)
                    }
                    // Zero or a negative error code is treated as failure and leaves through the
                    // catch below.
                    if (written <= 0) {
                        throw IllegalStateException("audio playback failed")
                    }
                    offset += written
                }
            }
        } catch (error: Exception) {
            // The message is posted only if this track is still the active one, so a failure
            // caused by stopping or switching tracks stays silent.
            if (audio.playing && audio.track === track) {
                audio.postMessage("\u5bf9\u8bb2\u64ad\u653e\u4e2d\u65ad\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5")
            }
        }
    }

    /**
     * Applies the consent JSON returned for the analytics privacy screen; nothing happens unless
     * the screen reports that it is ready.
     */
    private fun applyAnalyticsConsent() {
        val holder = target as ConsentCallback
        val consent = payload as JSONObject
        val screen = holder.target as AnalyticsPrivacyActivity
        if (screen.isConsentReady()) {
            screen.requestInFlight = false
            screen.consentSet = true
            // A response without an enabled field counts as disabled.
            screen.previewEnabled = consent.optBoolean("enabled", false)
            val config = screen.session
            val enabled = screen.previewEnabled
            synchronized(AnalyticsConsent::class.java) {
                // Disabling is stored whenever the config is valid for this app, but enabling is
                // skipped while the user's own withdrawal is held only on this phone.
                if (config != null && config.isValidFor(AppIdentity(screen)) &&
                    (!enabled || !AnalyticsConsent.isOptedOut(screen, config))
                ) {
                    // Preferences are opened in the config's namespace, so the flag is stored per
                    // namespace.
                    val editor = AnalyticsConsent.preferences(screen, config.namespace).edit()
                        .putBoolean("enabled", enabled)
                    // When disabling, the pending-withdrawal marker and the queue are removed in
                    // the same commit as the flag.
                    if (!enabled) {
                        editor.remove("withdraw_pending")
                    }
                    if (!enabled) {
                        editor.remove("queue")
                    }
                    // commit() writes synchronously, so the change is stored before the event
                    // store is cleared.
                    editor.commit()
                    // The fpsr_events store is wiped whenever the flag is written, whether the
                    // user is enabling or disabling.
                    screen.getSharedPreferences("fpsr_events", 0).edit().clear().commit()
                }
            }
            // The withdrawal check is repeated so the status reflects it even when the preference
            // write above was skipped.
            val status = if (AnalyticsConsent.isOptedOut(screen, screen.session)) {
                screen.getString(R.string.analytics_status_local_only)
            } else {
                screen.getString(
                    if (screen.previewEnabled) R.string.analytics_status_enabled
                    else R.string.analytics_status_disabled
                )
            }
            screen.showStatus(status)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Each branch does its own casts, and any kind outside 0 to 28 falls into the final
        // branch, which expects a coach-plan callback and a JSON response.
        when (kind) {
            // While holding lock, every registered listener is told that work for this key
            // completed, with false as the second argument.
            0 -> (target as ApiClient).run {
                val key = payload as WorkKey
                synchronized(lock) {
                    for (listener in listeners) {
                        listener.onCompleted(key, false)
                    }
                }
            }
            // Propagates cancellation: if the runner's own result is already cancelled, the
            // payload future is cancelled with interruption; otherwise nothing happens.
            1 -> (target as WorkRunner).run {
                val future = payload as SettableResult<*>
                if (resultFuture.value is CancelledState) {
                    future.cancel(true)
                }
            }
            // The launcher is asked to stop the work given by payload, with 3 as the second
            // argument.
            2 -> (target as WorkTimeLimiter).run {
                (launcher as WorkLauncher).stopWork(payload as GlassesData, 3)
            }
            3 -> (target as FontLoadCallback).run {
                onFontLoaded(payload as Typeface)
            }
            // The tracker's current state is read again for each listener, so a change during the
            // loop can give listeners different values.
            4 -> (target as List<*>).run {
                val tracker = payload as ConstraintStateTracker<Any?>
                for (listener in this) {
                    (listener as ConstraintListener<Any?>).onConstraintChanged(tracker.currentState)
                }
            }
            // Passing false tells the job scheduler that the job does not need rescheduling.
            5 -> (target as JobInfoSchedulerService).run {
                jobFinished(payload as JobParameters, false)
            }
            6 -> (target as ForegroundInfoTask).run {
                val future = payload as SettableResult<Any?>
                // The worker's foreground-info future is chained into payload unless the task's
                // result is already cancelled, in which case payload is cancelled instead.
                if (resultFuture.value !is CancelledState) {
                    future.setFuture(worker.getForegroundInfoAsync())
                } else {
                    future.cancel(true)
                }
            }
            7 -> (target as ConstraintTrackingWorker).run {
                val innerFuture = payload as ListenableResult<*>
                // While holding the lock on b, c decides whether d gets a retry result or follows
                // innerFuture.
                synchronized(b) {
                    if (c) {
                        d.set(androidx.work.ListenableWorker.Result.retry())
                    } else {
                        d.setFuture(innerFuture)
                    }
                }
            }
            // Starts a GATT connection to the address in payload. Any scan is stopped and any
            // current link is dropped first, so every attempt begins from the DISCONNECTED state.
            8 -> (target as DeviceConnectionManager).run connect@{
                if (!closed) {
                    stopScan3()
                    disconnect("DISCONNECTED", "")
                    // Without the permission, only the error is set and the adapter is never
                    // touched.
                    if (!hasPermissions(false)) {
                        setError("bluetooth_connect_permission_required")
                    } else {
                        val adapter = getBluetoothAdapter()
                        // A missing or disabled adapter and an address that fails the platform's
                        // format check all fall through to the shared error below.
                        if (adapter != null && adapter.isEnabled) {
                            val address = payload as String
                            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                                deviceAddress = address
                                val device = operationMap[address]
                                // An address missing from operationMap gets a fallback name:
                                // machineKind 2 gives the rower label, and any other value gives
                                // the trainer label.
                                deviceName = if (device == null) {
                                    if (machineKind == 2) "Rower" else "Trainer"
                                } else {
                                    device.name
                                }
                                // operationId is captured once and passed to both the callback and
                                // the timeout, so both are tied to this attempt's id.
                                val connectionId = operationId
                                state = "CONNECTING"
                                publishState()
                                try {
                                    bluetoothGatt = adapter.getRemoteDevice(address)
                                        .connectGatt(context, false, GattCallback(this, connectionId), 2)
                                    // connectGatt may return null, in which case the attempt ends
                                    // in the ERROR state.
                                    if (bluetoothGatt == null) {
                                        disconnect("ERROR", "connect_not_started")
                                        return@connect
                                    }
                                    // The 15000 ms timeout is posted on the main handler only
                                    // after a GATT object exists.
                                    mainHandler.postDelayed(ConnectionTimeout(this, connectionId, 0), 15000L)
                                    return@connect
                                } catch (_: RuntimeException) {
                                    disconnect("ERROR", "connection_unavailable")
                                    return@connect
                                }
                            }
                        }
                        // Reached only when the adapter is unusable or the address is invalid;
                        // every path that tries to connect returns before this line.
                        setError("invalid_device_or_bluetooth_unavailable")
                    }
                }
            }
            9 -> (target as DeferredProvider<Any?>).run {
                val provider = payload as ValueProvider<Any?>
                // A provider can be installed only once, and a second call throws.
                if (delegate !== DeferredProvider.UNSET) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // handler is cleared and delegate is set under the object's lock, so other code
                // synchronized on it sees both changes together.
                synchronized(this) {
                    handler = null
                    delegate = provider
                }
            }
            10 -> (target as LazyCollection<Any?>).run {
                val provider = payload as ValueProvider<Any?>
                // Under the collection's lock, a provider is either queued in pendingProviders
                // until values exists or resolved with get() right away and appended, so each
                // provider ends up in only one of the two lists.
                synchronized(this) {
                    val resolved = values
                    if (resolved == null) {
                        pendingProviders.add(provider)
                    } else {
                        resolved.add(provider.get())
                    }
                }
            }
            // The priority and, if set, the StrictMode thread policy are applied to the current
            // thread before the payload runs, so the task runs with both in effect.
            11 -> (target as PriorityThreadFactory).run {
                android.os.Process.setThreadPriority(priority)
                val policy = threadPolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                (payload as Runnable).run()
            }
            // Runs the callable and completes the completer's future with the result.
            12 -> (target as Callable<*>).run {
                val completer = payload as CallbackHolder
                try {
                    val result = call()
                    val future = completer.target as TaskFuture
                    // A null result is stored as NULL_VALUE, so a completed null stays distinct
                    // from the unset state that the compare-and-set expects.
                    val value = result ?: ResolvableFutureBase.NULL_VALUE
                    // The compare-and-set succeeds only if nothing has completed the future yet,
                    // and complete is called only in that case.
                    if (ResolvableFutureBase.atomicHelper.casValue(future, null, value)) {
                        ResolvableFutureBase.complete(future)
                    }
                } catch (t: Exception) {
                    // Any exception raised inside the try, including one from call(), is passed to
                    // the completer instead of escaping the thread.
                    completer.setException(t)
                }
            }
            13 -> {
                val task = payload as Runnable
                (target as SequentialExecutor).run {
                    try {
                        task.run()
                    } finally {
                        // scheduleNext runs in finally, so the executor moves on to its next task
                        // even when this one throws.
                        scheduleNext()
                    }
                }
            }
            // The transaction's runnable runs; the served Room executor then schedules the next one.
            14 -> (target as Runnable).run()
            15 -> writeAudioQueue()
            16 -> (target as IntercomAudio).listener.run {
                val screen = activity
                if (screen.isSessionActive()) {
                    // Only the engine of the current session may update the screen; late
                    // messages from older sessions are dropped.
                    if (isSessionCurrent() && screen.audioEngine === target) {
                        // Audio is stopped before the status text is set, so updateControls sees
                        // the stopped state.
                        screen.stopAudio()
                        screen.statusView.text = payload as String
                        screen.updateControls()
                    }
                }
            }
            17 -> (target as l_2).run {
                val registration = BackHandlerRegistration(payload as BackHandler, this)
                a_4.a(registration)
            }
            18 -> {
                // Deletes each media item in turn on the current thread, then posts either success
                // or the failure to the main handler.
                val mediaItems = payload as ArrayList<JourneyMedia>
                (target as JourneyActivity).run {
                    val handler = mainHandler
                    try {
                        val mediaRepository = MediaRepository(this, 4)
                        for (item in mediaItems) {
                            // The session is checked again before each item, so a change partway
                            // through stops the loop with an IOException; items already deleted
                            // stay deleted.
                            if (!isSessionValid) throw IOException("\u8d26\u53f7\u5df2\u53d8\u5316")
                            // sessionId!! throws when the id is null, and the catch reports that
                            // like any other failure.
                            mediaRepository.deleteMedia(sessionId!!, item, JourneyCallback(this, 2))
                        }
                        handler.post(JourneyRunnable(this, 1))
                    } catch (error: Exception) {
                        handler.post(JourneyErrorTask(this, error, 4))
                    }
                }
            }
            19 -> {
                // Exports one media item to a file, then posts the file to the main thread for the
                // next step.
                val media = payload as JourneyMedia
                (target as JourneyActivity).run {
                    val handler = mainHandler
                    var file: File? = null
                    try {
                        val mediaRepository = MediaRepository(this, 4)
                        val accountId = sessionId!!
                        sessionDirectory()
                        file = mediaRepository.exportToFile(accountId, media)
                        handler.post(ActionRunnable(this, file, media, 4))
                    } catch (error: Exception) {
                        // If a file was already produced when the failure happened, it is deleted
                        // before the error is posted.
                        if (file != null) {
                            deleteOwnedFile(file)
                        }
                        handler.post(JourneyErrorTask(this, error, 3))
                    }
                }
            }
            20 -> (target as JourneyActivity).run {
                val saved = payload as JourneyRecord
                // The capture flag is always cleared, but the status and export are updated only
                // while the screen is active and the session is valid.
                capturePending = false
                if (active && isSessionValid) {
                    // The status shows the saved media's byte count, formatted as a short file
                    // size.
                    setStatus("\u5df2\u4fdd\u5b58\u5b9e\u9645\u5a92\u4f53 \u00b7 " + android.text.format.Formatter.formatShortFileSize(this, saved.bytes.size.toLong()))
                    scheduleExport()
                }
            }
            21 -> ((target as u_2).c as JourneyActivity).run {
                capturePending = false
                // A failed capture clears the flag and shows the exception's message, or the
                // default that messageOrDefault supplies.
                setStatus("\u5feb\u62cd\u672a\u4fdd\u5b58\uff1a" + JourneyActivity.messageOrDefault(payload as Exception))
            }
            22 -> (target as JourneyFilmActivity).run {
                val error = payload as Exception
                // The error is shown only if the screen has started and is still alive, and saving
                // is disabled so the failed result cannot be saved.
                if (started && isAlive()) {
                    statusView.text = LanguageStrings.text(LanguageText.DEFAULT, "\u65e0\u6cd5\u5236\u4f5c\uff1a") + error.message
                    saveButton.isEnabled = false
                }
            }
            23 -> ((target as u_2).c as AiSharingSettingsActivity).run {
                // If consent is not ready the screen closes. Otherwise the request is marked
                // finished, and a non-null Int payload picks the generic error while null picks
                // the consent error.
                if (!isConsentReady()) {
                    finish()
                } else {
                    requestInFlight = false
                    showStatus(
                        getString(
                            if (payload as Int? != null) R.string.ai_sharing_error_generic
                            else R.string.ai_sharing_error_consent
                        )
                    )
                }
            }
            24 -> applyAnalyticsConsent()
            25 -> (target as RideProgressRenderer).run {
                val dialog = payload as i
                val bikes = activity as BikesActivity
                // A late callback does nothing unless the bikes screen is still alive. In that
                // case the dialog is dismissed, a toast is shown and the list is reloaded.
                if (bikes.isAlive()) {
                    dialog.dismiss()
                    Toast.makeText(
                        bikes,
                        LanguageStrings.text(
                            LanguageText.DEFAULT,
                            "\u7231\u8f66\u8d44\u6599\u5df2\u4fdd\u5b58"
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                    bikes.reload()
                }
            }
            26 -> ((target as u_2).c as BikesActivity).run {
                // Same guard as above, but without the toast: the dialog is dismissed and the list
                // reloaded only while the screen is alive.
                if (isAlive()) {
                    (payload as i).dismiss()
                    reload()
                }
            }
            27 -> (target as CoachPlanBuilderActivity).run {
                val uri = payload as Uri
                // Opens the URI in any app that handles ACTION_VIEW; when none does, a toast is
                // shown instead of letting the exception escape.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (error: ActivityNotFoundException) {
                    Toast.makeText(
                        this,
                        LanguageStrings.text(
                            LanguageText.DEFAULT,
                            "\u672a\u627e\u5230\u6d4f\u89c8\u5668\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            28 -> (target as CoachPlanCallback).activity.run {
                // The payload is passed to failWith with code 2 and the message that
                // errorMessageFor builds from it.
                failWith(2, CoachPlanBuilderActivity.errorMessageFor(this, payload as String))
            }
            else -> {
                val response = payload as JSONObject
                (target as CoachPlanCallback).activity.run {
                    try {
                        // Once the parsed draft passes the checks, it replaces the previous one,
                        // the pending request and error are cleared, selections are reset and the
                        // screen moves to step 4.
                        val baseDraft = TrainingDraftParser.parseTrainingDraft(response)
                        // The server must answer with the same sport and the selected number of weeks.
                        if (TrainingDraftParser.expandWeeklyPlans(baseDraft).size != weekCount ||
                            coachDomain != baseDraft.meta.optString(
                                "domain",
                                baseDraft.raw.optString("domain", "running")
                            )
                        ) {
                            throw IllegalArgumentException("\u670d\u52a1\u7aef\u672a\u8fd4\u56de\u540c\u4e00\u8fd0\u52a8\u548c\u6240\u9009\u5468\u6570\uff0c\u8bf7\u66f4\u65b0\u670d\u52a1\u540e\u91cd\u8bd5")
                        }
                        draft = baseDraft
                        draftRequest = null
                        draftError = null
                        clearSelection()
                        val sessions = baseDraft.week
                        // A missing week array becomes an empty one, so later code can iterate it.
                        sessionItems = sessions ?: JSONArray()
                        selectedSession = null
                        selectedDay = null
                        step = 4
                        render(false)
                    } catch (error: Exception) {
                        // Any parse or check failure clears the pending request and is reported
                        // with the exception's message appended.
                        draftRequest = null
                        failWith(
                            2,
                            "\u670d\u52a1\u7aef\u8fd4\u56de\u7684\u8bad\u7ec3\u5468\u671f\u8349\u7a3f\u4e0d\u5b8c\u6574\uff0c\u8bf7\u91cd\u8bd5\u3002" +
                                error.message
                        )
                    }
                }
            }
        }
    }
}
