/*
 * Checks that a group created on the coach service outside the screen, as another device of the
 * same account would create it, appears in the run group screen's list. The group is posted over
 * HTTP with the account's token before the activity is built. The test then polls the list's text
 * until the group's name shows. text() flattens a view tree into the strings of its TextViews.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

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

import testsupport.CoachService;
import testsupport.Launcher;

/** The run group screen lists the groups the account belongs to, as the coach service keeps them. */
@RunWith(RobolectricTestRunner.class)
public class RunGroupListTest {
    private static String text(View view) {
        // A TextView contributes only its own text, and any other leaf view contributes an empty
        // string.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            // Each child's text ends with a newline, so labels next to each other never join into
            // text that matches by accident.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return all.toString();
    }

    @Test
    public void aGroupCreatedByTheAccountIsListed() throws Exception {
        Launcher.signIn(5801L, "group-token");
        CoachService.start();
        // The group is made the way another device of the same account would make it.
        try (Response created = new OkHttpClient().newCall(new Request.Builder()
                .url("https://coach-backend.example/api/coach-svc/groups")
                .header("Authorization", "Bearer group-token")
                .post(RequestBody.create(new JSONObject().put("name", "晨跑团").put("description", "每周三次").toString(),
                        MediaType.get("application/json; charset=utf-8"))).build()).execute()) {
            // Only a 200 counts as created.
            assertEquals(200, created.code());
        }

        RunGroupActivity groups = Robolectric.buildActivity(RunGroupActivity.class).setup().get();
        // Up to 50 rounds of 100 ms real sleep, about 5 s in all, give the loading thread time.
        // Each round also advances the looper so that posted UI updates run. If the name never
        // appears the loop just ends and the assertions below fail.
        for (int i = 0; i < 50 && !text(groups.groupListContainer).contains("晨跑团"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        // Exactly one row: the single group, with no other child views beside it.
        assertEquals(1, groups.groupListContainer.getChildCount());
        assertTrue(text(groups.groupListContainer).contains("每周三次"));
    }
}
