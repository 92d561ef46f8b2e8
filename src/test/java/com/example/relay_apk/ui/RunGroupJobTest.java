/*
 * Drives two signed-in accounts through the run group screen: the first creates a group through
 * the create dialog, and the second joins it through the join dialog. The second account joins
 * with an invite token that the test fetches straight from the coach service using the founder's
 * bearer token. answer() opens a dialog by clicking a labelled button, collects the dialog's edit
 * fields and confirm views with inputs(), fills the fields by position, presses the first confirm
 * view, then drains the main looper. Results are checked both on screen and in the service's
 * /groups listing.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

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

import testsupport.Launcher;

/** Run groups: one account creates a group, another joins it with the group's code. */
@RunWith(RobolectricTestRunner.class)
public class RunGroupJobTest {
    /** The edit fields and the views named exactly ok under view. */
    private static void inputs(View view, List<EditText> out, String ok, List<View> buttons) {
        // EditText is itself a TextView, so the else keeps an edit field out of buttons even when
        // its text equals ok.
        if (view instanceof EditText) out.add((EditText) view);
        else if (view instanceof TextView && ok.equals(((TextView) view).getText().toString())) buttons.add(view);
        // The walk is depth first in child index order, so out lists the fields in layout order,
        // and answer relies on that order to match values.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) inputs(((ViewGroup) view).getChildAt(i), out, ok, buttons);
        }
    }

    /** Fills the dialog the button opened and presses its button named ok. */
    private static void answer(RunGroupActivity groups, String button, String ok, String... values) {
        JobSteps.click(groups, button);
        // This is the dialog the click just showed, found without holding a reference to it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        List<View> buttons = new ArrayList<>();
        inputs(dialog.getWindow().getDecorView(), fields, ok, buttons);
        // Values go to fields by index. With two values, as in the create step, the first two
        // fields are filled. More values than fields throws, and fewer values leaves the remaining
        // fields as they were.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        // The first view in tree order whose text is exactly ok is clicked. If there is none,
        // get(0) throws.
        buttons.get(0).performClick();
        // Runs the main-thread work the confirm click queued before the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The invite the founder makes for the group (what the group's invite dialog asks for). */
    private static String invite(long groupId) throws Exception {
        // The founder's token asks for an invite lasting 7 days. The response is closed by the
        // try, and a body that is not JSON or has no token makes this throw.
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url("https://coach-backend.example/api/coach-svc/groups/" + groupId + "/invite")
                .header("Authorization", "Bearer founder-token")
                .post(RequestBody.create("{\"expires_in_days\":7}", MediaType.get("application/json"))).build()).execute()) {
            return new JSONObject(r.body().string()).getString("token");
        }
    }

    @Test
    public void aGroupIsCreatedAndJoinedByItsCode() throws Exception {
        // The founder is signed in and the app launched before the screen is built, so the screen
        // loads as that account.
        Launcher.signIn(6501L, "founder-token");
        Launcher.launch();
        RunGroupActivity founder = Robolectric.buildActivity(RunGroupActivity.class).setup().get();
        answer(founder, "+ Create a run group", "Create", "江边夜跑", "每周二四");
        JobSteps.await(() -> JobSteps.text(founder.groupListContainer).contains("江边夜跑"));
        // Takes the first item of the founder's listing, which holds only the group just created.
        JSONObject group = JobSteps.get("/groups", "founder-token").getJSONArray("items").getJSONObject(0);
        assertEquals("江边夜跑", group.getString("name"));

        // The runner is signed in before the second screen is built, so that screen acts for the
        // second account.
        Launcher.signIn(6502L, "runner-token");
        RunGroupActivity runner = Robolectric.buildActivity(RunGroupActivity.class).setup().get();
        // The invite token is what the runner types as the group's code.
        answer(runner, "Join with an invite code", "Join", invite(group.getLong("id")));
        JobSteps.await(() -> JobSteps.text(runner.groupListContainer).contains("江边夜跑"));
        assertTrue(JobSteps.text(runner.groupListContainer).contains("江边夜跑"));
        // A member count of 2 means the founder plus the runner who joined.
        assertEquals(2, JobSteps.get("/groups", "runner-token").getJSONArray("items").getJSONObject(0).getInt("member_count"));
    }
}
