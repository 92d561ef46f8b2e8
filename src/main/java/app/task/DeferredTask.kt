/*
 * Runs one of many small jobs chosen by an integer kind, each casting the shared target to the
 * type that job works on. Most kinds are periodic ticks on a screen, service or client: they check
 * a still-valid condition, do one refresh and post this same runnable again on the target's
 * handler after a fixed delay, so polling ends once the condition fails. Other kinds do a one-shot
 * action, such as failing a call, closing menus or starting animations. Three kinds contain loops:
 * one drains a task queue, one fills a tile memory cache and one trims a tile database.
 */
package app.task

import app.achievements.AppSupport
import app.ble2.TrainerGattClient
import app.coach2.CoachUtils
import app.compat.SignOutHandler
import app.device.HudSessionManager
import app.gmsbridge.ApiClientConnection
import app.gmsbridge.SignInSession
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.intercom.IntercomAudioEngine as AudioRouteMonitor
import app.intercom.ReadyCondition
import app.map.MapTileCache
import app.maptiles.TileMemoryCache
import app.maptiles.TilePrefetcher
import app.maptiles.area.TileIndexIterator
import app.maptiles.provider.TileCacheWriter
import app.maptiles.provider.TileException
import app.maptiles.provider.TileLayer
import app.maptiles.provider.TileProvider
import app.maptiles.source.TileStatus
import app.routing.RouteStatus
import app.rpc.PendingCall
import app.storage.RouteFileAccess
import app.widget.FrameSource
import com.example.relay_apk.intercom.IntercomActivity
import com.example.relay_apk.journey.JourneyActivity
import com.example.relay_apk.navigation.RouteNavigationService
import com.example.relay_apk.service.RelayService
import com.example.relay_apk.sharevideo.ShareVideoPreviewView
import com.example.relay_apk.ui.CloudRouteLibraryActivity
import com.example.relay_apk.ui.HuaweiHealthActivity
import com.example.relay_apk.ui.AudioCueController
import com.example.relay_apk.ui.RouteNavigationActivity
import com.example.relay_apk.ui.SaveRunActivity
import com.example.relay_apk.ui.SettingsActivity
import com.example.relay_apk.ui.TrainerControlActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.material.textfield.TextInputLayout
import pool.conn.Defaults
import android.database.sqlite.SQLiteFullException
import android.graphics.drawable.Drawable
import android.media.AudioDeviceInfo
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Level

/** Runnable shared by several scheduled jobs; [kind] selects the job and [target] is the object it works on. */
class DeferredTask(val kind: Int, val target: Any?) : Runnable {

    /**
     * Builds a kind 4 task, which calls execute() on the connection when run.
     */
    constructor(connection: ApiClientConnection) : this(4, connection)

    /**
     * Builds a kind 6 task, which reports a ConnectionResult to the session's listener when run.
     */
    constructor(session: SignInSession) : this(6, session)

    /**
     * Builds a kind 0 task for the worker; the description argument is not stored.
     */
    constructor(worker: WorkerRunner, description: String) : this(0, worker)

    /**
     * Serves kind 27 and takes tasks one at a time from the Defaults target until none is left to
     * run.
     */
    private fun runTaskQueue() {
        while (true) {
            val executor = target as Defaults
            // The wait for the next task happens while holding the executor's monitor; a null
            // result means the queue has nothing to run, and the loop ends.
            val task = synchronized(executor) { executor.awaitTaskToRun() }
            if (task == null) return
            val group = task.queue!!
            // Timing and log lines are produced only when FINE logging is enabled; otherwise start
            // stays -1 and is never read.
            val logEnabled = Defaults.logger.isLoggable(Level.FINE)
            val start = if (logEnabled) System.nanoTime() else -1L
            if (logEnabled) {
                CoachUtils.logTask(task, group, "starting")
            }
            try {
                // Runs the task on this thread; on success the loop goes back for the next task.
                Defaults.runTask(executor, task)
            } catch (e: Throwable) {
                // Hand the loop to another thread before the failure propagates
                try {
                    (executor.backend.executor as ThreadPoolExecutor).execute(this)
                    // The replacement runnable is queued first, so a task that throws does not
                    // stop the draining of the queue; the original error still reaches the caller.
                    throw e
                } finally {
                    if (logEnabled) {
                        // The elapsed time is measured from just before the task ran, so it covers
                        // only this task's run, not the wait for it.
                        CoachUtils.logTask(task, group, "failed a run in ${CoachUtils.formatDuration(System.nanoTime() - start)}")
                    }
                }
            }
            if (logEnabled) {
                CoachUtils.logTask(task, group, "finished run in ${CoachUtils.formatDuration(System.nanoTime() - start)}")
            }
        }
    }

