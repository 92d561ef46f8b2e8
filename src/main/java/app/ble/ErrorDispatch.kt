/*
 * Runs deferred UI and background work for many screens through one Runnable, ViewUpdateTask,
 * whose kind picks which branch runs and what target is cast to. Most branches first compare
 * sequence with the target's current request counter, generation or token, and silently drop a
 * stale run. For kind 0 the matching scan results become a queued connection schedule on
 * BleScanManager. Slow branches (media, maps, route and roadbook loads) hand results or errors
 * back through runOnUiThread, a Handler or GuardedRunnable, as DispatchTask, ResultTask,
 * BackgroundTask, ActivityAction3 or JalvenorLibraryTask.
 */
package app.ble

import android.widget.Toast
import app.backup.AppUtils
import app.coach.MediaExporter
import callback.HostCallback as HealthSyncTask
import app.jaldaren.session.BluetoothAction as SdkStatusListener
import app.ble2.ControlSession
import app.di.StorageLocationUtils
import app.plan.DispatchingCallback
import app.achievements.WeeklyDraftHolder
import app.achievements.AppSupport
import app.session.SessionManager
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.intercom.CallbackDispatcher
import app.intercom.DelayedAction
import app.intercom.IntercomCallback
import app.location.CourseProjection
import app.relay.support.ExperienceRenderer
import app.jalvenor.JalvenorStore
import app.route.FileSuffixFilter
import app.route.LocationSession
import app.route.MapFileRef
import app.route.RouteStore
import app.route.RouteUtils
import app.session.CoachApiClient
import app.task.BackgroundTask
import app.ui4.CoachPlanFragment
import app.ui4.DiscoveryFragment
import app.ui4.LeaderboardFragment
import app.ui4.NutritionFragment
import app.ui4.TicketFragment
import app.video.VideoPhoto
import app.video.VideoRecord
import app.workout.CoachHelpers
import com.example.relay_apk.R
import com.example.relay_apk.journey.JourneyActivity
import com.example.relay_apk.journey.JourneyFilmActivity
import com.example.relay_apk.ui.AsyncCallback
import com.example.relay_apk.ui.BodyProfileWizardActivity
import com.example.relay_apk.ui.CoachPlanBuilderActivity
import com.example.relay_apk.ui.CoachPlanCallback
import com.example.relay_apk.ui.GuardedRunnable
import com.example.relay_apk.ui.HuaweiHealthActivity
import com.example.relay_apk.ui.OfflineMapsActivity
import com.example.relay_apk.ui.ProfileFetchCallback as OnboardingErrorHandler
import com.example.relay_apk.ui.OnboardingSetupActivity
import com.example.relay_apk.ui.ReportCallback
import com.example.relay_apk.ui.JalvenorLibraryActivity
import com.example.relay_apk.ui.JalvenorLibraryTask
import com.example.relay_apk.ui.RouteLibraryActivity
import com.example.relay_apk.ui.RouteNavigationActivity
import com.example.relay_apk.ui.RoutePlannerActivity
import com.example.relay_apk.ui.RunPhotoGalleryActivity
import com.example.relay_apk.ui.SaveRunActivity
import com.example.relay_apk.ui.SportPreflightActivity
import com.example.relay_apk.ui.ActivityAction3
import com.example.relay_apk.ui.WorkoutPickerActivity
import java.io.File
import java.io.IOException
import java.util.Collections

/**
 * The caller must pair each kind with the target type its branch casts to; a mismatched pair fails
 * in run() with ClassCastException from the unchecked `as` cast. sequence holds the captured token
 * for nearly every kind, but kind 24 uses it as a user id.
 */
