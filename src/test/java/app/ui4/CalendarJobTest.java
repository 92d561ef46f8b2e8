/*
 * Signs in, uploads one 6.4 km run ending now through HistoryJobTest.upload, and opens the
 * calendar from the launched shell. It waits until today's cell shows the day and the distance,
 * then checks the month's count of running days.
 */
package app.ui4;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.RoutesJobTest;
import com.example.relay_apk.ui.SubScreenActivity;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Launcher;

/** Job 10, calendar: a synced run of today marks its day with the distance and counts in the month. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobTest {

    @Test
    public void todaysSyncedRunMarksItsDay() throws Exception {
        Launcher.signIn(6701L, "calendar-token");
        // Truncated to whole seconds so that the uploaded times and duration_s agree exactly.
        Instant end = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Instant start = end.minusSeconds(1800);
        // Before 00:30 the run would begin yesterday; the test keeps it inside today.
        if (!start.atZone(ZoneId.systemDefault()).toLocalDate().equals(end.atZone(ZoneId.systemDefault()).toLocalDate())) {
            start = end.minusSeconds(60);
        }
        HistoryJobTest.upload("calendar-token", new JSONObject()
                .put("client_run_id", "android-run-9-mk0c1d2e")
                .put("started_at", start.toString()).put("ended_at", end.toString())
                .put("duration_s", end.getEpochSecond() - start.getEpochSecond()).put("distance_m", 6400.0)
                .put("sport_type", "running").put("source", "phone"));
        // From the launcher: the profile tab, then its calendar row.
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout4.performClick();
        // Idling the main looper lets the tab switch finish before the row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        shell.findViewById(R.id.menu_choose_device_row).performClick();
        SubScreenActivity screen = (SubScreenActivity) Launcher.follow();

        // Today's cell reads its day number, a line break, then the distance in km, so 6400 m
        // shows as 6.4.
        int today = end.atZone(ZoneId.systemDefault()).getDayOfMonth();
        RoutesJobTest.waitFor(() -> RoutesJobTest.text(screen.getWindow().getDecorView()).contains(today + "\n6.4"));
        // One run today makes one running day in the month.
        assertTrue(RoutesJobTest.text(screen.getWindow().getDecorView()).contains("跑步 1 天"));
    }
}
