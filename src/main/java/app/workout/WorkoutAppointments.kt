/*
 * Keeps per-account workout appointment records in one private preferences file and arms a single
 * broadcast alarm for the earliest unfinished, unhandled step. Scheduling commits the owner, the
 * step fingerprint and the authority (the SHA-256 hex of the account token) both to that file and
 * to the alarm intent. isValidAppointmentIntent later demands that all of them match, so
 * rescheduling voids intents for an older step. Handling a step appends its fingerprint to the
 * record's entries, so the next scheduling skips it. Separate helpers read virtual-pacer settings
 * and vet pacer summary JSON.
 */
package app.workout

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import compat.Permissions
import app.achievements.AppSupport
import app.backup.OwnerPreferences
import app.plan.JourneyStep
import app.plan.TrainingPlanUtils
import app.session.Account
import app.session.SessionManager
import com.example.relay_apk.run.WorkoutScheduleReminderReceiver
import com.example.relay_apk.ui.PreWorkoutScheduleActivity
import java.time.Instant
import org.json.JSONObject

object WorkoutAppointments {
    /**
     * Alias of openAppointmentStore; every call wraps the preferences in a new store object.
     */
    @JvmStatic
    fun getInstance(context: Context): OwnerScheduleStore = openAppointmentStore(context)

    @JvmStatic
    fun openAppointmentStore(context: Context): OwnerScheduleStore {
        // The same file also holds the active_* keys that scheduleAppointmentAlarm and
        // cancelAppointmentAlarm write directly.
        val preferences = context.applicationContext.getSharedPreferences(
            "fpsr_workout_appointments",
            Context.MODE_PRIVATE
        )
        return OwnerScheduleStore(PolicyPrefs(preferences))
    }

    @JvmStatic
    fun scheduleAppointmentAlarm(context: Context): Boolean {
        // Cancelling first clears any armed alarm and the active_* keys, so every false return
        // below leaves nothing armed.
        cancelAppointmentAlarm(context)
        val account = Account.from(SessionManager(context))
        if (account == null || !areNotificationsAllowed(context)) {
            cancelReminderNotification(context)
            return false
        }
        val schedule = openAppointmentStore(context).loadRecordOrDefault(account.userId)
        val now = Instant.now()
        val authority = TrainingPlanUtils.sha256Hex(account.token)
        // A record qualifies only if it is enabled, owned by this user and stamped with the
        // current token's authority. From it, the earliest-starting step that has not ended and
        // whose fingerprint is not in entries is chosen. Example: at 10:00, with unhandled steps
        // 09:30–10:30 and 11:00–12:00, the 09:30 step wins.
        val next = if (
            schedule.enabled &&
            schedule.id > 0 &&
            schedule.id == account.userId &&
            schedule.name == authority
        ) {
            (schedule.steps as List<StepRecord>)
                .filterTo(ArrayList()) { step ->
                    step.endsAt.isAfter(now) &&
                        !(schedule.entries as List<*>).contains(step.fingerprint)
                }
                .minByOrNull(StepRecord::startsAt)
        } else {
            null
        } ?: return false
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            ?: return false
        // commit is synchronous, so the keys are stored before the alarm exists; if the commit
        // fails, nothing is armed.
        val committed = context.applicationContext
            .getSharedPreferences("fpsr_workout_appointments", Context.MODE_PRIVATE)
            .edit()
            .putLong("active_owner", account.userId)
            .putString("active_fingerprint", next.fingerprint)
            .putString("active_authority", authority)
            .commit()
        if (!committed) return false
        val intent = Intent(context, WorkoutScheduleReminderReceiver::class.java)
            .setAction("fpsr.run.WORKOUT_APPOINTMENT")
            .putExtra("appointment_owner", account.userId)
            .putExtra("appointment_fingerprint", next.fingerprint)
            .putExtra("appointment_authority", authority)
        // The request code and action must match the PendingIntent in cancelAppointmentAlarm,
        // because extras do not count when intents are matched; FLAG_UPDATE_CURRENT puts the new
        // extras into the existing one.
        val pending = PendingIntent.getBroadcast(
            context,
            422200,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return try {
            // The trigger is never earlier than one second from now. In the example above the
            // 09:30 start has passed, so the alarm is due about a second later; it may fire while
            // the device is idle, though not at an exact time.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                maxOf(next.startsAt.toEpochMilli(), System.currentTimeMillis() + 1_000L),
                pending
            )
            true
        } catch (_: RuntimeException) {
            // A refused alarm rolls back the active keys and the posted reminder.
            cancelAppointmentAlarm(context)
            cancelReminderNotification(context)
            false
        }
    }

