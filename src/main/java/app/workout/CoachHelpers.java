package app.workout;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import app.achievements.AppSupport;
import app.backup.OwnerPreferences;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.AdaptationRequest;
import app.route.SportType;
import app.session.Account;
import app.session.SessionManager;
import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.run.WorkoutScheduleReminderReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Helpers around a workout: the recording state of {@link RunRecordingService}, the sport mode,
 * the daily training reminder, pace and effort estimates, voice and locale choice, formatting and
 * the indoor game report kept for a run.
 */
public final class CoachHelpers {
    /** Preset durations (minutes) offered for a stationary session. */
    public static final int[] STAGE_TARGETS_MINUTES = {10, 15, 20, 30, 45};
    /** Fixed guides of the warm-up and stretch stages. */
    public static final guide.RequestBuilder WARMUP_STAGE = new guide.RequestBuilder("热身", "动态拉伸 5 分钟，逐步提高心率",
            "原地高抬腿、开合跳、弓步走和手臂绕环各做 30–60 秒，让身体微微出汗再开始正式训练。");
    public static final guide.RequestBuilder STRETCH_STAGE = new guide.RequestBuilder("拉伸", "静态拉伸 5 分钟，放松主要肌群",
            "依次拉伸小腿、大腿前后侧、臀部和髋部，每个动作保持 20–30 秒，呼吸放松，不要弹振。");

    static final String REMINDER_PREFS = "fpsr_plan_reminder";
    static final String REMINDER_CHANNEL = "fpsr_training_reminder";
    static final String REMINDER_ACTION = "fpsr.plan.TRAINING_REMINDER";
    static final int REMINDER_REQUEST = 422201;
    static final String PROMPT_PREFS = "fpsr_reminder_prompt";
    static final String GAME_REPORT_PREFS = "fpsr_game_reports";

    private CoachHelpers() {}

    // ---- recording state ----

    public static boolean isServiceRunning() { return RunRecordingService.isServiceRunning(); }
    public static boolean isBusy() { return RunRecordingService.isServiceRunning(); }
    public static boolean isRecordingPaused() { return RunRecordingService.isPaused(); }
    public static boolean isRunActive() { return RunRecordingService.isRunActive(); }
    public static boolean isRecording() { return RunRecordingService.hasActiveRecording(); }
    public static boolean hasActiveRun() { return RunRecordingService.hasActiveRecording(); }
    public static boolean isRunInProgress() { return RunRecordingService.hasActiveRecording(); }
    public static boolean isRunRecording() { return RunRecordingService.hasActiveRecording(); }
    public static boolean isStoppingFor(String owner) { return RunRecordingService.isStoppingFor(owner); }

    /** "running", "paused" or null for the owner's workout in the recording service. */
    public static String getRunState(String owner) {
        return owner == null ? null : RunRecordingService.currentState(owner);
    }

    public static String getSessionOwner(String owner) { return getRunState(owner); }

    /** Local run id of the owner's recording, 0 when the service records nothing for it. */
    public static long getLocalRunId(String owner) {
        return owner == null ? 0L : RunRecordingService.startedAt(owner);
    }

    public static long getRecordedRunStartMs(String owner) { return getLocalRunId(owner); }

    /** The route the owner's running recording follows, or null. */
    public static RouteControlTarget snapshotActiveRecording(String owner) {
        RunRecordingService service = RunRecordingService.instance;
        if (service == null || owner == null || !"running".equals(getRunState(owner))) return null;
        app.route.RunningRouteState meta = service.activityMeta;
        if (meta == null) return null;
        app.route.RouteRecord guidance = meta.buildProgress(owner, service.activityKey(), SystemClock.elapsedRealtime(), true);
        return guidance == null ? null : new RouteControlTarget(guidance, service.sessionKey, service.localRunId, service.startTime);
    }

    /**
     * A control request (pause, resume, finish or discard) for the shown run, null unless the run,
     * its owner and its session are known and the owner is the signed-in user. It carries the owner
     * (sessionId), the user (adaptationType, sent as terminal_token), the run's session (actionId),
     * its local id (previousRevision) and the recording's start (createdAtNanos, sent as
     * started_at_ms), as the run screen and its dialogs send them.
     */
    public static AdaptationRequest createControlRequest(long localRunId, String owner, String userKey,
                                                         String sessionId) {
        if (localRunId <= 0L || owner == null || sessionId == null || !owner.equals(userKey)) return null;
        RunRecordingService service = RunRecordingService.instance;
        long startedAt = service != null && owner.equals(service.runId) ? service.startTime : 0L;
        return new AdaptationRequest(owner, userKey, sessionId, localRunId, startedAt);
    }

