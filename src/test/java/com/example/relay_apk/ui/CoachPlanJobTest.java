package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.CoachService;
import testsupport.Launcher;

/** The training plan: four answers make a draft, a sentence changes it, and the adopted week is shown. */
@RunWith(RobolectricTestRunner.class)
public class CoachPlanJobTest {
    /** The runs of a test are kept in its own database. */
    @org.junit.After
    public void closeDatabase() {
        if (com.example.relay_apk.db.AppDatabase.INSTANCE != null) com.example.relay_apk.db.AppDatabase.INSTANCE.close();
        com.example.relay_apk.db.AppDatabase.INSTANCE = null;
    }

    @Test
    public void aPlanIsBuiltChangedAdoptedAndViewed() throws Exception {
        Launcher.signIn(6201L, "plan-token");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        CoachService.override("GET", "/me/ai-entitlements", body -> JobSteps.paid(6201L));
        try {
            // From the coach tab, which shows this week: the plan starts on its Monday and holds today.
            LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
            CoachPlanBuilderActivity builder = draftFromAnswers(shell);
            View screen = builder.getWindow().getDecorView();
            assertTrue(JobSteps.text(screen), JobSteps.text(screen).contains("第 1 周 · " + monday));
            assertTrue(JobSteps.text(screen), JobSteps.text(screen).contains("轻松跑 · 45 min"));
            assertTrue(JobSteps.text(screen), JobSteps.text(screen).contains("你的意愿 6 次 × 45 分钟（共 270 分钟）"));

            // A refinement in the user's words.
            builder.refineInput.setText("   ");
            JobSteps.click(builder, "Send change");
            JobSteps.await(() -> JobSteps.text(screen).contains("请写 1–300 字想调整的内容"));
            assertTrue(JobSteps.text(screen).contains("请写 1–300 字想调整的内容"));
            builder.refineInput.setText("每次 30 分钟");
            JobSteps.click(builder, "Send change");
            JobSteps.await(() -> JobSteps.text(screen).contains("每次训练改为 30 分钟"));
            assertTrue(JobSteps.text(screen), JobSteps.text(screen).contains("轻松跑 · 30 min"));
            assertTrue(JobSteps.text(screen), JobSteps.text(screen).contains("Me: 每次 30 分钟"));

            JobSteps.click(builder, "Adopt this training block");
            // The dialog's title starts with the same word, so the confirm button is taken by its role and its label checked.
            android.widget.Button adopt = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            assertEquals(builder.getString(com.example.relay_apk.R.string.coach_plan_adopt_confirm), adopt.getText().toString());
            adopt.performClick();
            JobSteps.click(builder, "View this week's schedule");
            SubScreenActivity plan = JobSteps.follow(builder);
            JobSteps.await(() -> JobSteps.text(plan.getWindow().getDecorView()).contains("Easy run"));
            assertTrue(JobSteps.text(plan.getWindow().getDecorView()).contains("Easy run"));
            assertEquals(LocalDate.now().toString(), todaySession("plan-token").getString("scheduled_date"));

            // Back in the app's coach tab, today's session is skipped, then moved two days on.
            MainShellActivity again = (MainShellActivity) Launcher.launch();
            again.tabLayout3.performClick();
            View tab = again.getWindow().getDecorView();
            JobSteps.await(() -> JobSteps.withText(tab, "Skip") != null && JobSteps.withText(tab, "Skip").isEnabled());
            String today = todaySession("plan-token").getString("plan_session_id");
            JobSteps.withText(tab, "Skip").performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            JobSteps.await(() -> "skipped".equals(session("plan-token", today).optString("status")));
            assertEquals("skipped", session("plan-token", today).optString("status"));
            JobSteps.await(() -> JobSteps.withText(tab, "Reschedule") != null && ((View) JobSteps.withText(tab, "Reschedule").getParent()).isEnabled());
            ((View) JobSteps.withText(tab, "Reschedule").getParent()).performClick();
            LocalDate later = LocalDate.now().plusDays(2);
            android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(later.getYear(), later.getMonthValue() - 1, later.getDayOfMonth());
            picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
            JobSteps.await(() -> later.toString().equals(session("plan-token", today).optString("scheduled_date")));
            assertEquals(later.toString(), session("plan-token", today).optString("scheduled_date"));
            TextView status = tab.findViewById(com.example.relay_apk.R.id.today_status_text);
            JobSteps.await(() -> "Action saved".contentEquals(status.getText()));
            assertEquals("Action saved", status.getText().toString());
        } finally {
            CoachService.override("GET", "/me/ai-entitlements", null);
        }
    }

