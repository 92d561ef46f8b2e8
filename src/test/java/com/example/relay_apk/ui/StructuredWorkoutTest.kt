package com.example.relay_apk.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import app.upload.RunUploads
import app.workout.RunStateStore
import com.example.relay_apk.R
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.run.RunRecordingService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import testsupport.Launcher
import testsupport.waitFor
import testsupport.idle
import java.util.Locale

/** A workout built from segments is saved, then followed segment by segment while recording. */
@RunWith(RobolectricTestRunner::class)
class StructuredWorkoutTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun close() {
        AppDatabase.INSTANCE?.close()
        AppDatabase.INSTANCE = null
    }

    private fun button(activity: android.app.Activity, label: Int): Button {
        val text = activity.getString(label)
        val found = ArrayList<android.view.View>()
        activity.window.decorView.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT)
        return found.filterIsInstance<Button>().first()
    }

    @Test
    fun aBuiltWorkoutIsFollowedSegmentBySegmentAndReported() {
        Launcher.signIn(1002L, "workout-token")
        Launcher.launch()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)

        // Two 400 m intervals, saved from the builder.
        val builder = Robolectric.buildActivity(WorkoutBuilderActivity::class.java).setup().get()
        builder.nameInput.setText("2 × 400 米")
        button(builder, R.string.builder_add_interval).performClick()
        button(builder, R.string.builder_add_interval).performClick()
        button(builder, R.string.builder_save).performClick()
        assertTrue(builder.isFinishing)
        val workout = RunUploads.loadWorkouts(app).single { it.name == "2 × 400 米" }
        assertEquals(listOf(400.0, 400.0), workout.segments.map { it.targetValue })

        // Started from the workout list, as its item opens the run screen.
        val run = Robolectric.buildActivity(RunActivity::class.java,
            Intent(app, RunActivity::class.java).putExtra("workout_id", workout.id)).setup().get()
        run.startButton.performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(workout.id, start.getLongExtra("workout_id", 0L))
        waitFor { Launcher.service(RunRecordingService::class.java)?.runState == "running" }
        val service = Launcher.service(RunRecordingService::class.java)!!
        waitFor { service.localRunId > 0 }
        assertEquals("Stage 1/2 Interval run 400 m", service.spokenCues.last())
        // The live screen shows the segment under way.
        waitFor { run.workoutStageView.text.toString() == "Stage 1/2 Interval run 400 m" }
        // The device's speech engine finishes starting.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        // ~101 m steps, 10 s apart: the first interval ends after 4 steps, the second after 8.
        val manager = app.getSystemService(LocationManager::class.java)
        var lat = 30.0
        var time = System.currentTimeMillis()
        repeat(9) {
            idle(10)
            lat += 0.00091
            time += 10_000
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 120.0; accuracy = 10f; this.time = time
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            idle(1)
        }
        waitFor { service.workoutSegmentIndex == 2 }
        assertTrue(service.spokenCues.contains("Stage 2/2 Interval run 400 m"))
        assertEquals("Workout complete; you can end the recording", service.spokenCues.last())
        waitFor { run.workoutStageView.text.toString() == "Workout complete" }
        // The cues are spoken through Android's TTS engine.
        assertEquals(listOf("Stage 2/2 Interval run 400 m", "Workout complete; you can end the recording"), tts.spokenTextList.takeLast(2))
        assertEquals(workout.id, RunStateStore.loadRun(app, "user:1002")!!.workoutId)

        val id = service.localRunId
        JobSteps.finishRun(run)
        waitFor { service.finished }
        val saved = runBlocking { AppDatabase.getInstance(app).getRunDao().getRun(id, "user:1002") }!!
        assertEquals(800.0, saved.distanceMeters, 30.0)
        // The completed workout is queued as a training report for the coach, and leaves the outbox
        // once the coach service has taken it (WorkManager sends it, again after a backoff while
        // the recording still holds the sync).
        val outbox = app.getSharedPreferences("fpsr_training_completions", 0)
        val queued = outbox.all.values.joinToString()
        assertTrue(queued, queued.contains("\"workout_id\":${workout.id}") && queued.contains("completed"))
        waitFor { idle(5); !outbox.all.values.joinToString().contains("\"workout_id\":${workout.id}") }
    }
}
