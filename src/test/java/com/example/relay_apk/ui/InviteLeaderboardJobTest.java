package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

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

import testsupport.Launcher;

/** Invites and the leaderboard: the account's invite code, and its own row on the national board. */
@RunWith(RobolectricTestRunner.class)
public class InviteLeaderboardJobTest {
    @Test
    public void theInviteCodeIsShownAndAnOptedInAccountIsOnTheBoard() throws Exception {
        Launcher.signIn(6401L, "board-token");
        Launcher.launch();
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        JobSteps.await(() -> invite.inviteCode != null);
        assertEquals(JobSteps.get("/me/invite", "board-token").getString("code"), invite.inviteCode);

        // The account takes part in the public boards (what the board's region dialog saves).
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url("https://coach-backend.example/api/coach-svc/leaderboard/me/region")
                .header("Authorization", "Bearer board-token")
                .post(RequestBody.create(new JSONObject().put("participate", true).put("province_code", "310000")
                        .put("city_code", "310100").toString(), MediaType.get("application/json"))).build()).execute()) {
            assertEquals(200, r.code());
        }
        SubScreenActivity board = Robolectric.buildActivity(SubScreenActivity.class,
                new Intent(Launcher.app(), SubScreenActivity.class).putExtra("screen", "leaderboard")).setup().get();
        View root = board.getWindow().getDecorView();
        JobSteps.await(() -> JobSteps.text(root).contains("跑友6401"));
        assertTrue(JobSteps.text(root), JobSteps.text(root).contains("跑友6401"));
    }
}
