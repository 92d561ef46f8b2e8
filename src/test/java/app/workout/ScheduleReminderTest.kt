/*
 * Exercises the pre-workout schedule screen end to end against CoachService. post sends an
 * authorized JSON POST and parses the reply. adoptDailyPlan creates a draft with seven days a week
 * and then adopts it, and openSchedule goes from My devices to the schedule screen and waits for
 * its plan. The first test changes a session on the service behind the open screen and expects the
 * candidate times to be refused. The second books two sessions, fires the first reminder alarm,
 * and cancels one booking. Both answer the entitlements request as paid and clear that override in
 * finally.
 */
package app.workout

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.example.relay_apk.R
import com.example.relay_apk.ui.JobSteps
import com.example.relay_apk.ui.PreWorkoutScheduleActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.CoachService
import testsupport.Launcher
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * The training schedule from the app's start: two sessions of the adopted plan are booked from
 * candidate times, shown, and the first one's reminder rings at its time, once.
 */
@RunWith(RobolectricTestRunner::class)
class ScheduleReminderTest {
    /**
     * The Robolectric application gives the tests string resources, permission grants and system
     * services.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * This is a blocking call whose response is closed by use. The body is read as a JSON object,
     * so a reply without a body or without JSON throws.
     */
    private fun post(path: String, body: JSONObject, token: String): JSONObject =
        OkHttpClient().newCall(Request.Builder().url("https://coach-backend.example/api/coach-svc$path")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute()
            .use { JSONObject(it.body!!.string()) }

    /** Adopts, as the account with token, a plan of daily sessions of minutes from weekStart on the coach service. */
    private fun adoptDailyPlan(token: String, weekStart: String, minutes: Int) {
        // With days_per_week 7 and session_minutes set, every day gets a session of that many
        // minutes. The returned draft id is needed for the adopt call.
        val draft = post("/coach/plan/drafts", JSONObject().put("domain", "running").put("week_start", weekStart)
            .put("answers", JSONObject().put("days_per_week", 7).put("session_minutes", minutes)), token)
        // The adopt call passes revision 1, which is also the expected_revision the first test
        // sends when it changes a session.
        post("/coach/plan/drafts/" + draft.getString("id") + "/adopt", JSONObject().put("revision", 1), token)
    }

    /** Me → My devices → Push settings → Session reminders, once the schedule has read the plan. */
    private fun openSchedule(): PreWorkoutScheduleActivity {
        val devices = JobSteps.openMyDevices()
        JobSteps.click(devices, app.getString(R.string.push_settings_button))
        val push = JobSteps.follow<Activity>(devices)
        JobSteps.click(push, app.getString(R.string.push_settings_session_reminders))
        val screen = JobSteps.follow<PreWorkoutScheduleActivity>(push)
        // The screen loads the plan after it opens, and callers read plan.slots right away, so
        // this wait is needed.
        JobSteps.await { screen.plan != null }
        return screen
    }

    /**
     * The latest dialog is either a platform TimePickerDialog or an AppCompat AlertDialog. These
     * are unrelated types, so each needs its own cast to reach getButton.
     */
    private fun dialogButton(which: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog is TimePickerDialog) dialog.getButton(which).performClick()
        else (dialog as AlertDialog).getButton(which).performClick()
    }

    @Test
    fun candidatesForASessionChangedElsewhereAreNotOffered() {
        Launcher.signIn(1003L, "candidate-token")
        // Dates are taken in Asia/Shanghai so that "tomorrow" matches the plan's days.
        val now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"))
        // The plan starts tomorrow, so the first slot read below is tomorrow's session.
        adoptDailyPlan("candidate-token", now.toLocalDate().plusDays(1).toString(), 30)
        // The paid entitlement is what lets the screen make candidates for account 1003.
        CoachService.override("GET", "/me/ai-entitlements") { JobSteps.paid(1003L) }
        try {
            val screen = openSchedule()
            val root = screen.window.decorView
            // Meanwhile another device moves tomorrow's session within its day (a new revision).
            val tomorrow = (screen.plan!!.slots as List<app.plan.WorkoutSlot>).first()
            // expected_revision 1 matches the adopted plan, so the change is accepted on the
            // service while the open screen still holds the old revision.
            post("/coach/plan/sessions/" + tomorrow.key + "/action", JSONObject().put("action", "reschedule")
                .put("expected_revision", 1).put("scheduled_date", tomorrow.day.toString()), "candidate-token")
            JobSteps.click(screen, app.getString(R.string.schedule_make_candidates))
            // Candidates built from the stale plan fail validation and this message is shown. The
            // next lines check that no candidate plan is kept and that no confirm button appears.
            JobSteps.await { JobSteps.text(root).contains("候选响应未通过校验，请重新生成") }
            assertTrue(JobSteps.text(root), JobSteps.text(root).contains("候选响应未通过校验，请重新生成"))
            assertNull(screen.candidatePlan)
            assertNull(JobSteps.withText(root, app.getString(R.string.schedule_confirm_booking)))
        } finally {
            CoachService.override("GET", "/me/ai-entitlements", null)
        }
    }