class ViewUpdateTask(
    val target: Any,
    val sequence: Long,
    val kind: Int
) : Runnable {

    /**
     * The kinds are 0 to 27, and every other value goes to the TicketFragment branch. A branch
     * whose check fails returns without changing anything.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // This is a scan timeout. It only acts if no newer scan has started
                // (scanGeneration still equals the captured token) and a scan callback is still
                // registered.
                val receiver = target as BleScanManager
                val capturedToken = sequence
                if (receiver.scanGeneration != capturedToken || receiver.scanCallback == null) {
                    return
                }
                receiver.stopScan()
                // A null discovery counts as zero sensors, so the user gets the wake-device hint
                // and no connection queue is built.
                if ((receiver.discovery?.featuresByUuid?.size ?: 0) == 0) {
                    receiver.listener.showStatus("未发现运动传感器；请唤醒设备，Smart Ring 也可使用下方主动搜索")
                } else {
                    val verifiedSensors = receiver.discovery
                    if (verifiedSensors != null) {
                        val sensorsByUuid = verifiedSensors.featuresByUuid
                        // The selection cap deviceLimit is the number of scanned entries, so the
                        // require below holds whenever this branch runs.
                        val schedulePlan = if (sensorsByUuid.isEmpty()) Schedule(emptyList(), 0) else run {
                            val deviceLimit = sensorsByUuid.size
                            require(deviceLimit > 0)
                            val scannedCandidates = sensorsByUuid.values.toList()
                            // PriorityComparator with mode 0 ranks candidates using
                            // verifiedSensors. Every later pick walks this order, so it decides
                            // ties throughout the schedule.
                            val discoveryPriority = scannedCandidates.sortedWith(PriorityComparator(0, verifiedSensors))
                            // Candidates whose id matches the verified address, an alias or the
                            // stored name are taken first, keyed by id. A duplicate id keeps only
                            // the last one in priority order.
                            val selectedDevices = discoveryPriority
                                .filter { candidate ->
                                    val candidateId = candidate.id
                                    candidateId == verifiedSensors.address ||
                                        candidateId in verifiedSensors.aliases ||
                                        candidateId == verifiedSensors.name
                                }
                                .take(deviceLimit)
                                .associateBy { it.id }
                                .toMutableMap()
                            // This pass tops up the set so that each of CSC, CPS and HEART_RATE is
                            // covered by at least one device, if any scanned candidate offers it.
                            // It takes the highest-priority device not yet chosen.
                            for (sensorType in listOf(SensorType.CSC, SensorType.CPS, SensorType.HEART_RATE)) {
                                if (selectedDevices.size >= deviceLimit) break
                                val alreadySelected = selectedDevices.values.any { sensorType in it.profiles }
                                if (alreadySelected) continue
                                discoveryPriority.firstOrNull { sensorType in it.profiles && it.id !in selectedDevices }
                                    ?.let { selectedDevices[it.id] = it }
                            }
                            // Any remaining room, up to deviceLimit, is filled in plain priority
                            // order. Re-assigning an id that is already chosen does not grow the
                            // map.
                            for (candidate in discoveryPriority) {
                                if (selectedDevices.size >= deviceLimit) break
                                selectedDevices[candidate.id] = candidate
                            }
                            val devices = selectedDevices.values.toList()
                            // Each chosen device yields one ConnectAttempt per profile it
                            // advertises, ordered for that device by SelectionComparator.
                            val profileCandidates = devices.map { candidate ->
                                candidate.profiles
                                    .map { sensorType -> ConnectAttempt(candidate, sensorType) }
                                    .sortedWith(SelectionComparator(verifiedSensors, candidate))
                            }
                            val orderedAttempts = profileCandidates.flatten().toMutableList()
                            // One attempt per preferred profile goes first; the rest stay queued per device.
                            val activePriority = ArrayList<ConnectAttempt>()
                            val preferredProfiles = listOf(SensorType.CSC, SensorType.CPS, SensorType.HEART_RATE)
                            // Boolean keys sort false first. So for each profile the pick prefers
                            // the verified address, then a device not yet in activePriority, then
                            // the earliest flattened position. Example: A is the verified address
                            // and offers CSC and HEART_RATE, and B offers CPS. The picks are
                            // A/CSC, then B/CPS, then A/HEART_RATE, since A is the only heart-rate
                            // option.
                            preferredProfiles.forEach { sensorType ->
                                val bestIndex = orderedAttempts.withIndex()
                                    .filter { it.value.profile == sensorType }
                                    .minWithOrNull(
                                        compareBy<IndexedValue<ConnectAttempt>>(
                                            { it.value.candidate.id != verifiedSensors.address },
                                            { indexed -> activePriority.any { it.candidate.id == indexed.value.candidate.id } },
                                            { it.index }
                                        )
                                    )
                                val attempt = bestIndex?.value
                                if (attempt != null) {
                                    activePriority.add(attempt)
                                }
                            }
                            // reserve keeps each device's attempts that were not chosen, still in
                            // per-device order.
                            val reserve = profileCandidates.map { attempts ->
                                attempts.filterNot { it in activePriority }
                            }
                            val firstReserve = reserve.mapNotNull { it.firstOrNull() }
                            // The final order is the preferred attempts, then the first leftover
                            // of each device, then all remaining leftovers. This spreads early
                            // attempts across devices before any device's second fallback.
                            val fallback = activePriority + firstReserve + reserve.flatMap { it.drop(1) }
                            // The second Schedule value is scanned entries minus selected devices,
                            // which is zero unless candidates shared an id.
                            Schedule(fallback, scannedCandidates.size - devices.size)
                        }
                        // The queue is replaced, not merged, so attempts from an earlier scan are
                        // dropped.
                        receiver.attemptSession = PairingQueue(schedulePlan.attempts)
                        schedulePlan.attempts.forEach { attempt ->
                            val candidate = attempt.candidate
                            // Status rows are keyed by candidate id and profile name, for example
                            // "dev1|HEART_RATE". This lets one device appear once per profile.
                            val key = "${candidate.id}|${attempt.profile.name}"
                            receiver.deviceNames[key] = candidate.name
                            receiver.typeByKey[key] =
                                attempt.profile
                            // Every queued attempt starts as WAITING under the captured scan
                            // token. Heart-rate rows get a note that only one heart-rate sensor is
                            // connected per session.
                            receiver.updateStatus(
                                capturedToken,
                                key,
                                "WAITING",
                                if (attempt.profile == SensorType.HEART_RATE) {
                                    "心率候选待核验；本次只连接一枚"
                                } else {
                                    "排队等待自动连接；未尝试"
                                }
                            )
                        }
                        // Connection slots are filled only after every row exists, so status
                        // updates from the first connections always find their key.
                        receiver.fillConnectSlots(capturedToken)
                    }
                }
            }
            1 -> {
                val scheduleUI = target as SdkStatusListener
                val manager = scheduleUI.host
                // The device list is refreshed only while the host's settings still treat this
                // sequence as current.
                if (manager.settings.isCurrent(sequence)) {
                    manager.refreshDevices()
                }
            }
            2 -> {
                val tear = target as IntercomCallback
                val token = sequence
                val screen = tear.activity
                // The leave is applied only if the session is still active and no newer floor
                // request has replaced floorSeq.
                if (screen.isSessionActive() && token == screen.floorSeq) {
                    // The mic and listening are turned off and the audio released together, so
                    // updateControls sees a fully left state.
                    screen.talking = false
                    screen.listening = false
                    screen.stopAudio()
                    screen.statusView.text = LanguageStrings.localize(LanguageText.app, "已离开，麦克风和收听均已关闭")
                    screen.updateControls()
                }
            }
            3 -> {
                // This reads the session's media and reports back through mainHandler under the
                // captured token.
                val receiver = target as JourneyActivity
                val capturedToken = sequence
                val uiHandler = receiver.mainHandler
                try {
                    // The run must still be valid and synced for this local run id, start time and
                    // session. Otherwise an IOException is raised and reported like any read
                    // error.
                    if (!receiver.isSessionValid || !StorageLocationUtils.isRunSynced(receiver.localRunId, receiver.startedAtMs, receiver, receiver.sessionId)) {
                        throw IOException("会话已删除或不属于当前账号")
                    }
                    val files = MediaExporter(receiver, 4).listSessionMedia(receiver.sessionId)
                    // The file list goes back as DispatchTask kind 11, and any exception as kind
                    // 12, both carrying the token.
                    uiHandler.post(DispatchTask(receiver, capturedToken, files, 11))
                } catch (exception: Exception) {
                    uiHandler.post(DispatchTask(receiver, capturedToken, exception, 12))
                }
            }
            4 -> {
                val token = sequence
                val receiver = target as JourneyFilmActivity
                try {
                    var sessionId: String? = null
                    val exporter = MediaExporter(receiver, 4)
                    val photos = ArrayList<VideoPhoto>()
                    // The account is re-checked before each photo, so an account change partway
                    // through aborts the whole film.
                    for (photoKey in receiver.photoPaths) {
                        if (!receiver.isAccountValid()) throw IOException("账号已变化")
                        val selectedPhoto = exporter.readItem(receiver.appContext, photoKey)
                        // Videos are rejected, and so is a photo whose session differs from the
                        // one before it. The first photo sets the session every later photo must
                        // share.
                        if (
                            selectedPhoto.isVideo ||
                            sessionId != null && sessionId != selectedPhoto.sessionId
                        ) throw IOException("只可使用同会话真实照片")
                        // The start comes from the first photo; the capture time is overwritten on
                        // every pass, so the last photo's value remains.
                        if (photos.isEmpty()) receiver.journeyStart = selectedPhoto.capturedAt
                        receiver.capturedAt = selectedPhoto.capturedAt
                        photos.add(
                            VideoPhoto(
                                photoKey,
                                AppUtils.describeSource(selectedPhoto.gestureId),
                                exporter.exportBytes(AppSupport.currentUserKey(SessionManager(receiver.appContext)), selectedPhoto),
                                Double.NaN
                            )
                        )
                        sessionId = selectedPhoto.sessionId
                    }
                    // The record id embeds the shared session id. NaN values, -1L and 0L fill
                    // fields these photos do not supply, which the end-time text also reflects.
                    val model = VideoRecord(
                        "journey-film:${sessionId}",
                        AppSupport.currentUserKey(SessionManager(receiver.appContext)),
                        "真实照片影片",
                        "旅程",
                        "采集/导入时间以本人时间线为准",
                        Double.NaN,
                        -1L,
                        Double.NaN,
                        emptyList<Any>(),
                        photos,
                        false,
                        null,
                        StorageLocationUtils.renderSportIcon(receiver),
                        0L,
                        "结束时间未知"
                    )
                    // A successful build goes to the UI thread as DispatchTask kind 15. Any
                    // failure, including the rejections above, goes as BackgroundTask kind 22.
                    receiver.runOnUiThread(DispatchTask(receiver, token, model, 15))
                } catch (exception: Exception) {
                    receiver.runOnUiThread(BackgroundTask(receiver, 22, exception))
                }
            }
            5 -> {
                val render = target as DelayedAction
                val screen = render.activity as BodyProfileWizardActivity
                // Loading is cleared only for the matching request, so a late failure cannot
                // override a newer load.
                if (screen.isSessionValid() && sequence == screen.requestCounter) {
                    screen.loading = false
                    screen.statusText.text = screen.localize("资料未读取，不能保存。请重试加载。")
                    screen.renderStep()
                }
            }
            6 -> {
                val isolation = target as CallbackDispatcher
                val screen = isolation.target as BodyProfileWizardActivity
                // On a matching save failure the saving flag is cleared and the buttons are
                // refreshed; the entered values stay in place.
                if (screen.isSessionValid() && sequence == screen.requestCounter) {
                    screen.saving = false
                    screen.statusText.text = screen.localize("保存结果未确认；输入仍保留，可稍后重试。")
                    screen.updateButtons()
                }
            }
            7 -> {
                val delay = target as CoachPlanBuilderActivity
                val opSeq = sequence
                val ownerSession = delay.ownerSession
                // The draft context is fetched only if no newer lifecycle step has run, the owner
                // session is active, the sport mode still matches coachDomain and the account has
                // not switched. The null-safe `!= true` check also returns when ownerSession is
                // null, which keeps the `!!` below from failing.
                if (opSeq != delay.lifecycleSeq ||
                    ownerSession?.isActiveFor(delay.sessionStore) != true ||
                    delay.coachDomain != CoachHelpers.getCurrentSportMode(delay) ||
                    delay.ownerSession?.isActiveFor(delay.sessionStore) != true ||
                    delay.accountSwitched
                ) return
                // When offline, only a note is set, and the screen re-renders when stage is 1.
                // lifecycleSeq is not advanced, so an earlier pending request stays current.
                if (!delay.isNetworkAvailable()) {
                    delay.offlineNote = "当前离线，训练依据暂不可读取。"
                    if (delay.stage == 1) delay.render(true)
                    return
                }
                delay.contextLoading = true
                delay.offlineNote = ""
                if (delay.stage == 1) delay.render(true)
                // Advancing lifecycleSeq before the request makes any older CoachPlanCallback
                // stale. The new value travels with the callback so its response can be matched.
                delay.lifecycleSeq += 1
                val seq = delay.lifecycleSeq
                val client = CoachApiClient.getInstance(delay.sessionStore!!)
                val path = "/coach/plan/drafts/context?domain=${delay.coachDomain}"
                val reference = delay.ownerSession!!
                client.getWithOwner(
                    path,
                    reference.userId,
                    reference.token,
                    CoachPlanCallback(delay, seq, 0)
                )
            }
            8 -> {
                val delay = target as HealthSyncTask
                // Metrics are cleared only if the activity's generation still equals sequence and
                // canProceed(true) allows it.
                if (sequence == (delay.target as HuaweiHealthActivity).generation && (delay.target as HuaweiHealthActivity).canProceed(true)) (delay.target as HuaweiHealthActivity).clearMetrics()
            }
            9 -> {
                val delay = target as OfflineMapsActivity
                val opSeq = sequence
                try {
                    // A RouteStore for this account lists the map files that pass
                    // FileSuffixFilter(4). Each file is opened with openMbtiles(file, false), and
                    // a file that throws IOException is left out instead of failing the whole
                    // list.
                    val catalog = RouteStore(delay, delay.accountKey)
                    val readyMaps = ArrayList<MapFileRef>()
                    synchronized(catalog) {
                        (catalog.directory as File).listFiles(FileSuffixFilter(4))?.forEach { file ->
                            // Unreadable map files are skipped.
                            try { readyMaps += RouteStore.openMbtiles(file, false) }
                            catch (exception: IOException) {}
                        }
                    }
                    // Ready maps and the active map go back together as ResultTask kind 18. Any
                    // other exception goes as ActivityAction3 kind 8.
                    val activeMap = catalog.getActiveMap()
                    delay.runOnUiThread(ResultTask(delay, opSeq, readyMaps, activeMap, 18))
                } catch (exception: Exception) {
                    delay.runOnUiThread(ActivityAction3(delay, 8, exception))
                }
            }
            10 -> {
                val onCreate = target as ControlSession
                val screen = onCreate.state as OnboardingSetupActivity
                // Kinds 10 to 13 share one guard on OnboardingSetupActivity. Each clears its own
                // pending flag, sets a failure string and refreshes the buttons. Kinds 10 and 12
                // also refresh the subtitle time.
                if (screen.isSessionValid() && sequence == screen.requestCounter) {
                    screen.profilePending = false
                    screen.statusText.text = (screen.getString(R.string.onboarding_status_failed))
                    OnboardingSetupActivity.updateSubtitleTime(screen)
                    screen.refreshButtons()
                }
            }
            11 -> {
                val onCreate = target as OnboardingErrorHandler
                val screen = onCreate.activity
                if (screen.isSessionValid() && sequence == screen.requestCounter) {
                    screen.saving = false
                    screen.statusText.text = (screen.getString(R.string.onboarding_status_save_failed))
                    screen.refreshButtons()
                }
            }
            12 -> {
                val onCreate = target as AsyncCallback
                val screen = onCreate.target as OnboardingSetupActivity
                if (screen.isSessionValid() && sequence == screen.requestCounter) {
                    screen.goalPending = false
                    screen.goalText.text = (screen.getString(R.string.onboarding_status_goal_failed))
                    OnboardingSetupActivity.updateSubtitleTime(screen)
                    screen.refreshButtons()
                }
            }
            13 -> {
                val removal = target as PlanStore
                val screen = removal.store as OnboardingSetupActivity
                if (!screen.isSessionValid() || sequence != screen.requestCounter) return
                screen.removing = false
                screen.summaryText.text = (screen.getString(R.string.onboarding_status_remove_failed))
                screen.refreshButtons()
            }
            14 -> {
                val screen = target as JalvenorLibraryActivity
                val navigator = screen.hasActiveSession()
                val ownerActivityId = sequence
                if (!navigator) {
                    // Without an active session, JalvenorLibraryTask mode 1 is posted. Every
                    // result here is wrapped in GuardedRunnable with the captured id, so the
                    // activity can drop stale deliveries.
                    screen.runOnUiThread(GuardedRunnable(screen, ownerActivityId, JalvenorLibraryTask(screen, 1), 0))
                    return
                }
                try {
                    val baseDirectory = screen.noBackupFilesDir.canonicalFile
                    val repository = JalvenorStore(File(baseDirectory, "roadbooks"), screen.userId)

                    // The roadbook summaries are read under the store's lock, in a "roadbooks"
                    // folder under the canonical no-backup directory, scoped by userId.
                    val entries = repository.runLocked { repository.listSummaries() } as List<*>

                    val loadResult = ActivityAction3(screen, 13, entries)
                    screen.runOnUiThread(GuardedRunnable(screen, ownerActivityId, loadResult, 0))
                } catch (exception: IOException) {
                    // IOException, IllegalArgumentException and SecurityException all post
                    // JalvenorLibraryTask mode 0. Other exception types are not caught here.
                    screen.runOnUiThread(GuardedRunnable(screen, ownerActivityId, JalvenorLibraryTask(screen, 0), 0))
                } catch (exception: IllegalArgumentException) {
                    screen.runOnUiThread(GuardedRunnable(screen, ownerActivityId, JalvenorLibraryTask(screen, 0), 0))
                } catch (exception: SecurityException) {
                    screen.runOnUiThread(GuardedRunnable(screen, ownerActivityId, JalvenorLibraryTask(screen, 0), 0))
                }
            }
            15 -> {
                val delay = target as RouteLibraryActivity
                val opSeq = sequence
                try {
                    // Local routes are backfilled before listing, so the local list
                    // (listRoutes(false)) includes them. The cloud list comes from
                    // listRoutes(true).
                    RouteUtils.backfillLocalRoutes(delay, delay.owner)
                    val local = delay.routeStore()
                        .listRoutes(false)
                    val cloud = delay.routeStore()
                        .listRoutes(true)
                    delay.runOnUiThread(ResultTask(delay, opSeq, local, cloud, 23))
                } catch (exception: Exception) {
                    // Failures go to postError instead of a ResultTask, so no stale check applies
                    // to the error path here.
                    delay.postError(exception)
                }
            }
            16 -> {
                val scheduleUI = target as RouteNavigationActivity
                val token = sequence
                // refreshIfVersion decides on its own whether this token is still current.
                scheduleUI.refreshIfVersion(token)
            }
            17 -> {
                val tear = target as RoutePlannerActivity
                val capturedToken = sequence
                // The save failure is shown only for the current request, and saving is re-enabled
                // through refreshControls.
                if (tear.isRequestCurrent(capturedToken)) {
                    tear.saving = false
                    tear.statusText.text = LanguageStrings.localize(LanguageText.app, "本地保存失败，请检查存储空间或清理本地路线后重试")
                    tear.refreshControls()
                }
            }
            18 -> {
                val token = sequence
                val receiver = target as RunPhotoGalleryActivity
                // For the current request on a valid session, the adapter's photos are replaced
                // with an empty list before the error text is set.
                if (token == receiver.requestSeq && receiver.isSessionValid()) {
                    receiver.photoAdapter.photos = Collections.emptyList()
                    receiver.photoAdapter.a.b()
                    receiver.statusText.text = LanguageStrings.localize(LanguageText.app, "照片暂不可读取，请稍后重试")
                }
            }
            19 -> {
                val receiver = target as SaveRunActivity
                val capturedToken = sequence
                val uiHandler = receiver.loadSequence
                // A stale load or a finishing, destroyed or inactive screen is ignored. Otherwise
                // the run is cleared, a short toast is shown and the screen closes.
                if (capturedToken != uiHandler || receiver.isFinishing || receiver.isDestroyed || !receiver.isSessionActive()) return
                receiver.run = null
                Toast.makeText(receiver, receiver.getString(R.string.journey_file_read_failed), Toast.LENGTH_SHORT).show()
                receiver.finish()
            }
            20 -> {
                val screen = target as SportPreflightActivity
                // The loading text is shown only while requestToken still matches this run.
                if (screen.isSessionValid() && sequence == screen.requestToken) {
                    screen.routeStatusView.text = (screen.getString(R.string.sport_preflight_route_loading))
                }
            }
            21 -> {
                val delay = target as WeeklyDraftHolder
                val opSeq = sequence
                val picker = delay.weekStart as WorkoutPickerActivity
                // The picker refreshes only if its load generation has not moved on;
                // refreshIfExpired makes the final decision.
                if (opSeq == picker.loadGeneration) picker.refreshIfExpired()
            }
            22 -> {
                val scheduleUI = target as com.google.android.material.datepicker.g_2
                val token = sequence
                val errorTemplate = scheduleUI.e
                // sequence is formatted as a date, and spaces become U+00A0 no-break spaces so the
                // date stays on one line. It then fills the template from scheduleUI.e.
                val displayedDate = ExperienceRenderer.formatDate(token).replace(' ', '\u00a0')
                val errorMessage = String.format(errorTemplate, displayedDate)
                scheduleUI.a.setError(errorMessage)
                scheduleUI.a()
            }
            23 -> {
                val delay = target as LocationSession
                val opSeq = sequence
                // The result is delivered as null under the captured sequence.
                delay.onResult(opSeq, null)
            }
            24 -> {
                val callback = target as ReportCallback
                // Here sequence is a user id. It removes that user's report draft, then closes any
                // open report dialog and reloads the ranking.
                val userId = sequence
                val store = callback.owner as LeaderboardFragment
                store.drafts.remove(userId)
                store.reportDialog?.dismiss()
                store.reloadRanking()
            }
            25 -> {
                val tear = target as NutritionFragment
                if (tear.isActive() && sequence == tear.generation && !tear.loaded) {
                    tear.lastProfile = tear.currentProfile()
                    tear.pendingId = tear.generation
                    if (tear.lastProfile != null) tear.imagePicker.launch("image/*")
                }
            }
            26 -> {
                val delay = target as DispatchingCallback
                val opSeq = sequence
                val planner = delay.context as CoachPlanFragment
                // For the matching request the session lock is released and the today card is
                // re-rendered before the status text is set.
                if (opSeq == planner.requestSeq) {
                    planner.sessionLocked = false
                    planner.renderTodayCard(planner.rootView)
                    planner.setStatus("新处方响应校验失败，请刷新计划")
                }
            }
            27 -> {
                val token = sequence
                val fragment = target as DiscoveryFragment
                // A stale selection token is ignored. Otherwise the preview is cleared, a status
                // is shown and location is requested with false.
                if (token == fragment.selectionToken) {
                    fragment.clearPreview()
                    fragment.statusText.text = LanguageStrings.localize(LanguageText.app, "路线已删除或不可用，请重新选择")
                    fragment.requestLocation(false)
                }
            }
            else -> {
                val generation = sequence
                val fragmentInstance = target as TicketFragment
                // Visibility 0 is View.VISIBLE. The error goes in statusText when no FAQ rows
                // exist yet, and in loadMoreText otherwise.
                if (generation == fragmentInstance.pageGeneration) {
                    fragmentInstance.loading = false
                    if (fragmentInstance.faqContainer.childCount == 0) {
                        fragmentInstance.statusText.visibility = 0
                        fragmentInstance.statusText.text = (LanguageStrings.localize(LanguageText.app, "加载失败，点击重试"))
                    } else {
                        fragmentInstance.loadMoreText.visibility = 0
                        fragmentInstance.loadMoreText.text = (LanguageStrings.localize(LanguageText.app, "加载失败，点击重试"))
                    }
                    // loadMoreText is enabled in both cases, so a tap can retry the load.
                    fragmentInstance.loadMoreText.isEnabled = true
                }
            }
        }
    }
}
