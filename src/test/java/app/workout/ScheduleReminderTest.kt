package app.workout

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.plan.JourneyStep
import app.plan.TrainingPlanUtils
import com.example.relay_apk.run.WorkoutScheduleReminderReceiver
import com.example.relay_apk.ui.PreWorkoutScheduleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Launcher
import java.time.Instant
import java.time.temporal.ChronoUnit

/** A booked session of the plan: its reminder, switched on from the schedule screen, is armed, rings, notifies once and arms the next. */
@RunWith(RobolectricTestRunner::class)
class ScheduleReminderTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun step(id: String, start: Instant): Appointment {
        val end = start.plus(1, ChronoUnit.HOURS)
        val fingerprint = "$id:1:1:$start:$end:Asia/Shanghai"
        return Appointment(id, "Tempo 5 km", "Asia/Shanghai", 1L, 1L, start, end, fingerprint)
    }

    @Test
    fun dueSessionRingsOnceAndTheNextIsArmed() {
        Launcher.signIn(1001L, "reminder-token")
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val due = step("ps_" + "a".repeat(24), now.minus(1, ChronoUnit.MINUTES))
        val next = step("ps_" + "b".repeat(24), now.plus(1, ChronoUnit.DAYS))
        val authority = TrainingPlanUtils.sha256Hex("reminder-token")
        val store = WorkoutAppointments.openAppointmentStore(app)
        assertTrue(store.saveRecord(JourneyStep(1001L, authority, false, arrayListOf<StepRecord>(due, next), arrayListOf<String>())))

        // The reminder is switched on from the schedule screen.
        val screen = Robolectric.buildActivity(PreWorkoutScheduleActivity::class.java).setup().get()
        screen.reminderSwitch.performClick()
        assertTrue(screen.reminderSwitch.isChecked)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.nextScheduledAlarm
        assertNotNull(alarm)
        val ring = android.content.Intent(shadowOf(alarm!!.operation).savedIntent)
        assertEquals(due.fingerprint, ring.getStringExtra("appointment_fingerprint"))

        WorkoutScheduleReminderReceiver().onReceive(app, ring)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, shown.size)
        assertEquals("Tempo 5 km", shadowOf(shown[0]).contentTitle)
        // The handled session is stored and the reminder of the next one is armed (its alarm is set
        // from the receiver's worker thread, which Robolectric's alarm manager does not record, so
        // the alarm's own markers are read).
        val markers = app.getSharedPreferences("fpsr_workout_appointments", Context.MODE_PRIVATE)
        val until = System.currentTimeMillis() + 5_000
        while (markers.getString("active_fingerprint", null) != next.fingerprint && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(listOf(due.fingerprint), store.loadRecordOrDefault(1001L).entries as List<*>)
        assertEquals(next.fingerprint, markers.getString("active_fingerprint", null))
        // The same alarm again finds the session handled and shows nothing new.
        assertNull(WorkoutAppointments.findActiveAppointment(app, ring))
    }
}
