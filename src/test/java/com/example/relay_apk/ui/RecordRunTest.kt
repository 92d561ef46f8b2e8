package com.example.relay_apk.ui

import android.Manifest
import org.json.JSONObject
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.backup.OwnerPreferences
import app.workout.RunStateStore
import app.workout.CueAudioPlayer
import app.intercom.AudioStateRegistry
import com.example.relay_apk.R
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.run.RunRecordingService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import testsupport.Launcher
import testsupport.waitFor
import testsupport.idle
import android.speech.tts.TextToSpeech
import app.route.RouteStore
import app.route.RouteUtils
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.ByteArrayInputStream
import java.util.Locale

/** Recording a run: started from the shell's run button through the preflight sheet, fed GPS fixes, paused, resumed, stopped, recovered. */
@RunWith(RobolectricTestRunner::class)
class RecordRunTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val owner = "user:1001"

    @Before
    fun signIn() {
        Launcher.signIn(1001L, "record-token")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun close() {
        AppDatabase.INSTANCE?.close()
        AppDatabase.INSTANCE = null
    }

    private var lat = 30.0
    private var time = System.currentTimeMillis()
    private var altitude = 100.0

    /** Walks [count] fixes 100 m north, 10 s apart (at 10 m accuracy a step of up to 105 m in 10 s continues the track), each [climb] m higher (no altitude without). */
    private fun walk(count: Int, climb: Double? = null) {
        val manager = app.getSystemService(LocationManager::class.java)
        repeat(count) {
            idle(10)
            lat += 0.0009
            time += 10_000
            altitude += climb ?: 0.0
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 120.0; accuracy = 10f; this.time = this@RecordRunTest.time
                if (climb != null) altitude = this@RecordRunTest.altitude
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            idle()
        }
    }

    /** From the launcher: the shell's run button (after picking [sport] on the sport chip), the preflight's start. */
    private fun openRunScreen(sport: Int? = null): RunActivity {
        val shell = Launcher.launch()!!
        assertEquals(MainShellActivity::class.java, shell.javaClass)
        if (sport != null) {
            shell.findViewById<View>(R.id.sportFab).performClick()
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(sport).performClick()
            idle()
        }
        shell.findViewById<View>(R.id.runButton).performClick()
        val preflightIntent = shadowOf(app).nextStartedActivity
        assertEquals(SportPreflightActivity::class.java.name, preflightIntent.component!!.className)
        val preflight = Robolectric.buildActivity(SportPreflightActivity::class.java, preflightIntent).setup().get()
        preflight.window.decorView.findViewWithTag<View>("preflight_start").performClick()
        idle()
        val runIntent = shadowOf(preflight).nextStartedActivity
        return Robolectric.buildActivity(RunActivity::class.java, runIntent).setup().get()
    }

    /** The recording service that the system runs for the app. */
    private fun service() = Launcher.service(RunRecordingService::class.java)!!

    /** Waits until the recording service that the system started runs a new run. */
    private fun recording() =
        waitFor { Launcher.service(RunRecordingService::class.java)?.runState == "running" && service().localRunId > 0 }

    private fun startFromTheShell(sport: Int? = null): RunActivity {
        val run = openRunScreen(sport)
        assertEquals("fpsr.run.START", shadowOf(app).nextStartedService.action)
        recording()
        return run
    }

    @Test
    fun runStartedFromTheShellIsRecordedPausedResumedAndSaved() {
        val run = startFromTheShell()
        walk(10)
        waitFor { service().fixCount == 0 }
        assertEquals("running", run.runState)
        // The start message gave way, and a run reads its pace.
        assertEquals("", run.actionText.text.toString())
        assertTrue(run.paceView.text.toString(), run.paceView.text.endsWith("/km"))
        run.lapButton.performClick()
        waitFor { service().manualLapsJson != null }
        run.actionButton.performClick()
        idle()
        assertEquals("paused", service().runState)
        walk(5) // fixes while paused add no distance
        run.actionButton.performClick()
        idle()
        walk(10)
        run.lapButton.performClick()
        waitFor { service().manualLapsJson?.let { org.json.JSONArray(it).length() } == 2 }
        val id = service().localRunId
        JobSteps.finishRun(run)
        idle()
        var summary: Intent? = null
        waitFor { shadowOf(run).nextStartedActivity?.also { summary = it }?.component?.className == SaveRunActivity::class.java.name }
        // The stop leads to the post-run feedback.
        assertTrue(summary!!.getBooleanExtra("show_post_run", false))

        val saved = runBlocking { AppDatabase.getInstance(app).getRunDao().getRun(id, owner) }!!
        assertNotNull(saved.endedAtEpochMs)
        // 9 steps of ~100 m before the pause and 9 after; the first fix after the pause starts a new segment.
        assertEquals(1800.0, saved.distanceMeters, 40.0)
        // The clock also moves while the test waits for the recorder thread, a few seconds at most.
        assertEquals(200.0, saved.durationSeconds.toDouble(), 10.0)
        assertEquals("pending", saved.syncState)
        val points = runBlocking { AppDatabase.getInstance(app).getRunDao().getLocationPoints(id, owner) }
        assertEquals(20, points.size)
        assertTrue(points.map { it.segmentIndex }.toSet().size >= 2)

        // The saved screen binds the run: hero value, type label, summary, and the banner of a run not yet synced.
        val screen = Robolectric.buildActivity(SaveRunActivity::class.java, summary).setup().get()
        waitFor { screen.runLoaded }
        idle(2)
        assertEquals(String.format(java.util.Locale.US, "%.2f", saved.distanceMeters / 1000.0),
            screen.findViewById<TextView>(R.id.run_hero_primary_value).text.toString())
        // A run just recorded (still to upload) is labelled as such; the summary heads with its time.
        assertEquals(app.getString(R.string.run_short_training_partial), screen.findViewById<TextView>(R.id.detail_activity_type_value).text.toString())
        assertTrue(screen.summaryText.text.toString(), screen.summaryText.text.startsWith("Running · Duration " + common.Formats.duration(saved.durationSeconds)))
        assertEquals("Waiting to sync to the cloud", screen.findViewById<TextView>(0x7f080477).text.toString())
        assertTrue(screen.postRunDialog!!.isShowing)
        // Both manual laps are listed on the saved screen.
        val laps = screen.findViewById<TextView>(R.id.manual_laps_summary)
        assertEquals(View.VISIBLE, laps.visibility)
        assertTrue(laps.text.toString(), laps.text.startsWith("Manual laps: 2 laps\nLap 1 · time ") && laps.text.contains("\nLap 2 · time "))
        // The post-run sheet shows the run's distance, time and pace, and its buttons have words.
        val sheet = screen.postRunDialog!!
        assertEquals(String.format(java.util.Locale.US, "%.2f", saved.distanceMeters / 1000.0), sheet.findViewById<TextView>(0x7f08033e)!!.text.toString())
        assertEquals(common.Formats.duration(saved.durationSeconds), sheet.findViewById<TextView>(0x7f080344)!!.text.toString())
        assertEquals(common.Formats.pace(saved.avgPaceSecPerKm!!) + "/km", sheet.findViewById<TextView>(0x7f080342)!!.text.toString())
        for (button in intArrayOf(0x7f080337, 0x7f080335, 0x7f080339, 0x7f080338, 0x7f080348, 0x7f080349))
            assertTrue(sheet.findViewById<TextView>(button)!!.text.isNotBlank())
    }

    /** Glasses authorized on "My devices" show the recorded run live on their HUD: its sport, time and distance. */
    @Test
    fun glassesPairedOnMyDevicesShowTheRunLive() {
        val glasses = JobSteps.pairGlasses()
        startFromTheShell()
        walk(3)
        val hud = JSONObject(glasses.currentCustomViewData)
        assertEquals("running", hud.getString("sport"))
        val trip = JSONObject(hud.getString("trip"))
        assertTrue(trip.getString("elapsed"), trip.getString("elapsed").matches(Regex("00:00:[23]\\d")))
        assertTrue(trip.getString("distance"), trip.getString("distance").toDouble() > 0.0)
    }

    /**
     * Glasses not yet authorized for the app when the run starts: the run menu's glasses entry asks
     * the companion app from the run screen, and once it agrees the glasses show the run; asked
     * again, the entry says they are connected.
     */
    @Test
    fun theRunMenusGlassesEntryAuthorizesTheGlassesForTheRun() {
        val glasses = JobSteps.installGlasses()
        val run = startFromTheShell()
        run.liveControls.getChildAt(2).performClick()
        JobSteps.chooseItem(5)
        assertEquals(app.getString(R.string.string_10cb), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        val auth = shadowOf(run).nextStartedActivityForResult
        assertEquals("com.qualerix.sprite.aiapp", auth.intent.component!!.packageName)
        shadowOf(run).receiveResult(auth.intent, android.app.Activity.RESULT_OK,
            Intent().putExtra("auth_result", 2001).putExtra("auth_token", "glasses-token"))
        walk(3)
        val trip = JSONObject(JSONObject(glasses.currentCustomViewData).getString("trip"))
        assertTrue(trip.getString("distance"), trip.getString("distance").toDouble() > 0.0)
        run.liveControls.getChildAt(2).performClick()
        JobSteps.chooseItem(5)
        assertEquals(app.getString(R.string.string_10ca), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    /**
     * A smart ring chosen as the heart-rate source on "My devices" joins an outdoor run in the
     * run's sport mode (5), and the ring is told the run's time and distance, then its pause.
     */
    @Test
    fun theRingOfARunIsPutInTheRunsSportMode() {
        val address = "C0:11:22:33:44:99"
        app.getSharedPreferences("smart_sport_hrs", 0).edit().putString("address", address).putString("name", "RING")
            .putString("protocol", "smart_ring").putString("primary_kind", "ble").putLong("primary_revision", 0L).commit()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val run = startFromTheShell()
        // The ring's F618 service: notifications on B001, requests written to B002.
        val ring = android.bluetooth.BluetoothGattService(uuid16(0xF618), android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notify = android.bluetooth.BluetoothGattCharacteristic(uuid16(0xB001),
            android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY, android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ)
        notify.addDescriptor(android.bluetooth.BluetoothGattDescriptor(uuid16(0x2902), android.bluetooth.BluetoothGattDescriptor.PERMISSION_WRITE))
        ring.addCharacteristic(notify)
        ring.addCharacteristic(android.bluetooth.BluetoothGattCharacteristic(uuid16(0xB002),
            android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE, android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE))
        val gatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts[0]
        shadowOf(gatt).addDiscoverableService(ring)
        shadowOf(gatt).allowCharacteristicNotification(notify)
        shadowOf(gatt).notifyConnection(address)
        val frames = ArrayList<ByteArray>()
        repeat(3) { answerRing(gatt, notify, frames) }
        // Sport frames (data type 130): the ring's sport type, then the status, time and distance.
        val sport = { frames.filter { it[5] == 130.toByte() } }
        assertTrue(sport().isNotEmpty() && sport().all { it[10] == 5.toByte() })
        assertEquals(5, sport().last()[11].toInt())
        assertTrue(sport().last()[12] > 0)
        run.actionButton.performClick()
        waitFor { service().runState == "paused" }
        answerRing(gatt, notify, frames)
        assertEquals(3, sport().last()[11].toInt())
    }

    private fun uuid16(id: Int) = java.util.UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id))

    /**
     * The ring's side for a second: it answers the app's probe with its device information and
     * accepts each request the app writes; keeps each frame written.
     */
    private fun answerRing(gatt: android.bluetooth.BluetoothGatt, notify: android.bluetooth.BluetoothGattCharacteristic, frames: MutableList<ByteArray>) {
        idle(1)
        while (true) {
            val frame = shadowOf(gatt).latestWrittenBytes
            if (frame == null || frame.size != 20 || frames.lastOrNull()?.contentEquals(frame) == true) return
            frames += frame
            val reply = ByteArray(20)
            reply[1] = frame[1]; reply[3] = frame[3]; reply[5] = frame[5]
            if (frame[4].toInt() and 0xF == 3) {
                // Device information (data type 2): version 1.2.3.4.5.
                reply[4] = 2; reply[8] = 6
                byteArrayOf(6, 1, 2, 3, 4, 5).copyInto(reply, 10)
            } else {
                // Accepted (status 1).
                reply[4] = 4; reply[8] = 1; reply[10] = 1
            }
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify, reply)
            idle()
        }
    }

    @Test
    fun aRideFromTheShellReadsAsSpeed() {
        val run = startFromTheShell(R.id.shell_sport_cycling)
        assertEquals("cycling", service().sessionKey)
        walk(4)
        assertTrue(run.paceView.text.toString(), run.paceView.text.endsWith("km/h"))
    }

    @Test
    fun withVoicePromptsOffTheKilometreCueIsNotSpoken() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        OwnerPreferences.forOwner(app, "fpsr_settings", owner).edit().putBoolean("voice", false).commit()
        startFromTheShell()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        walk(12)
        idle(2)
        assertTrue(service().spokenCues.toString(), service().spokenCues.any { it.startsWith("1 km") })
        assertEquals(emptyList<String>(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
    }

    @Test
    fun aGoalSavedForAHikeIsRecordedWithTheRun() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val shell = Launcher.launch()!!
        shell.findViewById<View>(R.id.sportFab).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.shell_sport_hiking).performClick()
        idle()
        // A 2 km trail north, kept on this phone and chosen for the hike.
        val points = (0..20).joinToString("") { "<trkpt lat=\"${30.0 + it * 0.001}\" lon=\"120.0\"/>" }
        val route = RouteStore.create(app, owner, "hiking").saveNew(RouteUtils.parseGpx(ByteArrayInputStream(
            "<gpx><trk><name>Ridge</name><trkseg>$points</trkseg></trk></gpx>".toByteArray())))
        assertTrue(RouteUtils.setSelectedRoute(app, owner, "hiking", route))
        assertEquals("Hiking · Goal for this session", shell.findViewById<TextView>(R.id.lastWorkoutTitle).text.toString())
        // The home tab's pre-activity planning of the hike; its coach button opens the coach chat for hiking.
        shell.findViewById<View>(R.id.id_0189).performClick()
        val planned = shadowOf(app).nextStartedActivity
        assertEquals(OutdoorPlanActivity::class.java.name, planned.component!!.className)
        val plan = Robolectric.buildActivity(OutdoorPlanActivity::class.java, planned).setup().get()
        JobSteps.click(plan, plan.getString(R.string.outdoor_plan_ask_coach))
        val chat = shadowOf(plan).nextStartedActivity
        assertEquals(SubScreenActivity::class.java.name, chat.component!!.className)
        assertEquals("chat", chat.getStringExtra("screen"))
        assertEquals("hiking", chat.getStringExtra("chat_sport_type"))
        // The hike's goal: 5 km in 60 min, saved before setting out.
        plan.distanceInput.setText("5")
        plan.durationInput.setText("60")
        plan.window.decorView.findViewWithTag<View>("outdoor_start").performClick()
        val preflight = Robolectric.buildActivity(SportPreflightActivity::class.java, shadowOf(plan).nextStartedActivity).setup().get()
        preflight.window.decorView.findViewWithTag<View>("preflight_start").performClick()
        idle()
        val run = Robolectric.buildActivity(RunActivity::class.java, shadowOf(preflight).nextStartedActivity).setup().get()
        recording()
        assertEquals(route, service().followRouteId)
        walk(3, 29.0)
        val entry = RunStateStore.loadRun(app, owner)!!
        assertEquals(5000, entry.localTargetDistanceM)
        assertEquals(3600L, entry.localTargetDurationS)
        // The live screen's outdoor card measures the hike against the goal.
        waitFor { run.durationText.text.startsWith("Your goal") }
        assertTrue(run.durationText.text.toString(), run.durationText.text.contains("/5.0 km"))
        // The card reads the climb and the altitude of the fixes; the saved hike keeps the climb with GPS as its source.
        idle(1)
        assertTrue(run.elapsedView.text.toString(), run.elapsedView.text.contains("58 m"))
        assertTrue(run.coachSummaryView.text.toString(), run.coachSummaryView.text.contains("187 m · GPS"))
        // The moving time is the recorded one.
        assertTrue(run.coachSummaryView.text.toString(), Regex("Moving time \\d+:\\d\\d\n").containsMatchIn(run.coachSummaryView.text))
        assertTrue(run.coachSummaryView.text.toString(), run.coachSummaryView.text.contains("Moving time: Recording report"))
        // The whole card reads in the app's language (English here).
        val card = listOf(run.durationText, run.elapsedView, run.coachSummaryView, run.outdoorAdvice).joinToString("\n") { it.text }
        assertFalse(card, Regex("[\\u3000-\\u303f\\u3400-\\u9fff\\uff00-\\uffef]").containsMatchIn(card))
        // The voice coach's idle cue, five quiet minutes on, gives the climb and descent the service holds.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        service().voiceCoach.lastCoachMillis -= 5 * 60_000L
        idle(30)
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.joinToString("\n")
        assertTrue(spoken, spoken.contains("Ascent 58 m, descent 0 m"))
        // Turning back along the route (the run menu's route adjustment) with over a minute moving gives a return estimate.
        run.liveControls.getChildAt(2).performClick()
        JobSteps.chooseItem(0)
        JobSteps.chooseItem(2)
        waitFor { service().activityMeta!!.returning }
        walk(2, 0.0)
        assertTrue(run.coachSummaryView.text.toString(), Regex("Return estimate \\d+:\\d\\d · at the moving speed").containsMatchIn(run.coachSummaryView.text))
        JobSteps.finishRun(run)
        var summary: Intent? = null
        waitFor { shadowOf(run).nextStartedActivity?.also { summary = it }?.component?.className == SaveRunActivity::class.java.name }
        val screen = Robolectric.buildActivity(SaveRunActivity::class.java, summary).setup().get()
        waitFor { screen.runLoaded }
        val text = screen.summaryText.text.toString()
        assertTrue(text, text.contains("Ascent 58 m · descent 0 m") && text.contains("Elevation source: GPS"))
    }

    /** The process dies mid-run; the journal and the open row stay. */
    private fun cutOffARun(steps: Int = 6): Pair<Long, Double> {
        startFromTheShell()
        walk(steps)
        waitFor { service().fixCount == 0 }
        idle(5) // the journal is written every 5 s
        val id = service().localRunId
        val distance = service().distanceMeters
        // The service goes away without a stop action.
        app.stopService(Intent(app, RunRecordingService::class.java))
        idle()
        assertEquals(null, Launcher.service(RunRecordingService::class.java))
        shadowOf(app).clearStartedServices()
        while (shadowOf(app).nextStartedActivity != null) Unit
        assertEquals(id, RunStateStore.loadRun(app, owner)!!.runId)
        return id to distance
    }

    /** The run button again: instead of a new start the run screen offers the cut-off run. */
    private fun offeredRecovery(): Pair<RunActivity, AlertDialog> {
        val screen = openRunScreen()
        idle()
        assertEquals(null, shadowOf(app).peekNextStartedService())
        return screen to (ShadowAlertDialog.getLatestDialog() as AlertDialog)
    }

    @Test
    fun aCutOffRunIsFinishedFromTheRunButtonAndOpensItsPostRunScreen() {
        // Cut off after 5 s, before any fix: the test's wall clock hardly moves while the looper's
        // does, and a recovery takes no more active time than the wall clock saw (5 s slack).
        val (id, distance) = cutOffARun(0)
        val (screen, dialog) = offeredRecovery()
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        var summary: Intent? = null
        waitFor { shadowOf(screen).nextStartedActivity?.also { summary = it } != null }
        assertEquals(SaveRunActivity::class.java.name, summary!!.component!!.className)
        assertEquals(id, summary!!.getLongExtra("local_run_id", 0L))
        assertTrue(summary!!.getBooleanExtra("show_post_run", false))
        val saved = runBlocking { AppDatabase.getInstance(app).getRunDao().getRun(id, owner) }!!
        assertNotNull(saved.endedAtEpochMs)
        assertEquals(distance, saved.distanceMeters, 1.0)
        assertEquals(null, RunStateStore.loadRun(app, owner))
    }

    @Test
    fun aDiscardedCutOffRunIsDroppedAndTheNewRunStarts() {
        val (id, _) = cutOffARun()
        val (_, dialog) = offeredRecovery()
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        assertEquals("fpsr.run.START", shadowOf(app).nextStartedService.action)
        assertEquals(null, runBlocking { AppDatabase.getInstance(app).getRunDao().getRun(id, owner) })
        // The journal now holds the new run only.
        recording()
        assertNotEquals(id, RunStateStore.loadRun(app, owner)!!.runId)
    }

    @Test
    fun runCutOffByARestartIsResumedFromTheRunButton() {
        val (id, distance) = cutOffARun()
        val (screen, dialog) = offeredRecovery()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("fpsr.run.RECOVER_PAUSED", shadowOf(app).nextStartedService.action)
        waitFor { Launcher.service(RunRecordingService::class.java)?.runState == "paused" }
        assertEquals(id, service().localRunId)
        assertEquals(distance, service().distanceMeters, 1.0)
        waitFor { screen.runState == "paused" }
        screen.actionButton.performClick()
        idle()
        assertEquals("running", service().runState)
    }

    @Test
    fun theStartCuePlayerLeavesTheAudioRegistryWhenTheRunScreenGoes() {
        val shell = Launcher.launch()!!
        shell.findViewById<View>(R.id.runButton).performClick()
        val preflight = Robolectric.buildActivity(SportPreflightActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        preflight.window.decorView.findViewWithTag<View>("preflight_start").performClick()
        idle()
        val screen = Robolectric.buildActivity(RunActivity::class.java, shadowOf(preflight).nextStartedActivity).setup()
        recording()
        screen.get().startCountdown()
        val listener = CueAudioPlayer::class.java.getDeclaredField("audioPolicyListener")
            .apply { isAccessible = true }.get(screen.get().pendingTask)
        assertTrue(AudioStateRegistry.listeners.contains(listener))
        screen.pause().stop().destroy()
        assertFalse(AudioStateRegistry.listeners.contains(listener))
    }
}