    /** True when the stats name exactly the run recorded as discarded by this screen. */
    public static boolean matchesDiscarded(String recordedOwner, String recordedSession, long recordedLocalRunId,
                                           String owner, String session, long localRunId) {
        return recordedOwner != null && recordedSession != null && localRunId > 0L
                && recordedOwner.equals(owner) && recordedSession.equals(session)
                && recordedLocalRunId == localRunId;
    }

    /** Starts the service, false when the platform refuses it. */
    public static boolean startServiceSafely(Context context, Intent intent) {
        try {
            return context.startService(intent) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void launchCurrentWorkoutUi(Context context) { launchCurrentWorkoutUi(context, null); }

    /**
     * Opens the live workout screen, with the given boolean extra set when named: the run screen
     * while a workout records, else the indoor showcase on the current sport's machine.
     */
    public static void launchCurrentWorkoutUi(Context context, String flagExtra) {
        Intent intent = new Intent(context, RunRecordingService.hasActiveRecording() ? com.example.relay_apk.ui.RunActivity.class
                : com.example.relay_apk.ui.IndoorExhibitionActivity.class).putExtra("trainer_machine_kind", getCurrentSportMode(context))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (flagExtra != null) intent.putExtra(flagExtra, true);
        context.startActivity(intent);
    }

    // ---- account and sport mode ----

    public static Account currentAccount(Context context) {
        return Account.fromSession(new SessionManager(context));
    }

    public static String currentUserKey(SessionManager session) { return AppSupport.currentUserKey(session); }

    public static boolean isCurrentUser(SessionManager session, String key) { return AppSupport.isCurrentUser(session, key); }

    /** The signed-in user's id, 0 for the guest or nobody. */
    public static long getActiveUserId(Context context) {
        Account account = currentAccount(context);
        return account == null ? 0L : account.userId;
    }

    public static boolean isSameNonBlank(String a, String b) {
        return a != null && !a.trim().isEmpty() && a.equals(b);
    }

    /** The sport the current owner works out in, "running" until another is chosen. */
    public static String getCurrentSportMode(Context context) {
        String stored = OwnerPreferences.getScopedPreferences(context, "fpsr_settings").getString("sport_mode", null);
        // Rowing is a sport mode too (the indoor rower), though no route sport.
        String sport = "rowing".equals(stored) ? stored : SportType.normalizeSport(stored);
        return sport == null ? "running" : sport;
    }

    public static String preferredSport(Context context) { return getCurrentSportMode(context); }

    /** Saves the sport for the owner, refused when the owner is no longer the current user. */
    public static boolean saveSportMode(Context context, String ownerKey, String sport) {
        if ((SportType.normalizeSport(sport) == null && !"rowing".equals(sport))
                || !AppSupport.isCurrentUser(new SessionManager(context), ownerKey)) return false;
        return OwnerPreferences.getScopedPreferences(context, "fpsr_settings").edit()
                .putString("sport_mode", sport).commit();
    }

    public static void openLocationSettings(Activity activity, boolean appDetails) {
        Intent intent = appDetails
                ? new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null))
                : new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException ignored) {
            // No settings screen to open.
        }
    }

    /** Explains "allow all the time" and opens the app's permission page. */
    public static void showBackgroundLocationGuide(Activity activity) {
        new android.app.AlertDialog.Builder(activity)
                .setTitle(LanguageStrings.translate("后台定位", "Background location"))
                .setMessage(LanguageStrings.translate(
                        "锁屏或切到后台时继续记录轨迹，需要在系统设置中把位置权限设为“始终允许”。",
                        "To keep recording the track while the screen is off, set location access to \"Allow all the time\" in settings."))
                .setNegativeButton(LanguageStrings.translate("取消", "Cancel"), null)
                .setPositiveButton(LanguageStrings.translate("去设置", "Settings"),
                        (dialog, which) -> openLocationSettings(activity, true))
                .show();
    }

    // ---- daily training reminder ----

    public static ReminderStore getScheduleStore(Context context) {
        return new ReminderStore(new PolicyPrefs(context.getApplicationContext()
                .getSharedPreferences(REMINDER_PREFS, Context.MODE_PRIVATE)));
    }

    public static ReminderSchedule getReminderSchedule(Context context) {
        long owner = getActiveUserId(context);
        ReminderSchedule schedule = owner > 0 ? getScheduleStore(context).loadState(owner) : null;
        return schedule != null ? schedule : ReminderSchedule.forId(owner);
    }

    /** Keeps only the owner's reminder record, so another account's plan never rings. */
    public static void migrateScheduleToOwner(Context context, long owner) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(REMINDER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String own = ReminderStore.key(owner);
        for (String key : prefs.getAll().keySet()) {
            if (!key.equals(own)) editor.remove(key);
        }
        editor.commit();
    }

    public static void createReminderChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(REMINDER_CHANNEL,
                LanguageStrings.translate("训练提醒", "Training reminders"), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Stores the daily reminder time of the signed-in user, switched on or off, and arms or
     * cancels its alarm.
     */
    public static void reconcileRunState(Context context, int hour, int minute, boolean enabled) {
        long owner = getActiveUserId(context);
        if (owner <= 0) return;
        boolean saved = getScheduleStore(context).setSchedule(owner, hour, minute, enabled);
        if (saved && enabled) scheduleSlowJogReminder(context);
        else cancelSlowJogAlarm(context);
    }

    /** Arms the next reminder of the signed-in user's schedule, or cancels it when off. */
    public static void scheduleSlowJogReminder(Context context) {
        long owner = getActiveUserId(context);
        ReminderSchedule schedule = owner > 0 ? getScheduleStore(context).loadState(owner) : null;
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (schedule == null || !schedule.enabled || alarms == null) {
            cancelSlowJogAlarm(context);
            return;
        }
        LocalDateTime next = LocalDate.now().atTime(schedule.hour, schedule.minute);
        if (!next.isAfter(LocalDateTime.now())) next = next.plusDays(1);
        long at = next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        try {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, reminderIntent(context, owner));
        } catch (RuntimeException e) {
            cancelSlowJogAlarm(context);
        }
    }

    public static void cancelSlowJogAlarm(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms != null) alarms.cancel(reminderIntent(context, 0L));
    }

    /** Cancels the alarm only while it still belongs to the owner (the signed-in user). */
    public static void cancelAlarmIfOwned(Context context, long owner) {
        if (owner > 0 && owner == getActiveUserId(context)) cancelSlowJogAlarm(context);
    }

    private static PendingIntent reminderIntent(Context context, long owner) {
        Intent intent = new Intent(context, WorkoutScheduleReminderReceiver.class).setAction(REMINDER_ACTION);
        if (owner > 0) intent.putExtra("reminder_owner", owner);
        return PendingIntent.getBroadcast(context, REMINDER_REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---- post-run prompt to switch the reminder on (owner-scoped) ----

    /** Whether the prompt was shown or dismissed, and the suggested time (hour, minute). */
    public static final class PromptState {
        public final boolean shown;
        public final boolean dismissed;
        public final int current;
        public final int target;

        PromptState(boolean shown, boolean dismissed, int current, int target) {
            this.shown = shown;
            this.dismissed = dismissed;
            this.current = current;
            this.target = target;
        }
    }

    private static SharedPreferences promptPrefs(Context context) {
        String owner = AppSupport.currentUserKey(new SessionManager(context));
        return context.getApplicationContext().getSharedPreferences(
                PROMPT_PREFS + "_" + (owner == null ? "signed_out" : owner.replace(':', '_')), Context.MODE_PRIVATE);
    }

    public static PromptState promptState(Context context) {
        SharedPreferences prefs = promptPrefs(context);
        ReminderSchedule schedule = getReminderSchedule(context);
        int hour = schedule.enabled ? schedule.hour : prefs.getInt("hour", 19);
        int minute = schedule.enabled ? schedule.minute : prefs.getInt("minute", 0);
        return new PromptState(prefs.getBoolean("shown", false) || schedule.enabled,
                prefs.getBoolean("dismissed", false), hour, minute);
    }

    /** Time of a prompt waiting to be shown, 0 when none waits. */
    public static long pendingTimestamp(Context context) {
        return promptPrefs(context).getLong("pending_at", 0L);
    }

    public static void markHandled(Context context, long pendingAt) {
        SharedPreferences prefs = promptPrefs(context);
        if (prefs.getLong("pending_at", 0L) == pendingAt) {
            prefs.edit().remove("pending_at").putBoolean("shown", true).commit();
        }
    }

    /** Marks the prompt answered, so it is not offered again. */
    public static void clearPrompt(Context context) {
        promptPrefs(context).edit().remove("pending_at").putBoolean("shown", true).commit();
    }

    /** Cancels the delayed delivery of a waiting prompt. */
    public static final class PromptScheduler {
        final Context context;

        PromptScheduler(Context context) { this.context = context.getApplicationContext(); }

        public void cancel(long pendingAt) {
            AlarmManager alarms = context.getSystemService(AlarmManager.class);
            if (alarms == null) return;
            Intent intent = new Intent(context, WorkoutScheduleReminderReceiver.class)
                    .setAction(REMINDER_ACTION + ".PROMPT").setData(Uri.parse("fpsr-prompt:" + pendingAt));
            alarms.cancel(PendingIntent.getBroadcast(context, REMINDER_REQUEST + 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    public static PromptScheduler scheduler(Context context) { return new PromptScheduler(context); }

    // ---- in-flight run record ----

    /** A stage snapshot can be frozen only when it is a JSON object of the same run. */
    public static boolean isParseable(WorkoutRecoveryEntry entry, String stageSnapshot) {
        if (entry == null || stageSnapshot == null || stageSnapshot.isEmpty()) return false;
        try {
            new JSONObject(stageSnapshot);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Finalizing a recorded run ends its in-flight record; true when the record is gone. */
    public static boolean deliverPrompt(Context context, WorkoutRecoveryEntry entry) {
        return RunStateStore.INSTANCE.getRunPrefs(context).edit()
                .remove(RunStateStore.INSTANCE.ownerKey(entry.ownerNamespace)).commit();
    }

    /** Whether an update stamped updatedAt still fits a run started at startedAt with activeSeconds. */
    public static boolean isTimeWithinTolerance(long now, long startedAt, long updatedAt, long activeSeconds) {
        if (startedAt <= 0 || updatedAt < startedAt || updatedAt > now + 60_000L) return false;
        // Active time can't exceed the wall-clock span (five seconds of slack).
        return activeSeconds * 1000L <= updatedAt - startedAt + 5_000L;
    }

    // ---- pace and effort ----

    /** Pace (s/km) for a distance over active seconds, null without both. */
    public static Double computeEtaSeconds(double distanceMeters, long activeSeconds) {
        if (!(distanceMeters > 0) || activeSeconds <= 0) return null;
        return activeSeconds / (distanceMeters / 1000.0);
    }

    /** GPS speed in km/h, null when missing, stale (over 5 s), inaccurate or above maxAccuracy. */
    public static Double toKmhIfValid(float speed, long ageMillis, float accuracy, float maxAccuracy) {
        if (!Float.isFinite(speed) || speed < 0f || ageMillis < 0 || ageMillis > 5_000L
                || !Float.isFinite(accuracy) || accuracy <= 0f || accuracy > maxAccuracy) return null;
        return speed * 3.6;
    }

    /** The pacer dialog's levels: easy, steady and hard run at 0.90, 1.00 and 1.06 times the target speed. */
    private static int levelAdjusted(int paceSecPerKm, String level) {
        switch (level == null ? "steady" : level) {
            case "easy": return Math.round(paceSecPerKm / 0.90f);
            case "hard": return Math.round(paceSecPerKm / 1.06f);
            default: return paceSecPerKm;
        }
    }

    /** The pacer target from a manual base pace (2:00–20:00 per km), adjusted to the level. */
    public static PaceTarget buildManualEstimate(int manualPaceSec, String level) {
        if (manualPaceSec < 120 || manualPaceSec > 1200) return null;
        return new PaceTarget(levelAdjusted(manualPaceSec, level), "manual", 0);
    }

    /** The pacer target from the median of past speeds (km/h), null without a usable one. */
    public static PaceTarget buildHistoryEstimate(String level, List<Double> speedsKmh) {
        ArrayList<Double> usable = new ArrayList<>();
        for (Double speed : speedsKmh) {
            if (speed != null && Double.isFinite(speed) && speed >= 3.0 && speed <= 30.0) usable.add(speed);
        }
        if (usable.isEmpty()) return null;
        Collections.sort(usable);
        int n = usable.size();
        double median = n % 2 == 1 ? usable.get(n / 2) : (usable.get(n / 2 - 1) + usable.get(n / 2)) / 2;
        int pace = (int) Math.round(3600.0 / median);
        return new PaceTarget(levelAdjusted(pace, level), "history", n);
    }

    /** "ahead", "behind" or "even": within ten seconds of the target pace counts as even. */
    public static String paceStatus(int gapMeters, int paceSecPerKm) {
        double tolerance = paceSecPerKm > 0 ? 10_000.0 / paceSecPerKm : 0.0;
        if (gapMeters > tolerance) return "ahead";
        if (gapMeters < -tolerance) return "behind";
        return "even";
    }

    public static double clampFinite15(double value) { return clampFinite(value, 0.0, 15.0); }
    public static double clampFinite25(double value) { return clampFinite(value, 0.0, 25.0); }

    private static double clampFinite(double value, double min, double max) {
        if (!Double.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    /** A number within [min, max], otherwise null (JSON null when put). */
    public static Object boundedDouble(Object value, double min, double max) {
        if (!(value instanceof Number)) return JSONObject.NULL;
        double d = ((Number) value).doubleValue();
        return Double.isFinite(d) && d >= min && d <= max ? d : JSONObject.NULL;
    }

    /** Copies a whole number within [0, max] from extras into target; anything else is left out. */
    /** The same copy into a map (the rower telemetry block of a TelemetrySnapshot). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void copyBoundedLong(Map target, Map<String, ?> extras, String key, long max) {
        Object value = extras.get(key);
        if (!(value instanceof Number)) return;
        double d = ((Number) value).doubleValue();
        if (!Double.isFinite(d) || d < 0 || d > max || d != Math.rint(d)) return;
        target.put(key, (long) d);
    }

    public static void copyBoundedLong(JSONObject target, Map<String, ?> extras, String key, long max) {
        Object value = extras.get(key);
        if (!(value instanceof Number)) return;
        double d = ((Number) value).doubleValue();
        if (!Double.isFinite(d) || d < 0 || d > max || d != Math.rint(d)) return;
        try {
            target.put(key, (long) d);
        } catch (JSONException ignored) {
            // A finite whole number is always accepted.
        }
    }

    /** True when the reading was taken within maxAgeMs of the activity clock. */
    public static boolean isFreshReading(double value, long readingTime, long activityClock, double maxAgeMs) {
        return Double.isFinite(value) && readingTime >= 0 && activityClock >= readingTime
                && activityClock - readingTime <= maxAgeMs;
    }

    /** A live target counts for three seconds after it was taken. */
    public static boolean isWithinWindow(long timestamp, long activityClock) {
        return isFreshReading(0.0, timestamp, activityClock, 3000.0);
    }

    /** When the power reading of a HUD data frame was observed, -1 when absent. */
    public static long getPowerObservedAtMs(JSONObject data) {
        return data.optLong("powerObservedAtElapsedMs", -1L);
    }

    /** Session minutes within 1–180; the planned value wins when given. */
    public static int normalizeDurationMinutes(int minutes, Integer planned) {
        int value = planned != null ? planned : minutes;
        return value >= 1 && value <= 180 ? value : 30;
    }

    // ---- formatting ----

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatDuration(long seconds) {
        if (seconds < 0) seconds = 0;
        long h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    public static String formatPace(int secPerKm) { return formatPace(secPerKm, true); }

    /** "m:ss" per km, or per mile when not metric; "--" without a pace. */
    public static String formatPace(int secPerKm, boolean metric) {
        if (secPerKm <= 0) return "--";
        long sec = metric ? secPerKm : Math.round(secPerKm * 1.609344);
        return String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60);
    }

    /** A speed (km/h) or distance (km) shown with one decimal, in miles when not metric. */
    public static String formatDistance(double km, boolean metric) {
        if (!Double.isFinite(km)) return "--";
        return String.format(Locale.ROOT, "%.1f", metric ? km : km / 1.609344);
    }

    /** Title and subtitle of the live coach card. */
    public static final class PromptCard {
        public final String title;
        public final String subtitle;

        PromptCard(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    public static PromptCard buildPromptCard(Context context, boolean running, boolean paused, String stageType,
                                             int targetZoneHigh, boolean zoneVisible, int zoneNow,
                                             String feeling, long feelingAgeMs) {
        String lang = LanguageText.getLocaleTag(context);
        String title;
        if (paused) title = LanguageText.pickByLanguagePrefix(lang, "已暂停", "Paused", "一時停止中", "En pause");
        else if (!running) title = LanguageText.pickByLanguagePrefix(lang, "准备开始", "Ready", "準備完了", "Prêt");
        else if (stageType != null) title = LanguageText.getPhaseLabel(stageType, lang);
        else title = LanguageText.pickByLanguagePrefix(lang, "运动中", "In progress", "運動中", "En cours");
        String subtitle;
        if (zoneVisible && zoneNow > 0) {
            subtitle = targetZoneHigh > 0
                    ? String.format(Locale.ROOT, "Z%d / Z%d", zoneNow, targetZoneHigh)
                    : String.format(Locale.ROOT, "Z%d", zoneNow);
        } else if (feeling != null && feelingAgeMs >= 0 && feelingAgeMs <= 10 * 60_000L) {
            int feelingText = context.getResources().getIdentifier("run_feeling_" + feeling, "string", context.getPackageName());
            subtitle = feelingText != 0 ? context.getString(feelingText) : feeling;
        } else {
            subtitle = "";
        }
        return new PromptCard(title, subtitle);
    }

    /** Stand-in coach line for a heart-rate source that is not trusted. */
    public static String buildMessage(String kind, String detail, String localeTag) {
        switch (kind) {
            case "high":
                return LanguageText.pickByLanguagePrefix(localeTag, "心率偏高，放慢一点", "Heart rate is high, ease off a little",
                        "心拍数が高めです。少しペースを落としましょう", "Fréquence cardiaque élevée, ralentissez un peu");
            case "cadence":
                return LanguageText.pickByLanguagePrefix(localeTag, "保持步频，步子小一点", "Keep your cadence, shorter steps",
                        "ピッチを保ち、歩幅を小さく", "Gardez votre cadence, des pas plus courts");
            default:
                return LanguageText.pickByLanguagePrefix(localeTag, "保持当前节奏", "Keep your current rhythm",
                        "今のリズムを保ちましょう", "Gardez votre rythme");
        }
    }

    /** A coach line built locally when the heart-rate source can't be trusted. */
    public static String localForUntrusted(String eventType, String reason, Integer km, String localeTag) {
        if (km != null && km > 0) {
            return LanguageText.pickByLanguagePrefix(localeTag, "已完成 " + km + " 公里，保持节奏",
                    km + " km done, keep it steady", km + " km 完了、このペースで", km + " km effectués, gardez le rythme");
        }
        return buildMessage("high_hr".equals(eventType) || "high".equals(reason) ? "high" : "neutral", reason, localeTag);
    }

    // ---- locale and voice ----

    /** 0 Chinese (also unknown), 1 English, 2 Japanese, 3 French. */
    public static int localeIndex(String languageTag) { return LanguageText.getLanguageLevel(languageTag); }

    /** One of the coach locales: zh-CN, en-US, ja-JP or fr-FR. */
    public static String normalizeLocale(String localeTag) {
        return LanguageText.toLocaleTag(LanguageText.matchLanguage(localeTag));
    }

    public static boolean isSupportedLocale(String localeTag) {
        if (localeTag == null || localeTag.isEmpty()) return false;
        String language = Locale.forLanguageTag(localeTag.replace('_', '-')).getLanguage();
        return language.equals("zh") || language.equals("en") || language.equals("ja") || language.equals("fr");
    }

    /** The coach locale of a tag; throws IllegalArgumentException for one the coach can't speak. */
    public static String normalizeLanguageTag(String languageTag) {
        if (!isSupportedLocale(languageTag)) throw new IllegalArgumentException("unsupported language: " + languageTag);
        return normalizeLocale(languageTag);
    }

    /** Coach text in the language; Chinese text is kept for Chinese, otherwise translated. */
    public static String localizeCoachText(String message, String localeTag) {
        if (message == null) return null;
        if (localeIndex(localeTag) == 0) return message;
        return LanguageStrings.translateWithFallback(LanguageText.matchLanguage(localeTag), message, message);
    }

    public static boolean voiceMatchesLanguage(Voice voice, String localeTag) {
        if (voice == null || localeTag == null) return false;
        Locale wanted = Locale.forLanguageTag(normalizeLocale(localeTag));
        Locale locale = voice.getLocale();
        return locale != null && wanted.getLanguage().equals(locale.getLanguage())
                && (wanted.getCountry().isEmpty() || locale.getCountry().isEmpty()
                        || wanted.getCountry().equals(locale.getCountry()));
    }

    /** The voice the coach speaks with: mainland Chinese first, then a male or standard voice, the higher quality, the name. */
    @SuppressWarnings("unchecked")
    public static Voice selectPreferredVoice(Set<Voice> voices) {
        if (voices.isEmpty()) return null;
        return java.util.Collections.min(voices,
                new VoiceComparator(new VoiceComparator(new VoiceComparator(new SortComparator(1), 0), 2), 1));
    }

    /** Sets the language (and the best matching voice) on the engine; true when it took. */
    public static boolean applyTtsVoice(TextToSpeech tts, String localeTag) {
        Locale locale = Locale.forLanguageTag(normalizeLocale(localeTag));
        int result = tts.setLanguage(locale);
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) return false;
        Set<Voice> voices = tts.getVoices();
        if (voices != null) {
            ArrayList<Voice> matching = new ArrayList<>();
            for (Voice voice : voices) if (voiceMatchesLanguage(voice, localeTag)) matching.add(voice);
            Voice voice = selectPreferredVoice(new java.util.HashSet<>(matching));
            if (voice != null) tts.setVoice(voice);
        }
        return voiceMatchesLanguage(tts.getVoice(), localeTag) || tts.getVoice() == null;
    }

    public static boolean applySpeechLanguage(TextToSpeech tts, String localeTag) { return applyTtsVoice(tts, localeTag); }

    /** The identity the ride renderer shows progress for: the owner key, or "" when none. */
    public static String toIdentity(String userKey) { return userKey == null ? "" : userKey; }

    // ---- indoor game report of a run ----

    private static SharedPreferences gameReports(Context context) {
        return context.getApplicationContext().getSharedPreferences(GAME_REPORT_PREFS, Context.MODE_PRIVATE);
    }

    private static String gameReportKey(String owner, long localRunId, long startedAtMs) {
        return owner + "|" + localRunId + "|" + startedAtMs;
    }

    /** The stored report of the run, null when none or when it no longer matches the run. */
    public static VirtualRunReport findStoredGameReport(Context context, RunEntity run) {
        if (!VirtualRunReport.isValidRun(run)) return null;
        VirtualRunReport report = readGameReport(context, run.getOwnerNamespace(), run.getLocalId(), run.getStartedAtEpochMs());
        return report != null && report.endedAtMs == run.getEndedAtEpochMs() ? report : null;
    }

    public static VirtualRunReport gameResultFor(Context context, RunEntity run) {
        return run == null ? null : findStoredGameReport(context, run);
    }

    /** The report stored for the owner's run, null when there is none. */
    public static VirtualRunReport loadGameReport(long localRunId, long startedAtMs, Context context, String owner) {
        if (localRunId <= 0 || !AppSupport.isGuestOrLocalUser(owner)) return null;
        return readGameReport(context, owner, localRunId, startedAtMs);
    }

    private static VirtualRunReport readGameReport(Context context, String owner, long localRunId, long startedAtMs) {
        String raw = gameReports(context).getString(gameReportKey(owner, localRunId, startedAtMs), null);
        if (raw == null) return null;
        try {
            VirtualRunReport report = new VirtualRunReport(new JSONObject(raw));
            return owner.equals(report.owner) && report.localRunId == localRunId
                    && report.startedAtMs == startedAtMs ? report : null;
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /** Keeps the game report of a finished indoor run under its owner, run id and start. */
    public static boolean saveGameReport(Context context, VirtualRunReport report) {
        return gameReports(context).edit().putString(gameReportKey(report.owner, report.localRunId, report.startedAtMs),
                report.toJson().toString()).commit();
    }

    /** Removes the report of a deleted run; true when nothing of it remains. */
    public static boolean retireGameReport(long localRunId, long startedAtMs, Context context, String owner) {
        return gameReports(context).edit().remove(gameReportKey(owner, localRunId, startedAtMs)).commit();
    }

    static long now() { return Instant.now().toEpochMilli(); }
}
