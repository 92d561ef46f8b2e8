/*
 * Robolectric tests that drive the app's sub-screens end to end. Each test signs in its own
 * account through Launcher, then opens SubScreenActivity either with a "screen" extra or from an
 * intent another activity started, clicks through the UI and checks the page text or the next
 * started intent. Data the pages load comes from a coach backend, which the tests fill first by
 * posting runs and goals directly with OkHttp. Pages that load asynchronously are polled with real
 * sleeps, so background work can finish, paired with main-looper idling, so the results reach the
 * views. Helpers flatten a view tree to text and find the clickable row around a label.
 */
package app.ui4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.OpenSourceLicensesActivity;
import com.example.relay_apk.ui.PublicInfoActivity148;
import com.example.relay_apk.ui.SettingsActivity;
import com.example.relay_apk.ui.SubScreenActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class InfoPagesAndListsTest {
    /**
     * Builds, creates, starts and resumes the activity, then drains the main looper so tasks
     * posted during setup have run before the caller looks at the views.
     */
    private static SubScreenActivity open(Intent intent) {
        SubScreenActivity page = Robolectric.buildActivity(SubScreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /**
     * Which page each screen name selects is decided by SubScreenActivity.
     */
    private static SubScreenActivity open(String screen) {
        return open(new Intent(Launcher.app(), SubScreenActivity.class).putExtra("screen", screen));
    }

    @Test
    public void aboutLeadsToThePublicInformationLicencesAndPrivacyPolicy() {
        // Each test uses its own user id and token, so uploads and goals stored on the server stay
        // apart between tests.
        Launcher.signIn(5401L, "about-token");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The intent this click starts is taken from the shadow's started-activity queue and built
        // as the about page.
        settings.findViewById(R.id.btn_logout).performClick();
        SubScreenActivity about = open(shadowOf(settings).getNextStartedActivity());

        // The licences page is its own activity, built from the intent the about page started; its
        // whole text is searched for the licence name.
        about.findViewById(R.id.open_source_licenses).performClick();
        OpenSourceLicensesActivity licences = Robolectric.buildActivity(OpenSourceLicensesActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        assertTrue(text(licences.getWindow().getDecorView()).contains("Apache License 2.0"));

        // Only the class of the started component is checked here; the public-information page
        // itself is not built.
        about.getWindow().getDecorView().findViewWithTag("public_info148_about_entry").performClick();
        assertEquals(PublicInfoActivity148.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // The row is matched by its exact label and must start an ACTION_VIEW intent that carries
        // the policy address as its data.
        labelled(about.getWindow().getDecorView(), "隐私政策").performClick();
        Intent policy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://app.example/legal/privacy", policy.getDataString());
    }

    @Test
    public void aTicketIsSentAndListed() throws Exception {
        Launcher.signIn(5402L, "ticket-token");
        SubScreenActivity tickets = open("tickets");
        ((EditText) tickets.findViewById(R.id.ticketBody)).setText("The map does not load on my phone.");
        // Submitting sends the ticket in the background. The loop below polls up to 50 rounds,
        // each a 100 ms real sleep plus 100 ms of looper time, and stops once the status text
        // appears.
        tickets.findViewById(R.id.ticketSubmit).performClick();
        for (int i = 0; i < 50 && !text(tickets.getWindow().getDecorView()).contains("待处理"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        String shown = text(tickets.getWindow().getDecorView());
        // The full page text is the failure message, so a miss shows what the page held instead.
        assertTrue(shown, shown.contains("工单号") && shown.contains("待处理"));
    }

    @Test
    public void aTemplateIsAddedToMyWorkouts() {
        Launcher.signIn(5403L, "workouts-token");
        SubScreenActivity workouts = open("workouts");
        // The empty-state string is looked for under the fragment container alone, not in the
        // whole window.
        View list = workouts.findViewById(R.id.sub_fragment_container);
        String empty = workouts.getString(R.string.workouts_empty);
        assertTrue(text(list).contains(empty));
        // Idling after the click lets the row's work run before the stored workouts are read back
        // through RunUploads.
        labelled(list, "轻松跑 30 分钟").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.upload.RunUploads.loadWorkouts(workouts).size());
        assertTrue(!text(list).contains(empty));
    }

    @Test
    public void uploadedRunsUnlockTheirAchievements() throws Exception {
        Launcher.signIn(5404L, "achievements-token");
        // The run is uploaded before the page opens, so the page's first load already sees it.
        upload("achievements-token", "1-a", 6000, 1980, "2026-05-04T05:30:00Z");
        SubScreenActivity page = open("achievements");
        TextView count = page.findViewById(R.id.tvAchievementCount);
        // The count view starts empty and is polled until the loaded count is written into it.
        for (int i = 0; i < 50 && count.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        // First run, 5 km, 5 km under 30 minutes and the early start; 10 km is next.
        assertEquals("4 / 12", count.getText().toString());
        // 6000 m run against the 10 km target: 6000 / 10000 = 60%.
        assertTrue(((TextView) page.findViewById(R.id.tvAchievementHint)).getText().toString().contains("60%"));
    }

    @Test
    public void achievementsLeftOpenAcrossAnAccountSwitchSayItInTheDeviceLanguage() {
        Launcher.signIn(5406L, "achievements-a-token");
        org.robolectric.android.controller.ActivityController<SubScreenActivity> page = Robolectric.buildActivity(SubScreenActivity.class,
                new Intent(Launcher.app(), SubScreenActivity.class).putExtra("screen", "achievements")).setup();
        // The page is paused under one account and resumed under another, so its reload runs for a
        // user it was not opened for.
        page.pause();
        Launcher.signIn(5407L, "achievements-b-token");
        page.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Account switched", ((TextView) page.get().findViewById(R.id.tvAchievementSync)).getText().toString());
    }

    @Test
    public void uploadedRunsFillTheMessagesAndTheInsights() throws Exception {
        Launcher.signIn(5405L, "feed-token");
        // ended_at is the start time plus the duration; for the last run that is 1980 s after its
        // start.
        upload("feed-token", "1-a", 5000, 1800, "2026-05-01T07:00:00Z");
        upload("feed-token", "2-a", 8000, 2880, "2026-05-03T07:00:00Z");
        upload("feed-token", "3-a", 6000, 1980, "2026-05-08T07:00:00Z");

        SubScreenActivity feed = open("notifs");
        String shown = waitFor(feed, "运动记录已上传");
        // split with limit -1 keeps trailing empty pieces. Three occurrences therefore give four
        // pieces, even when the text ends with the phrase, so the count is 3.
        assertEquals(shown, 3, shown.split("运动记录已上传", -1).length - 1);
        // The 6000 m, 1980 s run is shown as 6.00 km and 33 minutes (1980 / 60). The dot is the
        // unread mark.
        assertTrue(shown, shown.contains("running · 6.00 公里 · 33 分钟") && shown.contains("●"));
        labelled(feed.getWindow().getDecorView(), feed.getString(R.string.notifications_mark_all_read)).performClick();
        // The read feed is loaded again: wait until it shows its rows without the unread marks.
        for (int i = 0; i < 50 && (text(feed.getWindow().getDecorView()).contains("●")
                || !text(feed.getWindow().getDecorView()).contains("运动记录已上传")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        // If the 5 s budget runs out with the marks still shown, this fails.
        assertTrue(!text(feed.getWindow().getDecorView()).contains("●"));
        // An upload notification must open the activities screen.
        labelled(feed.getWindow().getDecorView(), "运动记录已上传").performClick();
        assertEquals("activities", shadowOf(feed).getNextStartedActivity().getStringExtra("screen"));

        // The latest run is 6000 m in 1980 s, which is 330 s per km, or 5:30. The earlier runs,
        // 5000 m in 1800 s and 8000 m in 2880 s, both average 6:00, so the latest is 30 s faster.
        // The 8 km and 6 km runs make up the 14.0 km, and the 5 km run the 5.0 km.
        shown = waitFor(open("insights"), "配速");
        assertTrue(shown, shown.contains("最近一次 5:30/公里，比之前的平均快 30 秒") && shown.contains("最近 7 天 14.0 公里，之前 7 天 5.0 公里"));
    }

    @Test
    public void aGoalSetInTheSetupIsListedOnTheGoalsPage() throws Exception {
        Launcher.signIn(5406L, "goals-token");
        String noGoals = Launcher.app().getString(R.string.goals_empty_hint);
        assertTrue(waitFor(open("goals"), noGoals).contains(noGoals));
        // The goal is stored straight on the server, using the JSON the onboarding setup builds. A
        // fresh page is then opened so that its load sees the goal.
        post("goals-token", "/goals", app.onboarding.OnboardingDrafts.buildGoalJson(1, "20", "每周 20 公里").toString());
        SubScreenActivity goals = open("goals");
        String shown = waitFor(goals, "每周 20 公里");
        // text() joins sibling views with newlines, so the goal's title and its target must sit in
        // adjacent text views.
        assertTrue(shown, shown.contains("每周 20 公里\n20 km"));
        assertEquals(View.GONE, goals.findViewById(R.id.status).getVisibility());
    }

    private static void upload(String token, String id, int metres, int seconds, String start) throws Exception {
        post(token, "/runs", "{\"client_run_id\": \"android-run-" + id + "\", \"sport_type\": \"running\", \"distance_m\": " + metres
                + ", \"duration_s\": " + seconds + ", \"started_at\": \"" + start + "\", \"ended_at\": \""
                + java.time.Instant.parse(start).plusSeconds(seconds) + "\"}");
    }

    /**
     * Blocks on the call and fails the test on any status but 200; try-with-resources closes the
     * response.
     */
    private static void post(String token, String path, String body) throws Exception {
        try (okhttp3.Response answer = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url("https://coach-backend.example/api/coach-svc" + path).header("Authorization", "Bearer " + token)
                .post(okhttp3.RequestBody.create(body, okhttp3.MediaType.get("application/json"))).build()).execute()) {
            assertEquals(200, answer.code());
        }
    }

    /** The page's text once it holds the wanted text, or after five seconds. */
    private static String waitFor(SubScreenActivity page, String wanted) throws InterruptedException {
        // Up to 50 rounds: 100 ms of real sleep for background threads, then 100 ms of looper time
        // to run what they posted.
        for (int i = 0; i < 50 && !text(page.getWindow().getDecorView()).contains(wanted); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        // The text is read once more after a timeout rather than failing here, so the caller's
        // assertion decides.
        return text(page.getWindow().getDecorView());
    }

    /** The clickable row that holds the label. */
    private static View labelled(View view, String label) {
        // The label must match exactly. The search then climbs to the nearest clickable ancestor,
        // or keeps the view itself, so the caller clicks the row and not just its label.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
            while (!view.isClickable()) view = (View) view.getParent();
            return view;
        }
        // Searches depth-first in child order and returns the first match. If nothing matches it
        // returns null, and the caller's click then fails.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View view) {
        // Any TextView, buttons and edit fields included, gives its text as one piece.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            // A newline follows each child's text, so nested groups add blank lines. Checks rely
            // on contains, and on adjacency only between sibling views.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return all.toString();
    }
}
