package com.example.relay_apk.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.plan.PostRunFeedbackOutbox
import app.plan.SubmissionQueue
import app.upload.RunUploads
import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunEntity
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testsupport.Launcher

/** A finished run gets a note on the save screen and reaches the coach service with it. */
@RunWith(RobolectricTestRunner::class)
class SaveRunNoteTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun close() {
        Launcher.finishWork()
        AppDatabase.INSTANCE?.close()
        AppDatabase.INSTANCE = null
    }

    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * From the app's start (its periodic upload has run once, with nothing to upload yet; its next
     * run is 15 minutes on): the save screen of a finished run of sport as the recording service
     * leaves it when it stops, with 3 track points.
     */
    private fun openSaveScreen(uid: Long, token: String, sport: String): Triple<SaveRunActivity, Long, Long> {
        Launcher.signIn(uid, token)
        Launcher.launch()
        waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork("fpsr.pending-run-uploader").get()
            .single().let { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > System.currentTimeMillis() + 600_000 } }
        val dao = AppDatabase.getInstance(app).getRunDao()
        val owner = "user:$uid"
        val start = System.currentTimeMillis() - 1_900_000
        val id = runBlocking {
            val id = dao.insertRun(RunEntity(ownerNamespace = owner, startedAtEpochMs = start, endedAtEpochMs = start + 1_800_000,
                durationSeconds = 1_790, distanceMeters = 5_000.0, avgPaceSecPerKm = 358, workoutType = "free",
                sportType = sport, movingSeconds = 1_790))
            for (i in 0 until 3) dao.insertLocationPoint(LocationPointEntity(ownerNamespace = owner, runLocalId = id,
                tsEpochMs = start + i * 10_000L, lat = 30.0 + i * 0.0009, lng = 120.0, altitude = null, speed = null, accuracy = 5f))
            id
        }
        val screen = Robolectric.buildActivity(SaveRunActivity::class.java,
            Intent(app, SaveRunActivity::class.java).putExtra("local_run_id", id)).setup().get()
        waitFor { screen.runLoaded }
        return Triple(screen, id, start)
    }

    /** The run as the coach service holds it for the account with token. */
    private fun uploaded(token: String, id: Long, start: Long): JSONObject {
        val request = Request.Builder()
            .url("https://coach-backend.example/api/coach-svc/runs/by-client-id/" + RunUploads.clientRunId(id, start))
            .header("Authorization", "Bearer $token").build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    @Test
    fun aNoteIsSavedWithTheRunAndUploadedToTheCoachService() {
        // The account follows an adopted week with a session every day.
        CoachPlanJobTest.adoptDailyWeek(1003L, "save-token")
        val (screen, id, start) = openSaveScreen(1003L, "save-token", "running")
        val dao = AppDatabase.getInstance(app).getRunDao()
        screen.noteEditText.setText("  腿有点酸，下次慢一点 ")
        screen.saveNoteButton.performClick()
        waitFor { runBlocking { dao.getRun(id, "user:1003") }?.note == "腿有点酸，下次慢一点" }
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Note saved, it will sync to the cloud", ShadowToast.getTextOfLatestToast())

        // The saved note queues the account's pending-run upload in WorkManager; 30 s later, on the
        // connected phone, it uploads the run with its note.
        waitFor { WorkManager.getInstance(app).getWorkInfosByTag("fpsr.pending-run-uploader-account-bound").get()
            .any { it.state == WorkInfo.State.ENQUEUED } }
        shadowOf(Looper.getMainLooper()).idleFor(30, java.util.concurrent.TimeUnit.SECONDS)
        waitFor { runBlocking { dao.getRun(id, "user:1003") }?.syncState == "synced" }
        val run = runBlocking { dao.getRun(id, "user:1003") }!!

        val uploaded = uploaded("save-token", id, start)
        assertEquals(run.serverId, uploaded.getLong("id"))
        assertEquals("腿有点酸，下次慢一点", uploaded.getString("note"))
        assertEquals(5_000, uploaded.getInt("distance_m"))
        assertEquals(3, uploaded.getJSONObject("raw_payload").getJSONArray("points").length())

        // The post-run check-in of this run reports pain; a later run's reports none. Today's
        // session on the coach tab stays held until the service has the pain-free one.
        val checkIn = { saved: SaveRunActivity, body: Int ->
            waitFor { saved.actionButtonB.isEnabled }
            for (answer in intArrayOf(com.example.relay_apk.R.id.rpeEasy, com.example.relay_apk.R.id.fatigueLow, body)) {
                saved.findViewById<android.view.View>(answer).performClick()
            }
            saved.actionButtonB.performClick()
            assertEquals("Feedback saved", saved.checkinStatusView.text.toString())
        }
        val todayAction = {
            val shell = Launcher.launch() as MainShellActivity
            shell.tabLayout3.performClick()
            val labels = listOf("Accept and start", "Can start once pain recovery is confirmed")
            JobSteps.await { labels.contains(shell.findViewById<TextView>(com.example.relay_apk.R.id.today_action_btn)?.text?.toString()) }
            shell.findViewById<TextView>(com.example.relay_apk.R.id.today_action_btn).text.toString()
        }
        val queue = SubmissionQueue(PostRunFeedbackOutbox(app))
        checkIn(screen, com.example.relay_apk.R.id.bodyPain)
        waitFor { queue.loadEntries().isEmpty() }
        Launcher.finishWork()
        assertTrue(JobSteps.get("/coach/readiness/latest", "save-token").getDouble("pain_score") > 0)
        assertEquals("Can start once pain recovery is confirmed", todayAction())
        val picker = WorkoutPickerActivity.PlanRepository(app)
        assertTrue(picker.isBlocked(1003L))
        val later = runBlocking {
            dao.insertRun(RunEntity(ownerNamespace = "user:1003", startedAtEpochMs = start + 1_810_000, endedAtEpochMs = start + 1_870_000,
                durationSeconds = 60, distanceMeters = 200.0, avgPaceSecPerKm = 300, workoutType = "free",
                sportType = "running", movingSeconds = 60))
        }
        val laterScreen = Robolectric.buildActivity(SaveRunActivity::class.java,
            Intent(app, SaveRunActivity::class.java).putExtra("local_run_id", later)).setup().get()
        testsupport.CoachService.override("POST", "/coach/readiness") { "{}" }
        try {
            checkIn(laterScreen, com.example.relay_apk.R.id.bodyOk)
            // Its first sending is answered without the check-in.
            waitFor { queue.loadEntries().any { it.attempts > 0 } }
            assertEquals("Can start once pain recovery is confirmed", todayAction())
        } finally {
            testsupport.CoachService.override("POST", "/coach/readiness", null)
        }
        // The service takes check-ins again: the feedback upload sends this one at its first
        // attempt after its retry time (30 s on, by the phone's clock).
        val retryAt = queue.loadEntries().single().retryAt
        while (System.currentTimeMillis() < retryAt) Thread.sleep(100)
        for (i in 0 until 100) {
            if (queue.loadEntries().isEmpty()) break
            shadowOf(Looper.getMainLooper()).idleFor(30, java.util.concurrent.TimeUnit.SECONDS)
            Thread.sleep(50)
        }
        Launcher.finishWork()
        assertEquals("Accept and start", todayAction())
        // The workout picker hands today's session to the glasses again.
        assertEquals(false, picker.isBlocked(1003L))
    }

    /** A hike's save screen first asks which sports the service takes, then uploads the hike itself. */
    @Test
    fun aSavedHikeIsUploadedFromItsSaveScreen() {
        val (screen, id, start) = openSaveScreen(1004L, "hike-token", "hiking")
        waitFor { screen.capabilitiesResolved }
        waitFor { WorkManager.getInstance(app).getWorkInfosByTag("fpsr.pending-run-uploader-account-bound").get()
            .any { it.state == WorkInfo.State.ENQUEUED } }
        shadowOf(Looper.getMainLooper()).idleFor(30, java.util.concurrent.TimeUnit.SECONDS)
        val dao = AppDatabase.getInstance(app).getRunDao()
        waitFor { runBlocking { dao.getRun(id, "user:1004") }?.syncState == "synced" }
        assertEquals("hiking", uploaded("hike-token", id, start).getString("sport_type"))
    }

    /** A guest's run, opened from home's recent runs, is deleted from this device on its save screen. */
    @Test
    fun aGuestRunIsDeletedFromItsSaveScreen() {
        val dao = AppDatabase.getInstance(app).getRunDao()
        val start = System.currentTimeMillis() - 1_900_000
        val id = runBlocking {
            dao.insertRun(RunEntity(ownerNamespace = "guest:local", startedAtEpochMs = start, endedAtEpochMs = start + 1_800_000,
                durationSeconds = 1_790, distanceMeters = 3_000.0, avgPaceSecPerKm = 597, workoutType = "free",
                sportType = "running", movingSeconds = 1_790))
        }
        val login = Launcher.launch()
        login.findViewById<android.widget.CheckBox>(2131231280).isChecked = true
        login.findViewById<android.view.View>(com.example.relay_apk.R.id.login_guest_button).performClick()
        Launcher.follow()
        // The guest accepts the privacy policy and terms, then passes the onboarding.
        waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        JobSteps.click(Launcher.follow(), "Skip")
        val onboarding = Launcher.follow()
        JobSteps.click(onboarding, "I understand")
        JobSteps.click(onboarding, "Continue")
        JobSteps.click(Launcher.follow(), "Skip")
        val home = Launcher.follow()
        waitFor { JobSteps.withText(home.window.decorView, "3.00 km") != null }
        var row: android.view.View = JobSteps.withText(home.window.decorView, "3.00 km")
        while (!row.hasOnClickListeners()) row = row.parent as android.view.View
        row.performClick()
        val screen = Launcher.follow() as SaveRunActivity
        waitFor { screen.runLoaded && screen.shareButton.isEnabled }

        screen.shareButton.performClick()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { runBlocking { dao.getRun(id, "guest:local") } == null && screen.isFinishing }
    }
}