    @Test
    fun twoBookedSessionsAreShownAndTheFirstRemindsAtItsTime() {
        Launcher.signIn(1001L, "reminder-token")
        // The reminder can post its notification only with this permission granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Today's session must fit before midnight (Asia/Shanghai, the plan's zone): close to it, tomorrow's and the
        // day after's sessions are booked from 08:00 instead, and the first one's alarm is checked for its time.
        val now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"))
        // From 23:35 on there is too little of today left for a 20-minute session inside a window
        // ending at 23:59. For example, at 23:30 a session at 23:30–23:50 still fits.
        val late = now.hour == 23 && now.minute >= 35
        // The first booked day, today or tomorrow, depending on late.
        val day = if (late) now.plusDays(1) else now
        // A plan of 20-minute sessions every day from that day, adopted on the coach service.
        adoptDailyPlan("reminder-token", day.toLocalDate().toString(), 20)
        CoachService.override("GET", "/me/ai-entitlements") { JobSteps.paid(1001L) }
        try {
            val screen = openSchedule()
            val root = screen.window.decorView
            assertTrue(JobSteps.text(root), JobSteps.text(root).contains("No sessions booked yet"))
            screen.reminderSwitch.performClick()
            assertTrue(screen.reminderSwitch.isChecked)

            // Today and tomorrow (or tomorrow and the day after), from this minute (or 08:00) to the end of the day.
            val keep = setOf(day.dayOfWeek.value, day.plusDays(1).dayOfWeek.value)
            // The loop variable shadows the outer day. The chip of each of the other five weekdays
            // is clicked by its label at index day − 1, so weekday 3 gives "Wed".
            for (day in 1..7) if (day !in keep) JobSteps.withText(root, listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")[day - 1]).performClick()
            JobSteps.click(screen, app.getString(R.string.schedule_window_start_prefix))
            (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(if (late) 8 else now.hour, if (late) 0 else now.minute)
            dialogButton(DialogInterface.BUTTON_POSITIVE)
            JobSteps.click(screen, app.getString(R.string.schedule_window_end_prefix))
            (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(23, 59)
            dialogButton(DialogInterface.BUTTON_POSITIVE)
            JobSteps.click(screen, app.getString(R.string.schedule_make_candidates))
            JobSteps.await { JobSteps.withText(root, app.getString(R.string.schedule_confirm_booking)) != null }
            // Exactly two candidates are expected, one for each kept day.
            assertEquals(JobSteps.text(root), 2, (screen.candidatePlan!!.value as List<*>).size)
            JobSteps.click(screen, app.getString(R.string.schedule_confirm_booking))
            JobSteps.await { JobSteps.text(ShadowDialog.getLatestDialog().window!!.decorView).contains(app.getString(R.string.schedule_confirm_times_title)) }
            assertTrue(JobSteps.text(ShadowDialog.getLatestDialog().window!!.decorView).contains(app.getString(R.string.schedule_confirm_times_title)))
            dialogButton(DialogInterface.BUTTON_POSITIVE)
            // Splitting on the cancel text gives one piece more than the number of times it
            // appears, so 3 pieces mean two booked sessions.
            JobSteps.await { JobSteps.text(root).split(app.getString(R.string.schedule_cancel_booking_confirm)).size == 3 }
            assertEquals(JobSteps.text(root), 3, JobSteps.text(root).split(app.getString(R.string.schedule_cancel_booking_confirm)).size)

            // The first session's alarm rings at its start.
            val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
            // The appointment store holds account 1001's record, whose steps are the booked
            // sessions in order.
            val first = WorkoutAppointments.openAppointmentStore(app).loadRecordOrDefault(1001L).steps as List<StepRecord>
            assertEquals(2, first.size)
            // When late, the first session is the next morning, so only the alarm's trigger time
            // is compared with its start.
            if (late) assertEquals(first[0].startsAt.toEpochMilli(), alarm.triggerAtTime)
            else {
                // Otherwise the test waits in real time until the trigger time, which is derived
                // from the current minute.
                while (System.currentTimeMillis() < alarm.triggerAtTime) Thread.sleep(100)
                // The alarm's intent is copied before sending, so the same ring can be looked up
                // again afterwards.
                val ring = android.content.Intent(shadowOf(alarm.operation).savedIntent)
                // Sending the PendingIntent plays the part of the alarm firing.
                alarm.operation!!.send()
                val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
                // The ring counts as handled once a notification is posted and the appointment is
                // no longer active.
                JobSteps.await { notifications.allNotifications.isNotEmpty() && WorkoutAppointments.findActiveAppointment(app, ring) == null }
                // Only the first session has rung, so exactly one notification carrying its title
                // is expected.
                assertEquals(1, notifications.allNotifications.size)
                assertEquals(first[0].title, shadowOf(notifications.allNotifications[0]).contentTitle)
                // The same alarm again finds the session handled.
                assertNull(WorkoutAppointments.findActiveAppointment(app, ring))
            }

            // One booking is cancelled; its session stays in the plan.
            JobSteps.withText(root, app.getString(R.string.schedule_cancel_booking_confirm)).performClick()
            assertTrue(JobSteps.text(ShadowDialog.getLatestDialog().window!!.decorView).contains(app.getString(R.string.schedule_cancel_booking_title)))
            dialogButton(DialogInterface.BUTTON_POSITIVE)
            // Two pieces after the split mean one booking remains after the cancellation.
            JobSteps.await { JobSteps.text(root).split(app.getString(R.string.schedule_cancel_booking_confirm)).size == 2 }
            assertEquals(JobSteps.text(root), 2, JobSteps.text(root).split(app.getString(R.string.schedule_cancel_booking_confirm)).size)
        } finally {
            // Clearing the override lets later requests get the service's own entitlement answer
            // again.
            CoachService.override("GET", "/me/ai-entitlements", null)
        }
    }
}