    /** Coach tab → the plan builder. */
    public static CoachPlanBuilderActivity openBuilder(MainShellActivity shell) {
        shell.tabLayout3.performClick();
        JobSteps.await(() -> shell.findViewById(com.example.relay_apk.R.id.iv_filter) != null);
        shell.findViewById(com.example.relay_apk.R.id.iv_filter).performClick();
        return JobSteps.follow(shell);
    }

    /** Coach tab → the plan builder, and a draft made there from the four answers. */
    private static CoachPlanBuilderActivity draftFromAnswers(MainShellActivity shell) {
        CoachPlanBuilderActivity builder = openBuilder(shell);
        JobSteps.click(builder, "Start planning");
        JobSteps.click(builder, "Build endurance");
        JobSteps.click(builder, "6");
        JobSteps.click(builder, "Next");
        // One day off, so that today trains: Sunday when today is Monday, else Monday.
        JobSteps.click(builder, LocalDate.now().getDayOfWeek() == DayOfWeek.MONDAY ? "Sun" : "Mon");
        JobSteps.click(builder, "Next");
        JobSteps.click(builder, "Generate the training block");
        JobSteps.await(() -> JobSteps.text(builder.getWindow().getDecorView()).contains("第 1 周"));
        return builder;
    }

    @Test
    public void planningAgainWithAnotherGoalDeletesTheDraftWhenAsked() throws Exception {
        Launcher.signIn(6206L, "plan-token-6");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        CoachService.override("GET", "/me/ai-entitlements", body -> JobSteps.paid(6206L));
        try {
            CoachPlanBuilderActivity builder = draftFromAnswers(shell);
            String draft = builder.draftPlan.planId;
            JobSteps.click(builder, "Plan again with another goal");
            JobSteps.click(builder, "Lose fat and tone up");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            JobSteps.await(() -> builder.draftPlan == null);
            assertTrue(JobSteps.text(builder.getWindow().getDecorView()), JobSteps.text(builder.getWindow().getDecorView()).contains("服务端草稿和问答已删除"));
            assertFalse(JobSteps.get("/coach/plan/drafts/" + draft, "plan-token-6").has("id"));
        } finally {
            CoachService.override("GET", "/me/ai-entitlements", null);
        }
    }

