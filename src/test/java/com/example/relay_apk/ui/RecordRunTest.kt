package com.example.relay_apk.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.workout.RunStateStore
import com.example.relay_apk.R
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.run.RunRecordingService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Launcher
import java.util.concurrent.TimeUnit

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

    private fun idle(seconds: Long = 0) {
        if (seconds > 0) shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the main looper and the database threads work until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            idle()
            Thread.sleep(5)
        }
    }

    private var lat = 30.0
    private var time = System.currentTimeMillis()

    /** Walks [count] fixes 100 m north, 10 s apart (at 10 m accuracy a step of up to 105 m in 10 s continues the track). */
    private fun walk(count: Int) {
        val manager = app.getSystemService(LocationManager::class.java)
        repeat(count) {
            idle(10)
            lat += 0.0009
            time += 10_000
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 120.0; accuracy = 10f; this.time = this@RecordRunTest.time
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            idle()
        }
    }

    /** The recording service that the system runs for the app. */
    private fun service() = Launcher.service(RunRecordingService::class.java)!!

    private fun startFromTheShell(): RunActivity {
        val shell = Launcher.launch()!!
        assertEquals(MainShellActivity::class.java, shell.javaClass)
        shell.findViewById<View>(R.id.runButton).performClick()
        val preflight = Launcher.follow() as SportPreflightActivity
        preflight.window.decorView.findViewWithTag<View>("preflight_start").performClick()
        val run = Launcher.follow() as RunActivity
        assertEquals("fpsr.run.START", shadowOf(app).nextStartedService.action)
        waitFor { Launcher.service(RunRecordingService::class.java)?.runState == "running" && service().localRunId > 0 }
        return run
    }

    @Test
    fun runStartedFromTheShellIsRecordedPausedResumedAndSaved() {
        val run = startFromTheShell()
        walk(10)
        waitFor { service().fixCount == 0 }
        assertEquals("running", run.runState)
        run.actionButton.performClick()
        idle()
        assertEquals("paused", service().runState)
        walk(5) // fixes while paused add no distance
        run.actionButton.performClick()
        idle()
        walk(10)
        val id = service().localRunId
        run.finishButton.performClick()
        idle()
        waitFor { shadowOf(run).nextStartedActivity?.component?.className == SaveRunActivity::class.java.name }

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
    }

    @Test
    fun runCutOffByARestartIsResumedFromItsJournal() {
        startFromTheShell()
        walk(6)
        waitFor { service().fixCount == 0 }
        idle(5) // the journal is written every 5 s
        val id = service().localRunId
        val distance = service().distanceMeters
        // The process dies: no stop action, the journal and the open row stay.
        app.stopService(Intent(app, RunRecordingService::class.java))
        idle()
        assertEquals(null, Launcher.service(RunRecordingService::class.java))
        val entry = RunStateStore.loadRun(app, owner)!!
        assertEquals(id, entry.runId)

        val screen = Robolectric.buildActivity(RunActivity::class.java, Intent(app, RunActivity::class.java)).setup().get()
        idle()
        screen.recover(entry)
        assertEquals("fpsr.run.RECOVER_PAUSED", shadowOf(app).allStartedServices.last().action)
        waitFor { Launcher.service(RunRecordingService::class.java)?.runState == "paused" }
        assertEquals(id, service().localRunId)
        assertEquals(distance, service().distanceMeters, 1.0)
        waitFor { screen.runState == "paused" }
        screen.actionButton.performClick()
        idle()
        assertEquals("running", service().runState)
    }
}
