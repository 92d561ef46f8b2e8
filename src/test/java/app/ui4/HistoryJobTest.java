package app.ui4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.upload.RunUploads;
import com.example.relay_apk.R;
import com.example.relay_apk.db.AppDatabase;
import com.example.relay_apk.db.RunDao;
import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.ui.JobSteps;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.RoutesJobTest;
import com.example.relay_apk.ui.RunActivity;
import com.example.relay_apk.ui.RunDetailActivity;
import com.example.relay_apk.ui.SaveRunActivity;
import com.example.relay_apk.ui.SharePosterJobTest;
import com.example.relay_apk.ui.SubScreenActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.CoachService;
import testsupport.Launcher;

/** Job 10, history: a synced run is listed under the account's activities and opens in detail with the service's verdict. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    @After
    public void closeDatabase() {
        if (AppDatabase.INSTANCE != null) AppDatabase.INSTANCE.close();
        AppDatabase.INSTANCE = null;
    }

    @Test
    public void aSyncedRunIsListedAndOpensInDetail() throws Exception {
        Launcher.signIn(6401L, "history-token");
        long runId = upload("history-token", new JSONObject()
                .put("client_run_id", "android-run-7-mk0a1b2c")
                .put("started_at", "2026-05-02T06:30:00Z").put("ended_at", "2026-05-02T07:02:00Z")
                .put("duration_s", 1900).put("distance_m", 5230.0).put("sport_type", "running")
                .put("avg_pace_s", 363).put("avg_hr", 148).put("source", "phone"));
        CoachService.override("GET", "/runs/" + runId + "/ranking", body -> "{}");
        RunDetailActivity run = openFromHistory("5.23");
        assertEquals(runId, run.getIntent().getLongExtra("run_id", 0L));
        RoutesJobTest.waitFor(() -> run.hasRecord && run.isReady);
        assertTrue(RoutesJobTest.text(run.getWindow().getDecorView()).contains("5.23"));

        // The ranking answer can't be read at first; the run is then deleted on the service from another
        // device, and a tap on the ranking line asks again: the service's answer says deleted.
        android.widget.TextView ranking = run.findViewById(2131231610);
        RoutesJobTest.waitFor(() -> ranking.getText().toString().equals(run.getString(2131824107)));
        CoachService.override("GET", "/runs/" + runId + "/ranking", null);
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("https://coach-backend.example/api/coach-svc/runs/" + runId)
                .header("Authorization", "Bearer history-token").delete().build()).execute()) {
            assertEquals(204, r.code());
        }
        ranking.performClick();
        RoutesJobTest.waitFor(() -> ranking.getText().toString().equals(run.getString(R.string.run_detail_remote_deleted)));
    }

    /** A run's detail compares it with the account's previous run of the same sport. */
    @Test
    public void aRunsDetailComparesItWithThePreviousRunOfItsSport() throws Exception {
        Launcher.signIn(6404L, "history-compare-token");
        upload("history-compare-token", new JSONObject()
                .put("client_run_id", "android-run-9-mk0a1b2e")
                .put("started_at", "2026-05-04T06:30:00Z").put("ended_at", "2026-05-04T07:02:00Z")
                .put("duration_s", 1900).put("distance_m", 5230.0).put("sport_type", "running")
                .put("avg_pace_s", 363).put("avg_hr", 148).put("source", "phone"));
        upload("history-compare-token", new JSONObject()
                .put("client_run_id", "android-run-a-mk0a1b2f")
                .put("started_at", "2026-05-05T06:30:00Z").put("ended_at", "2026-05-05T07:02:00Z")
                .put("duration_s", 1900).put("distance_m", 5730.0).put("sport_type", "running")
                .put("avg_pace_s", 348).put("avg_hr", 152).put("source", "phone"));
        RunDetailActivity run = openFromHistory("5.73");
        android.widget.TextView note = run.findViewById(R.id.run_stats_note);
        RoutesJobTest.waitFor(() -> note.getText().toString().startsWith(run.getString(R.string.detail_last_workout_comparison)));
        String text = note.getText().toString();
        assertTrue(text, text.contains("faster by 0:15/km") && text.contains("+4 bpm") && text.contains("+0.50 km"));
    }

    /** A run kept only on the service: its note is edited in detail, saved there and shown. */
    @Test
    public void aCloudRunsNoteIsEditedInDetail() throws Exception {
        Launcher.signIn(6406L, "history-note-token");
        // Its GPS track without heart rate: a fix every 10 s, ~56 m apart, 1.3 km in all.
        org.json.JSONArray points = new org.json.JSONArray();
        long start = java.time.Instant.parse("2026-05-04T06:30:00Z").toEpochMilli();
        for (int i = 0; i < 25; i++) {
            points.put(new JSONObject().put("lat", 30.0 + i * 0.0005).put("lng", 120.0).put("t", start + i * 10_000L).put("segment_id", 0));
        }
        long runId = upload("history-note-token", new JSONObject()
                .put("client_run_id", "android-run-9-mk0a1b2e")
                .put("started_at", "2026-05-04T06:30:00Z").put("ended_at", "2026-05-04T07:00:00Z")
                .put("duration_s", 1800).put("distance_m", 6120.0).put("sport_type", "running")
                .put("avg_pace_s", 294).put("source", "phone").put("raw_payload", new JSONObject().put("points", points)));
        CoachService.override("GET", "/runs/" + runId + "/ranking", body -> "{}");
        RunDetailActivity run = openFromHistory("6.12");
        // The detail has settled: loaded, no local copy, the ranking line answered.
        android.widget.TextView ranking = run.findViewById(2131231610);
        RoutesJobTest.waitFor(() -> run.hasRecord && run.isReady && !run.isDeleting && run.localRun == null
                && ranking.getText().toString().equals(run.getString(2131824107)));
        // The track's kilometre splits are listed, under the note that they come from the GPS track.
        String splits = ((android.widget.TextView) run.findViewById(R.id.run_splits_placeholder)).getText().toString();
        assertTrue(splits, splits.startsWith("1 km"));
        assertEquals(run.getString(R.string.run_detail_splits_note), RoutesJobTest.text(run.findViewById(R.id.split_list)).trim());

        run.findViewById(2131231607).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.EditText note = first(dialog.getWindow().getDecorView(), android.widget.EditText.class);
        note.setText("晨跑，配速稳定");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        android.widget.TextView shown = run.findViewById(R.id.runDeviceText);
        RoutesJobTest.waitFor(() -> !run.isExporting && run.isReady && "晨跑，配速稳定".equals(shown.getText().toString()));
        assertEquals("晨跑，配速稳定", JobSteps.get("/runs/" + runId, "history-note-token").getString("note"));
    }

    /** Calendar: today's empty day takes a manual run, whose distance may be any value typed in; saved, it reaches the service. */
    @Test
    public void aManualRunTakesACustomDistanceInTheCalendar() throws Exception {
        Launcher.signIn(6405L, "calendar-token");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout4.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shell.findViewById(R.id.menu_choose_device_row).performClick();
        SubScreenActivity screen = (SubScreenActivity) Launcher.follow();
        HistoryCalendarFragment calendar = (HistoryCalendarFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.sub_fragment_container);
        RoutesJobTest.waitFor(() -> calendar.monthSummary != null);
        RoutesJobTest.find(calendar.grid, String.valueOf(java.time.LocalDate.now().getDayOfMonth())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog entry = org.robolectric.shadows.ShadowDialog.getLatestDialog();

        // The distance list ends with the custom choice; it asks for the value, which then stands selected.
        android.widget.Spinner distance = first(entry.getWindow().getDecorView(), android.widget.Spinner.class);
        distance.setSelection(distance.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog custom = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        first(custom.getWindow().getDecorView(), android.widget.EditText.class).setText("12.5");
        custom.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12.5", distance.getSelectedItem().toString());

        // Saved, the entry reaches the service as a manual run of 12.5 km.
        ((androidx.appcompat.app.AlertDialog) entry).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        RoutesJobTest.waitFor(() -> {
            try {
                return JobSteps.get("/runs/page", "calendar-token").getJSONArray("items").length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject kept = JobSteps.get("/runs/page", "calendar-token").getJSONArray("items").getJSONObject(0);
        assertEquals("manual", kept.getString("source"));
        assertEquals(12500, kept.getInt("distance_m"));
    }

    /** The first view of type under view, depth first, or null. */
    private static <T extends android.view.View> T first(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = first(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A cloud page that fails for a moment (HTTP 5xx) on a reload keeps the runs already listed, with a notice. */
    @Test
    public void aTemporaryCloudErrorKeepsTheListedRuns() throws Exception {
        Launcher.signIn(6402L, "history-cache-token");
        upload("history-cache-token", new JSONObject()
                .put("client_run_id", "android-run-8-mk0a1b2d")
                .put("started_at", "2026-05-03T06:30:00Z").put("ended_at", "2026-05-03T07:00:00Z")
                .put("duration_s", 1800).put("distance_m", 4100.0).put("sport_type", "running")
                .put("avg_pace_s", 439).put("source", "phone"));
        HistoryFragment history = openHistory("4.10");
        assertEquals("All Running records", history.headerText.getText().toString());
        CoachService.override("GET", "/runs/page", body -> "service unavailable");
        try {
            // The selected "all" chip reloads the same list.
            history.scopeContainer.getChildAt(0).performClick();
            RoutesJobTest.waitFor(() -> !history.loading && history.subText.getText().toString()
                    .contains(Launcher.app().getString(R.string.string_0de7)));
            assertTrue(RoutesJobTest.text(history.recyclerView).contains("4.10"));
        } finally {
            CoachService.override("GET", "/runs/page", null);
        }
    }

    @Test
    public void aRecordedRunIsUploadedOnItsOwnAndListedAsSynced() throws Exception {
        Launcher.signIn(6403L, "history-token-2");
        Application app = Launcher.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A short run from the shell's run button: a fix every 2 s, 5 m apart, then finished (the
        // test sleeps as long as the looper's clock moves: the upload checks the active time
        // against the wall clock).
        Launcher.launch().findViewById(R.id.runButton).performClick();
        Launcher.follow().getWindow().getDecorView().findViewWithTag("preflight_start").performClick();
        RunActivity run = (RunActivity) Launcher.follow();
        RoutesJobTest.waitFor(() -> Launcher.service(RunRecordingService.class) != null
                && Launcher.service(RunRecordingService.class).localRunId > 0);
        long id = Launcher.service(RunRecordingService.class).localRunId;
        LocationManager gps = app.getSystemService(LocationManager.class);
        long time = System.currentTimeMillis();
        for (int i = 1; i <= 4; i++) {
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(30.0 + i * 0.000045);
            fix.setLongitude(120.0);
            fix.setAccuracy(5f);
            fix.setTime(time + i * 2_000L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(gps).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JobSteps.finishRun(run);
        RoutesJobTest.waitFor(() -> Launcher.follow() instanceof SaveRunActivity);

        // No one calls the upload: WorkManager runs it about half a minute later on the connected phone.
        for (int i = 0; i < 90 && !"synced".equals(row(app, id).getSyncState()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        RunEntity saved = row(app, id);
        assertEquals("synced", saved.getSyncState());
        JSONObject held = JobSteps.get("/runs/by-client-id/" + RunUploads.clientRunId(id, saved.getStartedAtEpochMs()), "history-token-2");
        assertEquals((long) saved.getServerId(), held.getLong("id"));
        assertEquals(15.0, saved.getDistanceMeters(), 6.0);
        assertEquals(saved.getDistanceMeters(), held.getDouble("distance_m"), 1.0);

        Launcher.launch().findViewById(R.id.id_01b0).performClick();
        SubScreenActivity screen = (SubScreenActivity) Launcher.follow();
        HistoryFragment history = (HistoryFragment) screen.getSupportFragmentManager().findFragmentById(R.id.sub_fragment_container);
        RoutesJobTest.waitFor(() -> RoutesJobTest.text(history.recyclerView).contains(app.getString(R.string.history_status_synced)));
        assertFalse(RoutesJobTest.text(history.recyclerView).contains(app.getString(R.string.history_status_saved_locally)));
    }

    private static RunEntity row(Application app, long id) {
        RunDao dao = AppDatabase.getInstance(app).getRunDao();
        try {
            return (RunEntity) kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                    (scope, done) -> dao.getRun(id, "user:6403", done));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the launcher: home's "all activities" entry, then the first listed run that shows listed, once it shows; its detail screen. */
    public static RunDetailActivity openFromHistory(String listed) throws InterruptedException {
        return openListed(openHistory(listed), listed);
    }

    /** The detail screen of the first run that history lists with listed. */
    public static RunDetailActivity openListed(HistoryFragment history, String listed) {
        int row = 0;
        while (!RoutesJobTest.text(history.recyclerView.getChildAt(row)).contains(listed)) row++;
        history.recyclerView.getChildAt(row).performClick();
        return (RunDetailActivity) Launcher.follow();
    }

    /** From the launcher: home's "all activities" entry, once the list shows listed. */
    public static HistoryFragment openHistory(String listed) throws InterruptedException {
        Launcher.launch().findViewById(R.id.id_01b0).performClick();
        SubScreenActivity screen = (SubScreenActivity) Launcher.follow();
        HistoryFragment history = (HistoryFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.sub_fragment_container);
        RoutesJobTest.waitFor(() -> SharePosterJobTest.layout(screen) && history.recyclerView.getChildCount() > 0
                && RoutesJobTest.text(history.recyclerView).contains(listed));
        return history;
    }

    /** Posts a finished run to the coach stand-in the way the app's upload does; gives its server id. */
    public static long upload(String token, JSONObject run) throws Exception {
        Request request = new Request.Builder().url("https://coach-backend.example/api/coach-svc/runs")
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(run.toString(), MediaType.get("application/json; charset=utf-8"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
            return new JSONObject(response.body().string()).getLong("id");
        }
    }
}