    /**
     * Each branch reads target only as the type its kind expects; a kind paired with the wrong
     * target ends in a ClassCastException.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val w = target as WorkerRunner
                try {
                    // get() blocks this thread until the worker's future completes.
                    val result = w.resultFuture.get() as androidx.work.ListenableWorker.Result?
                    if (result == null) {
                        androidx.work.t_2.a()
                    } else {
                        androidx.work.t_2.a()
                        result.toString()
                        // The worker's result is stored only when the future produced a non-null
                        // Result; cancellation, interruption and execution failures leave it
                        // unchanged.
                        w.result = result
                    }
                } catch (e: CancellationException) {
                    androidx.work.t_2.a()
                } catch (e: InterruptedException) {
                    androidx.work.t_2.a()
                } catch (e: ExecutionException) {
                    androidx.work.t_2.a()
                } finally {
                    // Runs in every outcome, including the three caught exceptions, so the worker
                    // is always told that its work has finished.
                    w.onWorkFinished()
                }
            }
            1 -> {
                while (true) {
                    val drawQueue = target as TilePrefetcher
                    var tileToDraw: Long
                    // Take the next tile index that is not already in the memory cache
                    while (true) {
                        // The next index is read under the prefetcher's lock, so several threads
                        // running this loop each take a different tile.
                        val nextTile = synchronized(drawQueue.lock) {
                            val pending = drawQueue.pendingTiles as TileIndexIterator
                            if (!pending.hasNext()) null else pending.next() as Long
                        }
                        // -1 marks an empty queue and makes the check below return, which ends
                        // this job.
                        tileToDraw = nextTile ?: -1L
                        // Tiles already present in the memory cache are skipped, and the next
                        // index is read at once.
                        if (nextTile == null || (drawQueue.memoryCache as TileMemoryCache).getTile(tileToDraw) == null) {
                            break
                        }
                    }
                    if (tileToDraw == -1L) {
                        return
                    }
                    // The first provider that yields a drawable fills the memory cache
                    for (provider in drawQueue.providers as ArrayList<*>) {
                        val tc = provider as TileProvider
                        try {
                            if (tc is TileLayer) {
                                val status = tc.tileSource.get()
                                // A layer whose source status has bit value 2 set in its policy
                                // flags is passed over, as is a layer whose status lookup throws.
                                if (status is TileStatus && (status.policy.flags and 2) != 0) {
                                    continue
                                }
                            }
                        } catch (te: TileException) {
                            continue
                        }
                        try {
                            // A null drawable or a TileException moves on to the next provider; if
                            // no provider yields a drawable, the tile stays out of the cache and
                            // the next index is read.
                            val drawable = tc.tileLoader().loadTile(tileToDraw) ?: continue
                            val memoryCache = drawQueue.memoryCache as TileMemoryCache
                            // Writes are made under the map's own lock, which keeps readers of the
                            // same HashMap consistent.
                            synchronized(memoryCache.tiles) {
                                (memoryCache.tiles as HashMap<Long, Drawable>)[tileToDraw] = drawable
                            }
                            break
                        } catch (te: TileException) {
                        }
                    }
                }
            }
            2 -> {
                var database = TileCacheWriter.database()
                if (database != null && database.isOpen) {
                    // The index on expires supports the ORDER BY expires query used by every batch
                    // below.
                    database.execSQL("CREATE INDEX IF NOT EXISTS expires_index ON tiles (expires);")
                    val length = TileCacheWriter.dbFile.length()
                    // Trim the tile cache in batches, oldest expiry first, once it grows past the limit
                    if (length > MapTileCache.instance().cacheMaxBytes) {
                        // Example: a 600-unit file with cacheMaxBytes 500 and cacheTrimBytes 450
                        // gives toDelete 150; rows sized 60, 60 and 40 bring it to -10, so those
                        // three keys are deleted in one batch.
                        var toDelete = length - MapTileCache.instance().cacheTrimBytes
                        val maxRows = MapTileCache.instance().gcBulkSize
                        val delay = MapTileCache.instance().gcBulkPauseMillis
                        val whereBuffer = StringBuilder()
                        database = TileCacheWriter.database()
                        var firstRun = true
                        // The file length is not read again; progress is counted only by
                        // subtracting the sizes of the rows chosen for deletion.
                        while (toDelete > 0) {
                            if (firstRun) {
                                firstRun = false
                            } else if (delay > 0) {
                                try {
                                    Thread.sleep(delay)
                                } catch (e: InterruptedException) {
                                }
                            }
                            System.currentTimeMillis()
                            val cursor = try {
                                // Only rows with an expiry are eligible, oldest first, at most
                                // gcBulkSize per batch; LENGTH(HEX(tile))/2 gives each blob's size
                                // in bytes.
                                database.rawQuery(
                                        "SELECT " + ("key," + ("LENGTH(HEX(tile))/2 FROM tiles WHERE expires IS NOT NULL ") + ("ORDER BY " + ("expires") + " ASC LIMIT " + maxRows)),
                                        null)
                            } catch (e: Exception) {
                                TileCacheWriter.handleException(e)
                                return
                            }
                            cursor.moveToFirst()
                            var prefix = ""
                            whereBuffer.setLength(0)
                            whereBuffer.append("key in (")
                            while (!cursor.isAfterLast()) {
                                val key = cursor.getLong(0)
                                val size = cursor.getLong(1)
                                // The cursor moves on before the size check, so an early break
                                // still leaves it ready to be closed.
                                cursor.moveToNext()
                                whereBuffer.append(prefix)
                                whereBuffer.append(key)
                                prefix = ","
                                toDelete -= size
                                if (toDelete <= 0) {
                                    break
                                }
                            }
                            cursor.close()
                            // An empty prefix means the query returned no rows, so nothing is left
                            // to delete and the job ends even if toDelete is still positive.
                            if ("" == prefix) {
                                return
                            }
                            whereBuffer.append(')')
                            try {
                                // Deletes every key collected in this batch with a single "key in
                                // (...)" statement.
                                database.delete("tiles", whereBuffer.toString(), null)
                            } catch (sqliteFullException: SQLiteFullException) {
                                // A full database is reported but does not end the loop; any other
                                // delete error reports and stops trimming.
                                TileCacheWriter.handleException(sqliteFullException)
                            } catch (e: Exception) {
                                TileCacheWriter.handleException(e)
                                return
                            }
                        }
                    }
                } else {
                    MapTileCache.instance()
                }
            }
            3 -> {
                val callback = target as PendingCall
                // The pending call fails with an IOException whose message is "TIMEOUT".
                callback.fail(IOException("TIMEOUT"))
            }
            4 -> {
                val connection = target as ApiClientConnection
                connection.execute()
            }
            5 -> {
                val connection = (target as SignOutHandler).connection as ApiClientConnection
                // The message names the runtime class of the client being disconnected.
                val msg = "${connection.client::class.java.name} disconnecting because it was signed out."
                (connection.client as com.google.android.gms.common.internal.BaseGmsClient<*>).disconnect(msg)
            }
            6 -> {
                val callback = target as SignInSession
                // Delivers a ConnectionResult with status code 4 and no resolution or message to
                // the session's listener.
                callback.listener.onConnectionResult(ConnectionResult(4, null, null))
            }
            7 -> {
                // Watchdog tick that reposts every 1000 ms until client.closed is set.
                val client = target as TrainerGattClient
                if (!client.closed) {
                    val nowMs = SystemClock.elapsedRealtime()
                    // The timeout check below applies only when the control state still belongs to
                    // the client's current operation id; state left from an older operation is
                    // ignored.
                    val generation = client.operationId
                    val control = client.generationState
                    var handled = false
                    // A control command left unanswered for 5 s forces a reconnect
                    if (control.generation == generation) {
                        val pending = control.state as stopRunnable.PendingCommand?
                        if (pending != null) {
                            val sentAt = pending.sentAtMs
                            // A send time in the future is ignored; otherwise a command sent at
                            // 10000 ms times out at 15000 ms.
                            if (nowMs >= sentAt && nowMs - sentAt >= 5000L) {
                                control.state = null
                                control.controlGranted = false
                                control.unknownOutcome = true
                                // Clearing the command and control grant and marking the outcome
                                // unknown happen before the disconnect, so later ticks do not time
                                // it out again.
                                client.disconnect("DISCONNECTED", "control_timeout_outcome_unknown_reconnect_required")
                                handled = true
                            }
                        }
                    }
                    // Telemetry older than 5 s marks a live connection as stale
                    if (!handled) {
                        val telemetry = client.sensorSource
                        if (telemetry != null) {
                            val staleTelemetryAt = telemetry.timestamp
                            // A timestamp in the future also counts as stale; the change is made
                            // only from LIVE, so it is published once rather than on every tick.
                            if ((nowMs < staleTelemetryAt || nowMs - staleTelemetryAt > 5000L) && "LIVE" == client.state) {
                                client.state = "STALE"
                                client.publishState()
                            }
                        }
                    }
                    // The tick is posted again even after a timeout disconnect; the next run stops
                    // once closed is set.
                    client.mainHandler.postDelayed(this, 1000L)
                }
            }
            8 -> {
                (target as FrameSource).setState(0)
            }
            9 -> {
                val routeLayout = target as androidx.appcompat.widget.t0_2
                // The field is cleared before drawableStateChanged() so that the view's drawable
                // state is rebuilt after the change.
                routeLayout.p = null
                routeLayout.drawableStateChanged()
            }
            10 -> {
                // The toolbar's pending overflow menu is closed.
                (target as Toolbar).dismissPopupMenus()
            }
            11 -> {
                val scrollHelper = target as androidx.core.widget.g_2
                // The whole tick does nothing, and does not repost, once this flag is false.
                if (scrollHelper.s) {
                    val autoscroll = scrollHelper.q
                    val scroller = scrollHelper.a
                    if (autoscroll) {
                        // On the first tick after the flag was set, the scroller's time values are
                        // reset to the current animation time and its float value to 0.5.
                        scrollHelper.q = false
                        val time = AnimationUtils.currentAnimationTimeMillis()
                        scroller.e = time
                        scroller.g = -1L
                        scroller.f = time
                        scroller.h = 0.5f
                    }
                    // Scrolling stops, without reposting, when the scroller's end time has passed
                    // or e() returns false.
                    if ((scroller.g > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.g + scroller.i) || !scrollHelper.e()) {
                        scrollHelper.s = false
                    } else {
                        val needsCancel = scrollHelper.r
                        val foregroundView = scrollHelper.c
                        if (needsCancel) {
                            scrollHelper.r = false
                            val now = SystemClock.uptimeMillis()
                            // Action 3 is MotionEvent.ACTION_CANCEL; the cancel is sent once so
                            // the foreground view drops the touch it is tracking while the list
                            // scrolls.
                            val cancelEvent = MotionEvent.obtain(now, now, 3, 0f, 0f, 0)
                            foregroundView.onTouchEvent(cancelEvent)
                            cancelEvent.recycle()
                        }
                        if (scroller.f == 0L) {
                            throw RuntimeException("Cannot compute scroll delta before calling start()")
                        }
                        val elapsedSinceStart = AnimationUtils.currentAnimationTimeMillis()
                        val progress = scroller.a(elapsedSinceStart)
                        // 4p − 4p² is 0 at p = 0 and p = 1 and peaks at 1.0 when p = 0.5; for
                        // example p = 0.25 gives 0.75.
                        val progressCurve = progress * 4.0f + (-4.0f * progress * progress)
                        val timeDiff = elapsedSinceStart - scroller.f
                        scroller.f = elapsedSinceStart
                        // The scroll step is the milliseconds since the previous tick times the
                        // curve value times the scroller's d, truncated to an int.
                        val distance = (timeDiff * progressCurve * scroller.d).toInt()
                        scrollHelper.u.scrollListBy(distance)
                        // Reposting on the animation timeline makes this run again on the next
                        // frame until one of the stop conditions holds.
                        foregroundView.postOnAnimation(this)
                    }
                }
            }
            12 -> {
                val expandState = target as androidx.recyclerview.widget.l_2
                val lastMeasured = expandState.A
                val autoscroll = expandState.z
                // State 1 cancels the running animator first, state 2 goes straight on, and any
                // other state leaves everything unchanged.
                when (lastMeasured) {
                    1 -> autoscroll.cancel()
                    2 -> {
                    }
                    else -> return
                }
                // State 3 is set before the animator restarts; the new run goes from its current
                // value to 0 over 500 ms.
                expandState.A = 3
                autoscroll.setFloatValues(autoscroll.animatedValue as Float, 0f)
                autoscroll.duration = 500
                autoscroll.start()
            }
            13 -> {
                val recyclerView = target as RecyclerView
                // The list's pending item animations start now (removals, then moves and changes,
                // then additions); the served RecyclerView runs them.
                recyclerView.itemAnimator?.runPendingAnimations()
            }
            14 -> {
                val manager = target as StaggeredGridLayoutManager
                // Clears the manager's span assignments so the next layout computes them again.
                manager.invalidateSpanAssignments()
            }
            15 -> {
                val activity = target as IntercomActivity
                val session = activity.session
                // Polling ends without a repost once the activity is no longer started or its
                // session is gone.
                if (activity.started && session != null) {
                    // An invalid connection guard (the account the room was opened with is no
                    // longer the signed-in one) stops the intercom and finishes the activity
                    // without reposting.
                    if (!session.networkCheck.asBoolean) {
                        activity.resetSession()
                        activity.finish()
                    } else {
                        var micClosed = false
                        if (activity.talking) {
                            val speakingWindow = session.floorGuard
                            // The pending text is read under the floor guard's lock, which its
                            // other users share.
                            val activeRequest = synchronized(speakingWindow) {
                                speakingWindow.pendingText
                            }
                            if (activeRequest == null) {
                                val now = SystemClock.elapsedRealtime()
                                // While talking with no pending text, the mic is closed as soon as
                                // the floor is not ready at this moment or the ready condition for
                                // the audio player fails.
                                if (!speakingWindow.isReadyAt(now) || !ReadyCondition(session.audioPlayer, 0, session).asBoolean) {
                                    activity.stopWithStatus(LanguageStrings.localize(LanguageText.current, "已到 15 秒，麦克风已关闭"))
                                    micClosed = true
                                }
                            }
                        }
                        // The countdown label is shown only while the mic is still open and the
                        // engine has a recorder.
                        if (!micClosed && activity.audioEngine != null && activity.audioEngine!!.recorder != null) {
                            val speakingWindow = session.floorGuard
                            val now = SystemClock.elapsedRealtime()
                            val remainingMs = synchronized(speakingWindow) {
                                if (speakingWindow.isReadyAt(now)) speakingWindow.deadline - now else 0L
                            }
                            // Remaining time is rounded up to whole seconds: 14001 ms shows 15,
                            // 14000 ms shows 14, and a floor that is not ready shows 0.
                            val remainingSeconds = (remainingMs + 999L) / 1000L
                            activity.pushToTalkButton.text =
                                    "${LanguageStrings.localize(LanguageText.current, "正在发言 · ")}$remainingSeconds${LanguageStrings.localize(LanguageText.current, " 秒")}"
                        }
                        // Every 100 ms the mic check and label run again, for as long as the guard
                        // stays valid.
                        activity.mainHandler.postDelayed(this, 100L)
                    }
                }
            }
            16 -> {
                val manager = target as AudioRouteMonitor
                // Polling stops without a repost once the engine is no longer playing.
                if (manager.playing) {
                    if (manager.isRouteActive()) {
                        // The route label and controls are updated only on the first tick that
                        // finds the route active.
                        if (!manager.wasStarted) {
                            manager.wasStarted = true
                            val callback = manager.listener
                            val communicationDevice: AudioDeviceInfo? =
                                    if (Build.VERSION.SDK_INT >= 31) manager.audioManager.communicationDevice else null
                            val routeName = if (communicationDevice != null && AudioRouteMonitor.isBluetoothRoute(communicationDevice)) {
                                "系统通信设备 · " + communicationDevice.productName
                            } else {
                                "手机扬声器"
                            }
                            val activity = callback.activity
                            if (activity.isSessionActive()) {
                                // The label is updated only while the callback belongs to the
                                // screen's current session and this engine is still its engine, so
                                // an engine of an earlier session changes nothing.
                                if (callback.isSessionCurrent() && activity.audioEngine === manager) {
                                    activity.audioStatusView.text =
                                            "${LanguageStrings.localize(LanguageText.current, "当前音频：")}$routeName"
                                    if (!activity.talking) {
                                        activity.statusView.text = LanguageStrings.localize(LanguageText.current, "关麦 · 收听中")
                                    }
                                    activity.updateControls()
                                }
                            }
                        }
                    } else if (manager.wasStarted || SystemClock.elapsedRealtime() - manager.startedAt > 1500L) {
                        manager.postMessage("通信音频路由不可用，对讲已停止")
                        return
                    }
                    manager.mainHandler.postDelayed(this, 100L)
                }
            }
            17 -> {
                val activity = target as JourneyActivity
                // The loop runs only while the screen is resumed, the HUD session is connected and
                // the map switch is on; otherwise it stops and is not posted again.
                if (activity.resumed && HudSessionManager.instance.get(activity).isConnected() && activity.mapSwitch!!.isChecked) {
                    if ("running" == AppSupport.statusOf(activity.sessionId)) {
                        if (HudSessionManager.provider.get(activity).isAvailable()) {
                            // No new photo is requested while a capture is still pending; the loop
                            // still reposts.
                            if (!activity.capturePending) {
                                activity.requestGlassesPhoto()
                                activity.hintView!!.setText(LanguageStrings.localize(LanguageText.current, "自动快拍开启 · 下次30秒后，仅保存实际回传图片"))
                            }
                        } else {
                            activity.hintView!!.setText(LanguageStrings.localize(LanguageText.current, "自动快拍已挂起：暂停运动或眼镜不可用，不补拍"))
                        }
                    } else {
                        activity.hintView!!.setText(LanguageStrings.localize(LanguageText.current, "自动快拍已挂起：暂停运动或眼镜不可用，不补拍"))
                    }
                    // The next check runs 30 seconds later, whichever hint was shown.
                    activity.mainHandler.postDelayed(this, 30_000)
                }
            }
            18 -> {
                val manager = target as CloudRouteLibraryActivity
                val pendingSync = manager.uploadId
                // Polling ends without reposting when the screen is paused or no upload is pending.
                if (!manager.resumed || pendingSync == null) {
                    return
                }
                if (!manager.busy) {
                    // The list is read again once, and this runnable is not posted again afterwards.
                    manager.loadInitialRoutes()
                } else {
                    // While the screen is busy, the check runs again once per second until the
                    // list can be reloaded.
                    manager.mainHandler.postDelayed(this, 1000L)
                }
            }
            19 -> {
                val activity = target as HuaweiHealthActivity
                // Refreshes the activity with true as the argument.
                activity.refresh(true)
            }
            20 -> {
                val activity = target as AudioCueController
                if (!activity.closed && activity.pendingSample != null) {
                    val now = SystemClock.elapsedRealtime()
                    val lastUpdateAt = activity.pendingSample.atElapsedMs
                    // A sample taken 1000 ms or more ago, or stamped later than now, ends polling
                    // through reset().
                    if (now < lastUpdateAt || now - lastUpdateAt >= 1000L) {
                        activity.reset()
                    } else {
                        // While the sample is fresh, the controller updates every 100 ms.
                        activity.update()
                        activity.handler.postDelayed(this, 100L)
                    }
                }
            }
            21 -> {
                val activity = target as RouteNavigationActivity
                // Guidance is refreshed every 1.5 s only while navigating; otherwise the loop
                // stops.
                if (activity.navigating) {
                    activity.refreshGuidance()
                    activity.handler.postDelayed(this, 1500L)
                }
            }
            22 -> {
                val activity = target as SaveRunActivity
                val dialog = activity.uploadDialog
                // Status polling continues every 8 s only while the upload dialog is showing and
                // an upload is still pending.
                if (dialog != null && dialog.isShowing && activity.isUploadPending()) {
                    activity.refreshUploadStatus()
                    activity.handler.postDelayed(this, 8000L)
                }
            }
            23 -> {
                val activity = target as SettingsActivity
                // The status is refreshed once per second only while the activity is active and
                // neither finishing nor destroyed.
                if (activity.active && !activity.isFinishing && !activity.isDestroyed) {
                    activity.refreshStatus()
                    activity.handler.postDelayed(this, 1000L)
                }
            }
            24 -> {
                val activity = target as TrainerControlActivity
                // The UI is refreshed every 700 ms while the screen is visible and its session is
                // valid.
                if (activity.visible && activity.isSessionValid()) {
                    activity.refreshUi()
                    activity.mainHandler.postDelayed(this, 700L)
                }
            }
            25 -> {
                // Clicks the field's end icon in code, then makes its drawables jump to their
                // current state without animation.
                val imageView = (target as TextInputLayout).findViewById<android.view.View>(com.google.android.material.R.id.text_input_end_icon)
                imageView.performClick()
                imageView.jumpDrawablesToCurrentState()
            }
            26 -> {
                val service = target as RouteNavigationService
                if (service.active) {
                    val targetNode = service.routeId
                    // When the route is no longer active in route file storage, navigation stops
                    // and is not posted again; otherwise the state is published every 2 s.
                    if (!RouteStatus.isActive(RouteFileAccess(service), targetNode)) {
                        service.stopNavigation()
                    } else {
                        service.publishState()
                        service.mainHandler.postDelayed(this, 2000L)
                    }
                }
            }
            27 -> {
                // Blocks this thread until the Defaults queue has no task to run.
                runTaskQueue()

                return
            }
            28 -> {
                val service = target as RelayService
                // An invalid relay ends the loop without reposting.
                if (!service.isRelayValid()) {
                    return
                } else {
                    val nowMs = SystemClock.elapsedRealtime()
                    val garmin = service.deviceManager
                    // Retry the Garmin link at most every 5 s while it is down
                    if (!garmin.ready && !garmin.initializing) {
                        // With lastUpdateTime at 10000 ms, a link still down at 14000 ms is left
                        // alone, and at 15000 ms initialize() runs and the stamp moves to 15000.
                        if (nowMs - service.lastUpdateTime >= 5000L) {
                            service.lastUpdateTime = nowMs
                            garmin.initialize()
                        }
                    }
                    // Both statuses are sent on every one-second tick, whether or not a retry was
                    // made.
                    service.broadcastStatus("garmin", if (garmin.hasConnectedDevice()) "connected" else "disconnected")
                    service.broadcastStatus("qualerix", if (service.tokenStore.isReady()) "connected" else "disconnected")
                    service.handler.postDelayed(this, 1000L)
                }
            }
            else -> {
                val previewView = target as ShareVideoPreviewView
                if (!previewView.playing) {
                    // A stopped preview or a missing renderer ends the frame loop without
                    // reposting.
                    return
                }
                val bitmap = previewView.renderer
                if (bitmap == null) {
                    return
                }
                previewView.progress =
                        ((SystemClock.elapsedRealtime() - previewView.startedAt) / (previewView.durationSeconds * 1000.0) + previewView.startProgress)
                                .coerceAtMost(1.0)
                if (previewView.progress >= 1.0) {
                    // Reaching the end stops playback, but the final frame is still drawn and
                    // reported below.
                    previewView.playing = false
                }
                previewView.invalidate()
                previewView.notifyPositionChanged()
                if (previewView.playing) {
                    // Frames are posted about 30 times per second while playback continues.
                    previewView.handler.postDelayed(this, 33L)
                }
            }
        }
    }
}