    /** Today's session of the running plan on the coach service stand-in ({} without one). */
    private static JSONObject todaySession(String token) {
        try {
            return JobSteps.get("/coach/plan/today?domain=running", token).optJSONObject("session") == null ? new JSONObject()
                    : JobSteps.get("/coach/plan/today?domain=running", token).getJSONObject("session");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The session with that id in this week's running plan on the coach service stand-in ({} without one). */
    private static JSONObject session(String token, String id) {
        try {
            org.json.JSONArray sessions = JobSteps.get("/coach/plan?domain=running", token).getJSONObject("plan").getJSONArray("sessions");
            for (int i = 0; i < sessions.length(); i++) {
                if (id.equals(sessions.getJSONObject(i).getString("plan_session_id"))) return sessions.getJSONObject(i);
            }
            return new JSONObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void todaysStateFilledInOnTheCompanionCoachIsSavedAndReadBack() throws Exception {
        Launcher.signIn(6203L, "companion-token");
        CompanionCoachActivity coach = openCompanionCoach((MainShellActivity) Launcher.launch());
        JobSteps.click(coach, "亲自填写今日完整状态");
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String[] answers = {"睡眠 0–10", "7", "疲劳 0–10", "3", "酸痛 0–10", "2", "疼痛 0–10", "0", "可用时间 5–240 分钟", "45"};
        for (int i = 0; i < answers.length; i += 2) field(form, answers[i]).setText(answers[i + 1]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View screen = coach.getWindow().getDecorView();
        JobSteps.await(() -> JobSteps.text(screen).contains("今日本人填写"));
        assertTrue(JobSteps.text(screen), JobSteps.text(screen).contains("睡眠 7 / 疲劳 3"));
        assertEquals(45, JobSteps.get("/coach/readiness/latest", "companion-token").getInt("available_minutes"));
    }

    /** Coach tab → its companion coach. */
    public static CompanionCoachActivity openCompanionCoach(MainShellActivity shell) {
        shell.tabLayout3.performClick();
        shell.findViewById(com.example.relay_apk.R.id.today_modes).performClick();
        return (CompanionCoachActivity) Launcher.follow();
    }

    /** The form field whose hint is hint. */
    private static TextView field(View view, String hint) {
        if (view instanceof android.widget.EditText && hint.contentEquals(((TextView) view).getHint())) return (TextView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            TextView found = field(((android.view.ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    /** A weekly draft that the service suggests for next week is offered as a card on the plan tab. */
    @Test
    public void aSuggestedWeeklyDraftIsOfferedOnThePlanTab() throws Exception {
        Launcher.signIn(6203L, "plan-token-3");
        String monday = LocalDate.now().with(DayOfWeek.MONDAY).toString();
        JSONObject draft = post("/coach/plan/drafts", new JSONObject().put("domain", "running")
                .put("week_start", monday).put("answers", new JSONObject().put("days_per_week", 3)), "plan-token-3");
        String next = LocalDate.parse(monday).plusWeeks(1).toString();
        post("/coach/plan/drafts/" + draft.getString("id") + "/adopt", new JSONObject().put("revision", 1), "plan-token-3");
        String plan = JobSteps.get("/coach/plan?sport_type=running", "plan-token-3")
                .put("suggested_draft", new JSONObject().put("draft_id", "weekly_auto_1").put("revision", 2)
                        .put("domain", "running").put("source", "automatic_weekly").put("requires_adoption", true)
                        .put("week_start", next)).toString();
        CoachService.override("GET", "/coach/plan", body -> plan);
        try {
            MainShellActivity shell = (MainShellActivity) Launcher.launch();
            shell.tabLayout3.performClick();
            JobSteps.await(() -> shell.findViewById(com.example.relay_apk.R.id.adjust_card) != null
                    && shell.findViewById(com.example.relay_apk.R.id.adjust_card).getVisibility() == View.VISIBLE);
            assertTrue(JobSteps.text(shell.findViewById(com.example.relay_apk.R.id.adjust_card)).contains(next));
        } finally {
            CoachService.override("GET", "/coach/plan", null);
        }
    }

    /** POST body to path on the coach service stand-in as the account with token. */
    private static JSONObject post(String path, JSONObject body, String token) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("https://coach-backend.example/api/coach-svc" + path)
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build()).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    /** Signs in with location granted and adopts a week from this Monday with a session every day. */
    static void adoptDailyWeek(long userId, String token) throws Exception {
        Launcher.signIn(userId, token);
        org.robolectric.Shadows.shadowOf(Launcher.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject draft = post("/coach/plan/drafts", new JSONObject().put("domain", "running")
                .put("week_start", LocalDate.now().with(DayOfWeek.MONDAY).toString())
                .put("answers", new JSONObject().put("days_per_week", 7).put("session_minutes", 30)), token);
        post("/coach/plan/drafts/" + draft.getString("id") + "/adopt", new JSONObject().put("revision", 1), token);
    }

    /** Home → prepare the run on the treadmill → the workout picker. */
    private static WorkoutPickerActivity openPicker(MainShellActivity shell) {
        shell.findViewById(com.example.relay_apk.R.id.id_01b5).performClick();
        JobSteps.await(() -> org.robolectric.Shadows.shadowOf(shell).peekNextStartedActivity() != null);
        SportPreflightActivity preflight = JobSteps.follow(shell);
        JobSteps.click(preflight, preflight.getString(com.example.relay_apk.R.string.preflight_back_treadmill));
        return JobSteps.follow(preflight);
    }

    @Test
    public void todaysAcceptedSessionStartsFromThePicker() throws Exception {
        // Today's session of the adopted week is accepted on another device.
        adoptDailyWeek(6204L, "plan-token-4");
        post("/coach/plan/sessions/" + todaySession("plan-token-4").getString("plan_session_id") + "/action",
                new JSONObject().put("action", "accept").put("expected_revision", 1), "plan-token-4");

        WorkoutPickerActivity picker = openPicker((MainShellActivity) Launcher.launch());
        JobSteps.click(picker, picker.getString(com.example.relay_apk.R.string.workout_picker_start_today));
        JobSteps.await(() -> org.robolectric.Shadows.shadowOf(picker).peekNextStartedActivity() != null);
        Intent run = org.robolectric.Shadows.shadowOf(picker).getNextStartedActivity();
        assertEquals(RunActivity.class.getName(), run.getComponent().getClassName());
        assertEquals(LocalDate.now().getDayOfWeek() == DayOfWeek.SUNDAY ? "lsd" : "easy", run.getStringExtra("workout_type_key"));
        assertTrue(run.hasExtra("plan_session"));
    }

    @Test
    public void slowJogPickedFromTheWorkoutListRunsIndoors() throws Exception {
        Launcher.signIn(6207L, "picker-token");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(com.example.relay_apk.R.id.id_044e).performClick();
        WorkoutPickerActivity picker = JobSteps.follow(shell);
        JobSteps.click(picker, "🌿  超慢跑");
        // Its guide sheet opens first; its start button starts it.
        JobSteps.withText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                picker.getString(com.example.relay_apk.R.string.picker_start_this)).performClick();
        Intent run = org.robolectric.Shadows.shadowOf(picker).getNextStartedActivity();
        assertEquals("slow_jog", run.getStringExtra("workout_type_key"));
        assertTrue(run.getBooleanExtra("indoor", false));
    }

    @Test
    public void theAcceptAndStartLabelAcceptsAndStartsTodaysSession() throws Exception {
        MainShellActivity shell = acceptTodaysSession(6205L, "plan-token-5");
        assertEquals("accepted", todaySession("plan-token-5").getString("status"));
        Intent run = org.robolectric.Shadows.shadowOf(shell).getNextStartedActivity();
        assertEquals(RunActivity.class.getName(), run.getComponent().getClassName());
        assertTrue(run.hasExtra("plan_session"));
        // The workout picker now offers today's plan.
        WorkoutPickerActivity picker = openPicker((MainShellActivity) Launcher.launch());
        String startToday = picker.getString(com.example.relay_apk.R.string.workout_picker_start_today);
        JobSteps.await(() -> JobSteps.withText(picker.getWindow().getDecorView(), startToday) != null);
        assertTrue(JobSteps.withText(picker.getWindow().getDecorView(), startToday) != null);
    }

    /** Adopts a daily week, then taps "Accept and start" on the coach tab; gives the shell once it started the next screen. */
    private static MainShellActivity acceptTodaysSession(long userId, String token) throws Exception {
        adoptDailyWeek(userId, token);
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout3.performClick();
        View tab = shell.getWindow().getDecorView();
        JobSteps.await(() -> JobSteps.withText(tab, "Accept and start") != null);
        // The label sits inside the control that takes its taps.
        ((View) JobSteps.withText(tab, "Accept and start").getParent()).performClick();
        JobSteps.await(() -> org.robolectric.Shadows.shadowOf(shell).peekNextStartedActivity() != null);
        return shell;
    }

    /** Accepts and starts today's session from the coach tab, then starts the run on the run screen that opens. */
    private static RunActivity startTodaysSession(long userId, String token) throws Exception {
        MainShellActivity shell = acceptTodaysSession(userId, token);
        RunActivity run = JobSteps.follow(shell);
        run.startButton.performClick();
        JobSteps.await(() -> "running".equals(run.runState) && recorder() != null && recorder().localRunId > 0);
        assertEquals("running", run.runState);
        return run;
    }

    /** The recording service that the system runs for the app. */
    private static com.example.relay_apk.run.RunRecordingService recorder() {
        return Launcher.service(com.example.relay_apk.run.RunRecordingService.class);
    }

    /**
     * Waits (the looper's clock a second a step, so that WorkManager's retries come) until the
     * stand-in's session id of the account with token has status, then gives the report the
     * stand-in keeps for the run (localId, startedAt) of that session: asked again under its
     * execution id, the stand-in answers with the report it holds.
     */
    private static JSONObject reportedAs(String status, String token, String id, long localId, long startedAt) throws Exception {
        // The stand-in is asked every ten looper seconds: each question holds a connection of its own.
        for (int i = 0; i < 300 && (i % 10 != 0 || !status.equals(session(token, id).optString("status"))); i++) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        assertEquals(status, session(token, id).optString("status"));
        // The work that the stand-in's answers let go on (the run's own upload) ends within the test.
        JobSteps.await(() -> {
            try {
                return androidx.work.WorkManager.getInstance(Launcher.app()).getWorkInfos(androidx.work.WorkQuery.fromStates(
                        androidx.work.WorkInfo.State.RUNNING)).get().isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        String execution = "android-exec-" + Long.toString(localId, 36) + "-" + Long.toString(startedAt, 36)
                + "-r" + Long.toString(session(token, id).getLong("revision"), 36);
        return post("/me/training-sessions", new JSONObject().put("client_execution_id", execution).put("status", status), token);
    }

    @Test
    public void todaysSessionIsRunAgainstThePlanAndItsResultReachesTheCoach() throws Exception {
        // The coach service holds the account's trusted max heart rate (190, set by the athlete) with its profile; a strap is
        // saved on "My devices", and Bluetooth is on and allowed.
        Launcher.signIn(6206L, "plan-token-6");
        long now = System.currentTimeMillis();
        JSONObject policy = new JSONObject().put("schema_version", 1).put("max_hr_bpm", 190).put("source", "user_explicit")
                .put("issued_at_ms", now - 1000).put("expires_at_ms", now + 86_400_000L);
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("https://coach-backend.example/api/coach-svc/me")
                .header("Authorization", "Bearer plan-token-6").put(RequestBody.create(new JSONObject().put("heart_rate_policy", policy)
                        .toString(), MediaType.get("application/json"))).build()).execute()) {
            assertEquals(200, r.code());
        }
        String address = "C0:11:22:33:44:66";
        Launcher.app().getSharedPreferences("smart_sport_hrs", 0).edit().putString("address", address).putString("protocol", "ble").commit();
        org.robolectric.Shadows.shadowOf(Launcher.app()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT);
        android.bluetooth.BluetoothAdapter adapter = Launcher.app().getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
        org.robolectric.Shadows.shadowOf(adapter).setEnabled(true);
        RunActivity run = startTodaysSession(6206L, "plan-token-6");
        com.example.relay_apk.run.RunRecordingService service = recorder();
        String today = todaySession("plan-token-6").getString("plan_session_id");
        String stage = todaySession("plan-token-6").getJSONArray("stages").getJSONObject(0).getString("stage_id");
        // The live screen says that the run follows the adopted plan, and shows its stage.
        assertEquals("Following the adopted plan's stages", run.statusView.getText().toString());
        JobSteps.await(() -> run.workoutStageView.getVisibility() == View.VISIBLE && service.activeMillis() >= 1000);
        assertTrue(run.workoutStageView.getText().toString(), run.workoutStageView.getText().toString().startsWith("Stage 1/1 "));
        // The strap sends 150 bpm (zone 3 of 190): the live line gives the zone, the coach card the stage's phase over the
        // zone against the stage's target (zone 2 at most).
        android.bluetooth.BluetoothGattService hrs = app.ui4.SensorPairingJobTest.service(0x180D, 0x2A37, 0, null);
        android.bluetooth.BluetoothGatt gatt = org.robolectric.Shadows.shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
        org.robolectric.Shadows.shadowOf(gatt).addDiscoverableService(hrs);
        org.robolectric.Shadows.shadowOf(gatt).allowCharacteristicNotification(hrs.getCharacteristics().get(0));
        org.robolectric.Shadows.shadowOf(gatt).notifyConnection(address);
        JobSteps.await(() -> {
            app.ui4.SensorPairingJobTest.notify(gatt, 0x180D, 0x2A37, 0x00, 150);
            return "Z3 / Z2".equals(run.calorieLabel.getText().toString());
        });
        assertEquals("Work", run.routeLabel.getText().toString());
        assertEquals("Z3 / Z2", run.calorieLabel.getText().toString());
        assertTrue(run.liveStatsView.getText().toString(), run.liveStatsView.getText().toString().endsWith(" · 150 BPM · Zone 3"));
        // The stage is ended from its line, after its confirmation; then the run is stopped.
        run.workoutStageView.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("End stage", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JobSteps.await(() -> service.stageTracker.isComplete());
        assertTrue(service.stageTracker.isComplete());
        long id = service.localRunId;
        long started = service.startTime;
        JobSteps.finishRun(run);
        JobSteps.await(() -> service.finished);

        // A short run against a 30-minute stage: the coach holds a partly done session, with its stage.
        JSONObject report = reportedAs("partial", "plan-token-6", today, id, started);
        assertEquals(today, report.getString("plan_session_id"));
        assertEquals(stage, report.getJSONArray("stage_results").getJSONObject(0).getString("stage_id"));
        assertEquals("partial", report.getJSONArray("stage_results").getJSONObject(0).getString("status"));
        // The coach tab shows it so, once it has the plan from the coach (it first shows the one it kept).
        while (org.robolectric.Shadows.shadowOf(Launcher.app()).getNextStartedActivity() != null) { }
        MainShellActivity again = (MainShellActivity) Launcher.launch();
        again.tabLayout3.performClick();
        View grid = again.findViewById(com.example.relay_apk.R.id.week_grid);
        JobSteps.await(() -> todayCell(grid) != null && sessionDetail(grid).contains("Status: Partly done"));
        assertTrue(sessionDetail(grid), sessionDetail(grid).contains("Status: Partly done"));
    }

    /** The detail that a tap on today's cell of the week grid opens. */
    private static String sessionDetail(View grid) {
        todayCell(grid).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return JobSteps.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The week grid's cell of today's session, or null. */
    private static View todayCell(View grid) {
        for (int i = 0; grid instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) grid).getChildCount(); i++) {
            View cell = ((android.view.ViewGroup) grid).getChildAt(i);
            if (cell.getContentDescription() != null && cell.getContentDescription().toString().startsWith(LocalDate.now().toString())) return cell;
        }
        return null;
    }

    /** The journal holds five seconds or more of owner's run, with the stages of its plan. */
    private static boolean journalled(android.content.Context context, String owner) {
        app.workout.WorkoutRecoveryEntry entry = app.workout.RunStateStore.INSTANCE.loadRun(context, owner);
        return entry != null && entry.activeSeconds >= 5 && entry.stageExecutionSnapshot != null;
    }

    @Test
    public void aPlanRunWithoutASavedWorkoutOpensWithItsFirstStageCue() throws Exception {
        startTodaysSession(6208L, "plan-token-8");
        JobSteps.await(() -> !recorder().spokenCues.isEmpty());
        assertTrue(recorder().spokenCues.toString(), recorder().spokenCues.get(0).startsWith("Stage 1/1 "));
    }

    @Test
    public void aPlanRunCutOffHalfwayIsFinishedFromTheRunButtonAndReported() throws Exception {
        startTodaysSession(6207L, "plan-token-7");
        String today = todaySession("plan-token-7").getString("plan_session_id");
        android.app.Application context = Launcher.app();
        // Five seconds in (the looper's clock no faster than the wall clock's, as on a device), the
        // journal holds the run with its plan and stage; then the process dies.
        for (int i = 0; i < 100 && !journalled(context, "user:6207"); i++) {
            Thread.sleep(150);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        app.workout.WorkoutRecoveryEntry entry = app.workout.RunStateStore.INSTANCE.loadRun(context, "user:6207");
        assertEquals(today, entry.planSessionId);
        context.stopService(new Intent(context, com.example.relay_apk.run.RunRecordingService.class));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        org.robolectric.Shadows.shadowOf(context).clearStartedServices();
        while (org.robolectric.Shadows.shadowOf(context).getNextStartedActivity() != null) { }

        // The run button offers the cut-off run, which is finished and saved.
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(com.example.relay_apk.R.id.runButton).performClick();
        SportPreflightActivity preflight = JobSteps.follow(shell);
        preflight.getWindow().getDecorView().findViewWithTag("preflight_start").performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        RunActivity screen = JobSteps.follow(preflight);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        JobSteps.await(() -> org.robolectric.Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SaveRunActivity.class.getName(), org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        JSONObject report = reportedAs("partial", "plan-token-7", today, entry.runId, entry.startedAtMs);
        assertEquals(today, report.getString("plan_session_id"));
        assertEquals("partial", report.getJSONArray("stage_results").getJSONObject(0).getString("status"));
    }

    @Test
    public void aPlanActionTheServiceRefusesLeavesThePlanAndSaysWhy() throws Exception {
        Launcher.signIn(6202L, "plan-token-2");
        // A week from this Monday, adopted as the builder leaves it, and today's session of it.
        JSONObject draft = post("/coach/plan/drafts", new JSONObject().put("domain", "running")
                .put("week_start", LocalDate.now().with(DayOfWeek.MONDAY).toString())
                .put("answers", new JSONObject().put("days_per_week", 7)), "plan-token-2");
        post("/coach/plan/drafts/" + draft.getString("id") + "/adopt", new JSONObject().put("revision", 1), "plan-token-2");
        JSONObject today = JobSteps.get("/coach/plan/today?domain=running", "plan-token-2").getJSONObject("session");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout3.performClick();
        View screen = shell.getWindow().getDecorView();
        JobSteps.await(() -> JobSteps.withText(screen, "Skip") != null && JobSteps.withText(screen, "Skip").isEnabled());
        // The week's day chips start on Monday.
        assertTrue(JobSteps.text(screen.findViewById(com.example.relay_apk.R.id.week_grid)).startsWith("Mon\n"));
        // Another device accepts the session meanwhile, so the service refuses this one's skip.
        post("/coach/plan/sessions/" + today.getString("plan_session_id") + "/action", new JSONObject()
                .put("action", "accept").put("expected_revision", 1), "plan-token-2");
        JobSteps.withText(screen, "Skip").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView status = screen.findViewById(com.example.relay_apk.R.id.today_status_text);
        JobSteps.await(() -> status.getText().toString().contains("计划已更新"));
        assertEquals("计划已更新，请刷新后再操作", status.getText().toString());
        assertEquals("accepted", JobSteps.get("/coach/plan/today?domain=running", "plan-token-2").getJSONObject("session").getString("status"));
    }
}
