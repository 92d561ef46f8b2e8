package com.example.relay_apk.ui

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import app.achievements.AppSupport
import app.backup.OwnerPreferences
import app.route.RouteStore
import app.route.RouteUtils
import app.session.SessionManager
import app.workout.ActivityCatalog
import app.workout.MetronomePlayer
import app.workout.VoiceCatalog
import app.workout.WorkoutAppointments
import com.example.relay_apk.R
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.run.RunRecordingService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testsupport.Launcher
import testsupport.waitFor
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit

/** The run screen's controls, from the launcher: an outdoor run along a route, a treadmill run, an indoor row. */
@RunWith(RobolectricTestRunner::class)
class RunScreenControlsTest {
    private val app: Application = Launcher.app()

    @After
    fun close() {
        AppDatabase.INSTANCE?.close()
        AppDatabase.INSTANCE = null
    }

    private fun idle(millis: Long = 0) {
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun service() = Launcher.service(RunRecordingService::class.java)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun <T : View> views(root: View, type: Class<T>): List<T> =
        if (type.isInstance(root)) listOf(type.cast(root)!!)
        else if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it), type) } else emptyList()

    /** The wall clock that moves with the looper's clock, as a phone's fixes are timed. */
    private val wallAtBoot = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /** A fresh, accurate GPS fix at this point. */
    private fun feed(lat: Double) {
        val gps = app.getSystemService(LocationManager::class.java)
        shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 120.0; accuracy = 10f; time = wallAtBoot + SystemClock.elapsedRealtime()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    /** Presses [view] for [millis] and lets go. */
    private fun hold(view: View, millis: Long) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle(millis)
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
    }

    private fun signIn(userId: Long) {
        Launcher.signIn(userId, "controls-token")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @Test
    fun anOutdoorRunAlongARouteIsStartedLockedAdjustedAndSavedUnderItsName() {
        signIn(7101L)
        val owner = AppSupport.currentUserKey(SessionManager(app))
        // A 1 km trail north, kept on this phone and chosen for the trail run.
        val points = (0..9).joinToString("") { "<trkpt lat=\"${30.0 + it * 0.001}\" lon=\"120.0\"/>" }
        val route = RouteStore.create(app, owner, "trail_running").saveNew(RouteUtils.parseGpx(ByteArrayInputStream(
            "<gpx><trk><name>Ridge</name><trkseg>$points</trkseg></trk></gpx>".toByteArray())))
        val gps = app.getSystemService(LocationManager::class.java)
        shadowOf(gps).setLocationEnabled(true)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val shell = Launcher.launch()!!
        shell.findViewById<View>(R.id.sportFab).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.shell_sport_walking).performClick()
        idle()
        assertTrue(RouteUtils.setSelectedRoute(app, owner, "trail_running", route))
        feed(30.0)
        shell.findViewById<View>(R.id.runButton).performClick()
        Launcher.follow().window.decorView.findViewWithTag<View>("preflight_start").performClick()
        waitFor { Launcher.follow() is RunActivity }
        val run = Launcher.onScreen() as RunActivity
        waitFor { service()?.runState == "running" && run.activeRunKey != null }
        val first = service()!!.localRunId

        // The virtual pacer from the menu: a manual pace of 6:00 is kept for trail runs, from the next run on.
        run.liveControls.getChildAt(2).performClick()
        JobSteps.chooseItem(1)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        views(sheet, RadioButton::class.java)[1].performClick()
        views(sheet, EditText::class.java)[0].setText("6:00")
        views(sheet, Button::class.java).last().performClick()
        idle()
        val pacer = WorkoutAppointments.loadPacerConfig(app, owner, "trail_running")
        assertEquals("manual", pacer.mode)
        assertEquals(360, pacer.manualPaceSec)

        // The finish dialog's discard pauses the run, asks, and drops it: the screen is ready again.
        run.finishButton.performClick()
        idle()
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitFor { dialog().isShowing && dialog() !== run.currentDialog }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { run.runState == "idle" }
        assertEquals(null, runBlocking { AppDatabase.getInstance(app).getRunDao().getRun(first, owner) })
        assertEquals(View.VISIBLE, run.startButton.visibility)

        // Start asks first (an outdoor type), then starts along the route once the phone is near it.
        feed(30.0)
        run.startButton.performClick()
        assertEquals(2, dialog().listView.count)
        JobSteps.chooseItem(0)
        waitFor { service()?.runState == "running" && service()!!.localRunId != first && run.activeRunKey != null }
        assertEquals(route, service()!!.followRouteId)
        var reference = 0.0
        for (i in 1..4) {
            idle(10_000)
            feed(30.0 + i * 0.0009)
            if (i == 3) reference = run.pacerTrack.referenceValue
        }
        // This run is paced: the track shows the runner ahead of the 6:00 reference, which moves on.
        assertEquals(View.VISIBLE, run.pacerTrack.visibility)
        assertTrue(run.pacerTrack.userValue > run.pacerTrack.referenceValue)
        assertTrue(run.pacerTrack.referenceValue > reference)

        // The run menu's feeling check: feeling unwell turns the trail card's advice to stopping.
        run.liveControls.getChildAt(2).performClick()
        JobSteps.chooseItem(8)
        JobSteps.chooseItem(2)
        idle(1_000)
        assertEquals("Stop exercising in a safe place. Seek help for persistent or significant symptoms; do not keep chasing the target.",
            run.outdoorAdvice.text.toString())
        assertEquals(app.getString(R.string.run_feeling_discomfort), run.calorieLabel.text.toString())

        // Pause and resume are held for 1200 ms on the ring; a tap only tells so.
        hold(run.actionButton, 100)
        assertEquals(app.getString(R.string.hold_to_manual_pause), ShadowToast.getTextOfLatestToast())
        assertEquals("running", service()!!.runState)
        hold(run.actionButton, 1300)
        assertEquals("paused", service()!!.runState)
        hold(run.actionButton, 1300)
        assertEquals("running", service()!!.runState)

        // Lock: the overlay takes the screen until it is held for 1200 ms.
        run.liveControls.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, run.loadingLayout.visibility)
        hold(run.loadingLayout, 300)
        assertEquals(View.VISIBLE, run.loadingLayout.visibility)
        hold(run.loadingLayout, 1300)
        assertEquals(View.GONE, run.loadingLayout.visibility)

        // The run menu's route adjustment turns back along the track walked.
        run.liveControls.getChildAt(2).performClick()
        JobSteps.chooseItem(0)
        JobSteps.chooseItem(2)
        waitFor { service()!!.activityMeta!!.returning }

        // The full-screen map shows the followed route and the run's own track.
        run.liveControls.getChildAt(1).performClick()
        val map = shadowOf(app).nextStartedActivity
        assertEquals(FullscreenMapActivity::class.java.name, map.component!!.className)
        assertEquals(route, map.getStringExtra("local_route_id"))
        val fullMap = Robolectric.buildActivity(FullscreenMapActivity::class.java, map).setup().get()
        assertEquals(30.0 + 4 * 0.0009, fullMap.mapView.trackPoints.last().let { (it as DoubleArray)[0] }, 1e-9)

        // The finish dialog saves the run under the name typed in it.
        val id = service()!!.localRunId
        run.finishButton.performClick()
        idle()
        views(dialog().window!!.decorView, EditText::class.java)[0].setText("Ridge at dawn")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { Launcher.follow() is SaveRunActivity }
        val saved = runBlocking { AppDatabase.getInstance(app).getRunDao().getRun(id, owner) }!!
        assertEquals("Ridge at dawn", saved.recordName)
        // The pacer's result is kept with the run, as the saved run's pacer card reads it.
        assertNotEquals(null, WorkoutAppointments.sanitizePacerSummary(saved.durationSeconds, saved.virtualPacerSummaryJson))
    }

    @Test
    fun aHistoryPacerPacesTheRunAtThePaceOfTheEarlierRunsOfItsSport() {
        signIn(7104L)
        val owner = AppSupport.currentUserKey(SessionManager(app))!!
        // Three runs saved on earlier days: 5 km in 30 min, 6:00 per km; and a treadmill run, which the pacer leaves out.
        val day = 86_400_000L
        val dao = AppDatabase.getInstance(app).getRunDao()
        runBlocking {
            for (n in 1..3) dao.insertRun(RunEntity(ownerNamespace = owner, startedAtEpochMs = System.currentTimeMillis() - n * day,
                endedAtEpochMs = System.currentTimeMillis() - n * day + 1_800_000L, durationSeconds = 1800, distanceMeters = 5000.0, sportType = "running"))
            dao.insertRun(RunEntity(ownerNamespace = owner, startedAtEpochMs = System.currentTimeMillis() - day / 2, indoorMode = true,
                endedAtEpochMs = System.currentTimeMillis() - day / 2 + 600_000L, durationSeconds = 600, distanceMeters = 3000.0, sportType = "running"))
        }
        val gps = app.getSystemService(LocationManager::class.java)
        shadowOf(gps).setLocationEnabled(true)
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Launcher.launch()!!.findViewById<View>(R.id.runButton).performClick()
        feed(30.0)
        // The preflight's pacer follows "my recent runs of this type".
        val preflight = Launcher.follow()
        preflight.window.decorView.findViewWithTag<View>("preflight_virtual_pacer").performClick()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        views(sheet, RadioButton::class.java)[2].performClick()
        views(sheet, Button::class.java).last().performClick()
        idle()
        assertEquals("history", WorkoutAppointments.loadPacerConfig(app, owner, "running").mode)
        preflight.window.decorView.findViewWithTag<View>("preflight_start").performClick()
        waitFor { Launcher.follow() is RunActivity }
        val run = Launcher.onScreen() as RunActivity
        waitFor { service()?.runState == "running" && run.activeRunKey != null && service()!!.paceTracker != null }
        assertEquals(360, service()!!.paceTracker!!.target.paceSecPerKm)
        assertEquals(3, service()!!.paceTracker!!.target.historyCount)
        // 100 m each 10 s: the track shows the runner ahead of the 6:00 reference.
        for (i in 1..3) {
            idle(10_000)
            feed(30.0 + i * 0.0009)
        }
        assertEquals(View.VISIBLE, run.pacerTrack.visibility)
        assertTrue(run.pacerTrack.userValue > run.pacerTrack.referenceValue)
        assertTrue(run.pacerTrack.referenceValue > 0)
    }

    /** From the launcher: the run button, "Choose a run type", the picker's Indoor tab, then [type] and its sheet's start. */
    private fun openIndoor(type: app.workout.ActivityType): RunActivity {
        Launcher.launch()!!.findViewById<View>(R.id.runButton).performClick()
        val preflight = Launcher.follow()
        JobSteps.click(preflight, app.getString(R.string.preflight_back_treadmill))
        val picker = Launcher.follow()
        JobSteps.click(picker, app.getString(R.string.picker_indoor))
        JobSteps.click(picker, type.emoji + "  " + type.label)
        // The type's guide sheet: its start button starts it.
        JobSteps.withText(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView,
            picker.getString(R.string.picker_start_this)).performClick()
        waitFor { Launcher.follow() is RunActivity }
        val run = Launcher.onScreen() as RunActivity
        waitFor { service()?.runState == "running" && run.activeRunKey != null }
        return run
    }

    @Test
    fun treadmillSpeedAndInclineButtonsSetWhatTheServiceRecords() {
        signIn(7102L)
        // A sound chosen in an earlier run is stored under "sound".
        OwnerPreferences.getScopedPreferences(app, "fpsr_metronome").edit().putString("sound", VoiceCatalog.VOICES[2].key).apply()
        val soundKey = MetronomePlayer::class.java.getDeclaredField("soundKey").apply { isAccessible = true }
        val run = openIndoor(ActivityCatalog.treadmill)
        assertEquals(View.VISIBLE, run.treadmillPanel.visibility)
        val speed = (run.treadmillPanel.getChildAt(1) as ViewGroup)
        val incline = (run.treadmillPanel.getChildAt(2) as ViewGroup)
        repeat(4) { speed.getChildAt(1).performClick() }
        speed.getChildAt(0).performClick()
        repeat(2) { incline.getChildAt(1).performClick() }
        incline.getChildAt(0).performClick()
        assertEquals(1.5, service()!!.treadmillSpeedKmh, 1e-9)
        assertEquals(0.5, service()!!.inclinePct, 1e-9)
        assertEquals(app.getString(R.string.run_treadmill_setting, 1.5, 0.5), run.treadmillLabel.text.toString())
        // The treadmill's speed is the run's distance: 1.5 km/h for 12 s is 5 m.
        val before = service()!!.distanceMeters
        idle(12_000)
        assertEquals(5.0, service()!!.distanceMeters - before, 1.0)
        // The metronome, switched on and set to 150 spm on its slider, ticks every 400 ms.
        views(run.window.decorView, android.widget.Switch::class.java).single().performClick()
        val slider = views(run.window.decorView, android.widget.SeekBar::class.java).single()
        val x = slider.paddingLeft + (slider.width - slider.paddingLeft - slider.paddingRight) * 3f / 8
        val down = SystemClock.uptimeMillis()
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10f, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, 10f, 0))
        idle()
        assertEquals("150 spm", run.cadenceSourceView.text.toString())
        assertEquals(VoiceCatalog.VOICES[2].key, soundKey.get(service()!!.metronome))
        val ticks = shadowOf(Thread.getAllStackTraces().keys.filterIsInstance<android.os.HandlerThread>().single { it.name == "metronome" && it.isAlive }.looper)
        ticks.pause()
        ticks.runOneTask()
        val next = ticks.nextScheduledTaskTime
        ticks.runOneTask()
        assertEquals(400L, ticks.nextScheduledTaskTime.minus(next).toMillis())
        ticks.unPause()
        // The sound row, showing the stored sound, opens the picker; the second sound, used, is the one the service's player loads.
        val player = service()!!.metronome
        JobSteps.withText(run.window.decorView, app.getString(R.string.run_metro_sound_0466)).performClick()
        JobSteps.chooseItem(1)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(VoiceCatalog.VOICES[1].key, soundKey.get(player))
        assertNotEquals(0, player.streamId)
        assertNotEquals(null, JobSteps.withText(run.window.decorView, app.getString(R.string.run_metro_sound_0577)))
        // Finishing the run stops the player.
        JobSteps.finishRun(run)
        idle()
        assertEquals(0, player.streamId)
    }

    @Test
    fun anIndoorRowShowsItsTrainerControlsAndArcadePanel() {
        signIn(7103L)
        val run = openIndoor(ActivityCatalog.indoorRow)
        assertEquals(View.GONE, run.treadmillPanel.visibility)
        // The game panel is bound from the service's indoor experience.
        waitFor { run.arcadePanel.titleView.text.isNotEmpty() }
        assertEquals(View.VISIBLE, run.arcadePanel.visibility)
        assertEquals(View.VISIBLE, run.trainerButton.visibility)
        run.trainerButton.performClick()
        val trainer = shadowOf(app).nextStartedActivity
        assertEquals(TrainerControlActivity::class.java.name, trainer.component!!.className)
        assertEquals("rowing", trainer.getStringExtra("trainer_machine_kind"))
        assertTrue(trainer.getBooleanExtra("trainer_during_workout", false))
        assertNotEquals(0L, trainer.getLongExtra("local_run_id", 0L))
    }
}
