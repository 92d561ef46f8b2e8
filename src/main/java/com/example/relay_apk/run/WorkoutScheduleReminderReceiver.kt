package com.example.relay_apk.run

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.plan.PosterEditorStore
import app.plan.ScheduleJson
import app.plan.TrainingPlanUtils
import app.session.Account
import app.session.SessionManager
import app.session.TokenCallback
import app.workout.Appointment
import app.workout.ScheduleRunnable
import app.workout.StepRecord
import app.workout.WorkoutAppointments
import com.example.relay_apk.ui.DeferredActionTask
import com.example.relay_apk.ui.PreWorkoutScheduleActivity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Alarms of the training schedule: a booked session that is due (fpsr.run.WORKOUT_APPOINTMENT)
 * is checked against the training calendar, shows a reminder and is marked handled, after which
 * the next one is armed; the daily training
 * reminder (fpsr.plan.TRAINING_REMINDER) shows its own notification.
 */
class WorkoutScheduleReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "fpsr.run.WORKOUT_APPOINTMENT" -> {
                val account = Account.from(SessionManager(context)) ?: return
                val step = WorkoutAppointments.findActiveAppointment(context, intent)
                val app = context.applicationContext
                val pending = goAsync()
                // The first of the answer and the time limit marks the session handled and ends the
                // broadcast (with the schedule request cancelled); a later one does nothing.
                val stale = AtomicBoolean(false)
                val request = arrayOfNulls<PosterEditorStore>(1)
                val done = DeferredActionTask(stale, app, intent, account, request, pending, 9)
                if (step == null) {
                    Thread(done).start()
                    return
                }
                // The session's booking is read back from the training calendar first: the reminder
                // shows only while the service still holds it.
                val period = ScheduleJson.toSingaporeDate(Instant.now())
                request[0] = TrainingPlanUtils.fetchSchedule(SessionManager(app), account, period, object : TokenCallback {
                    override fun onToken(body: String?) {
                        Thread(ScheduleRunnable(stale, body, period, app, intent, account, done, step as Appointment)).start()
                    }

                    override fun onError(message: String?) {
                        done.run()
                    }
                })
                Handler(Looper.getMainLooper()).postDelayed(done, 9_000L)
            }
            "fpsr.plan.TRAINING_REMINDER" -> {
                if (!WorkoutAppointments.areNotificationsAllowed(context)) return
                val open = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
                notify(context, TRAINING_REMINDER_ID, context.getString(com.example.relay_apk.R.string.reminder_training_title),
                    context.getString(com.example.relay_apk.R.string.reminder_training_text), open)
            }
        }
    }

    companion object {
        const val NO_FLAGS = 0
        private const val APPOINTMENT_ID = 422178
        private const val TRAINING_REMINDER_ID = 422179
        private const val CHANNEL = "workout_reminders"

        /** Shows the reminder of a booked session; tapping it opens the schedule. */
        @JvmStatic
        fun showAppointmentNotification(context: Context, account: Account, step: StepRecord, note: String?) {
            val zone = runCatching { ZoneId.of(step.timezone) }.getOrDefault(ZoneId.systemDefault())
            val time = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
            val text = time.format(step.startsAt) + "–" + time.format(step.endsAt) + (note?.let { " · $it" } ?: "")
            notify(context, APPOINTMENT_ID, step.title, text, Intent(context, PreWorkoutScheduleActivity::class.java))
        }

        private fun notify(context: Context, id: Int, title: String, text: String, open: Intent) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            manager.createNotificationChannel(NotificationChannel(CHANNEL,
                context.getString(com.example.relay_apk.R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT))
            val content = PendingIntent.getActivity(context, id, open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            manager.notify(id, Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(content)
                .setAutoCancel(true)
                .build())
        }
    }
}