    @JvmStatic
    fun cancelAppointmentAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (alarmManager != null) {
            val pending = PendingIntent.getBroadcast(
                context,
                422200,
                Intent(context, WorkoutScheduleReminderReceiver::class.java)
                    .setAction("fpsr.run.WORKOUT_APPOINTMENT"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(pending)
        }
        context.applicationContext
            .getSharedPreferences("fpsr_workout_appointments", Context.MODE_PRIVATE)
            .edit()
            .remove("active_owner")
            .remove("active_fingerprint")
            .remove("active_authority")
            .commit()
    }

    /**
     * Flips the enabled flag of the user's stored record and copies its name, steps and entries
     * unchanged. Only enabling requires notification permission. A missing account or record, or a
     * save that fails or throws, cancels the alarm and reminder and returns false. On success the
     * method schedules or cancels to match and also calls CoachHelpers.scheduleSlowJogReminder.
     */
    @JvmStatic
    fun setReminderEnabled(
        activity: PreWorkoutScheduleActivity,
        enabled: Boolean
    ): Boolean {
        val account = Account.from(SessionManager(activity))
        if (enabled && !areNotificationsAllowed(activity)) {
            cancelAppointmentAlarm(activity)
            cancelReminderNotification(activity)
            return false
        }
        val committed = if (account == null) {
            false
        } else {
            val store = openAppointmentStore(activity)
            try {
                val current = store.loadRecord(account.userId)
                current != null && store.saveRecord(
                    JourneyStep(
                        account.userId,
                        current.name as String,
                        enabled,
                        ArrayList(current.steps as List<StepRecord>),
                        ArrayList(current.entries as List<*>)
                    )
                )
            } catch (_: Exception) {
                false
            }
        }
        return if (committed) {
            if (enabled) {
                // The scheduling result is ignored, so a saved enable reports true even when no
                // step qualifies for an alarm.
                scheduleAppointmentAlarm(activity)
            } else {
                cancelAppointmentAlarm(activity)
                cancelReminderNotification(activity)
            }
            CoachHelpers.scheduleSlowJogReminder(activity)
            true
        } else {
            cancelAppointmentAlarm(activity)
            cancelReminderNotification(activity)
            false
        }
    }

    @JvmStatic
    fun areNotificationsAllowed(context: Context): Boolean {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as? NotificationManager
        return manager?.areNotificationsEnabled() == true &&
            (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    Permissions.checkSelf(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                )
    }

    @JvmStatic
    fun cancelReminderNotification(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as? NotificationManager
        manager?.cancel(422178)
    }

    // Marks a due appointment as handled, then reschedules the next reminder.
    @JvmStatic
    fun markAppointmentHandled(context: Context, intent: Intent, account: Account) {
        // Validation comes first; a rejected intent neither changes the record nor reschedules.
        if (!isValidAppointmentIntent(context, intent, account)) return
        val fingerprint = intent.getStringExtra("appointment_fingerprint")
        val step = openAppointmentStore(context).loadRecordOrDefault(account.userId).stepWith(fingerprint)
        val now = Instant.now()
        // Marking happens only inside the step's window, start inclusive and end exclusive; a
        // 10:00–10:30 step handled at 10:30 is not marked.
        if (step != null && !now.isBefore(step.startsAt) && now.isBefore(step.endsAt)) {
            val store = openAppointmentStore(context)
            val authority = TrainingPlanUtils.sha256Hex(account.token)
            try {
                // The record is re-read and rechecked (enabled, current authority, window,
                // fingerprint not yet in entries), so this call never appends a fingerprint that
                // is already present. The saved copy keeps the steps and forces enabled to true.
                // Any exception is swallowed, so rescheduling still runs.
                val current = store.loadRecord(account.userId)
                if (current != null && current.enabled && current.name == authority) {
                    val currentStep = current.stepWith(fingerprint)
                    if (
                        currentStep != null &&
                        !now.isBefore(currentStep.startsAt) &&
                        now.isBefore(currentStep.endsAt) &&
                        !(current.entries as List<*>).contains(fingerprint)
                    ) {
                        val entries = ArrayList(current.entries as List<*>)
                        entries.add(fingerprint!!)
                        store.saveRecord(
                            JourneyStep(
                                account.userId,
                                authority,
                                true,
                                ArrayList(current.steps as List<StepRecord>),
                                entries
                            )
                        )
                    }
                }
            } catch (_: Exception) {
            }
        }
        // A step that has not yet ended keeps its notification; a missing or ended step clears it.
        if (step == null || !step.endsAt.isAfter(now)) {
            cancelReminderNotification(context)
        }
        // Rescheduling always runs; once the fingerprint is in entries, the alarm moves on to the
        // next unhandled step.
        scheduleAppointmentAlarm(context)
    }

    @JvmStatic
    fun findActiveAppointment(context: Context, intent: Intent): StepRecord? {
        val account = Account.from(SessionManager(context))
        // The validity check fails on a null account, so the account!! below cannot throw.
        if (!isValidAppointmentIntent(context, intent, account)) return null
        val fingerprint = intent.getStringExtra("appointment_fingerprint")
        val schedule = openAppointmentStore(context).loadRecordOrDefault(account!!.userId)
        val step = schedule.stepWith(fingerprint)
        val now = Instant.now()
        // Returns the step only while the record is enabled and carries the current authority, now
        // lies inside the step's window, and the fingerprint is not yet handled.
        return if (
            schedule.enabled &&
            schedule.name == TrainingPlanUtils.sha256Hex(account.token) &&
            step != null &&
            !now.isBefore(step.startsAt) &&
            now.isBefore(step.endsAt) &&
            !(schedule.entries as List<*>).contains(fingerprint)
        ) {
            step
        } else {
            null
        }
    }

    @JvmStatic
    fun isValidAppointmentIntent(
        context: Context,
        intent: Intent?,
        account: Account?
    ): Boolean {
        // The action must match and the account must be non-null and authorized. Then every stored
        // value must match: the owner in the intent, preferences and account; the fingerprint in
        // the intent and preferences; the authority in the intent, preferences and record. An
        // intent for a step whose fingerprint has since been replaced fails here.
        if (
            intent == null ||
            intent.action != "fpsr.run.WORKOUT_APPOINTMENT" ||
            account == null ||
            !account.isAuthorized(SessionManager(context))
        ) {
            return false
        }
        val fingerprint = intent.getStringExtra("appointment_fingerprint")
        val authority = TrainingPlanUtils.sha256Hex(account.token)
        val intentOwner = intent.getLongExtra("appointment_owner", 0L)
        val activePreferences = context.applicationContext
            .getSharedPreferences("fpsr_workout_appointments", Context.MODE_PRIVATE)
        return account.userId == intentOwner &&
            account.userId == activePreferences.getLong("active_owner", 0L) &&
            fingerprint != null &&
            fingerprint == activePreferences.getString("active_fingerprint", "") &&
            authority == intent.getStringExtra("appointment_authority") &&
            authority == activePreferences.getString("active_authority", "") &&
            authority == openAppointmentStore(context).loadRecordOrDefault(account.userId).name
    }

    @JvmStatic
    fun isPacerSummaryWithinDistance(summary: String?, distanceM: Double): Boolean {
        if (summary == null || distanceM.isInfinite() || distanceM.isNaN() || distanceM < 0.0) {
            return false
        }
        return try {
            // you_m may exceed the distance by at most 1 m: with distanceM 500.4, you_m 501 passes
            // and 502 fails. A missing key or bad JSON yields false.
            JSONObject(summary).getInt("you_m") <= distanceM + 1.0
        } catch (_: Exception) {
            false
        }
    }

    @JvmStatic
    fun loadPacerConfig(
        context: ContextWrapper,
        owner: String?,
        sport: String?
    ): PacingConfig {
        // Only running and trail_running have settings; trail_running, for example, reads
        // virtual_pacer_trail_running_mode. Any other sport, or null, gets the off/steady/0
        // default.
        val prefix = when (sport) {
            "running" -> "virtual_pacer"
            "trail_running" -> "virtual_pacer_trail_running"
            else -> null
        } ?: return PacingConfig("off", "steady", 0)
        // Settings are read only for the signed-in owner; otherwise the same default is returned.
        if (!AppSupport.isUserKey(owner) || !AppSupport.isCurrentUser(SessionManager(context), owner)) {
            return PacingConfig("off", "steady", 0)
        }
        val preferences = OwnerPreferences.getScopedPreferences(context, "fpsr_settings")
        val storedMode = preferences.getString(prefix + "_mode", "off")
        val storedLevel = preferences.getString(prefix + "_level", "steady")
        // Unknown or missing values fall back to off and steady, and the !! cannot fail because
        // the lists hold no null. The pace is passed through as stored, with a default of 0.
        val mode = if (listOf("off", "manual", "history").contains(storedMode)) storedMode!! else "off"
        val level = if (listOf("easy", "steady", "hard").contains(storedLevel)) storedLevel!! else "steady"
        val paceSec = preferences.getInt(prefix + "_pace_sec", 0)
        return PacingConfig(mode, level, paceSec)
    }

    // Returns the summary only when its keys and values are mutually consistent.
    @JvmStatic
    fun sanitizePacerSummary(maxActiveSec: Long, summary: String?): String? {
        if (summary == null || summary.length > 1024 || maxActiveSec <= 0L) return null
        return try {
            val json = JSONObject(summary)
            val keys = json.keys().asSequence().toSet()
            // The key set must equal these eleven keys exactly; an extra or missing key rejects
            // the summary.
            if (
                keys != setOf(
                    "version", "source", "target_pace_sec", "history_count",
                    "sample_active_sec", "you_m", "reference_m", "gap_m", "ahead", "even", "behind"
                )
            ) {
                return null
            }
            // Each typed getter throws on a missing or wrongly typed value, and the catch turns
            // that into null.
            val source = json.getString("source")
            val historyCount = json.getInt("history_count")
            val sampleActiveSec = json.getLong("sample_active_sec")
            val youM = json.getInt("you_m")
            val referenceM = json.getInt("reference_m")
            val ahead = json.getInt("ahead")
            val even = json.getInt("even")
            val behind = json.getInt("behind")
            if (json.getInt("version") != 1) return null
            val targetPaceSec = json.getInt("target_pace_sec")
            // Manual summaries need history_count 0 and history summaries need 1 to 5. gap_m must
            // equal you_m minus reference_m, so 1200 and 1150 require 50.
            if (
                targetPaceSec in 120..1800 &&
                (
                    (source == "manual" && historyCount == 0) ||
                        (source == "history" && historyCount in 1..5)
                    ) &&
                sampleActiveSec in 1L..maxActiveSec &&
                youM > 0 &&
                referenceM >= 0 &&
                json.getInt("gap_m") == youM - referenceM &&
                ahead >= 0 &&
                even >= 0 &&
                behind >= 0
            ) {
                // The three counts are summed as Long to avoid Int overflow and must total between
                // 1 and sample_active_sec: 30+10+20=60 passes for a 60 s sample. The original
                // string is returned, not re-serialized.
                val total = ahead.toLong() + even + behind
                if (total in 1L..sampleActiveSec) summary else null
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /** The step of a record with this fingerprint; steps are handled by fingerprint, not by plan session id. */
    private fun JourneyStep.stepWith(fingerprint: String?): StepRecord? =
        (steps as List<StepRecord>).firstOrNull { it.fingerprint == fingerprint }
}
