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

    /** Signed out, the invite screen asks to sign in, and its retry button leaves it on screen. */
    @Test
    public void retryOnTheSignedOutInviteScreenKeepsItOpen() {
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        invite.findViewById(com.example.relay_apk.R.id.invite_retry).performClick();
        assertEquals(View.VISIBLE, invite.findViewById(com.example.relay_apk.R.id.invite_login).getVisibility());
    }

    /** From the app's start: Me, then its leaderboard row; gives the leaderboard on screen. */
    public static app.ui4.LeaderboardFragment openLeaderboard() {
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout4.performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        shell.findViewById(com.example.relay_apk.R.id.menu_connection_vendor_row).performClick();
        SubScreenActivity board = (SubScreenActivity) Launcher.follow();
        return (app.ui4.LeaderboardFragment) board.getSupportFragmentManager()
                .findFragmentById(com.example.relay_apk.R.id.sub_fragment_container);
    }

    /** A run the board leaves out (the account takes no part) is listed with the reason and opens in detail. */
    @Test
    public void aRunLeftOutOfTheBoardOpensInDetail() throws Exception {
        Launcher.signIn(6402L, "board-out-token");
        // An hour ago, but within today's date in Asia/Shanghai (the board's "day" period counts there).
        java.time.ZoneId zone = java.time.ZoneId.of("Asia/Shanghai");
        java.time.Instant start = java.util.Collections.max(java.util.Arrays.asList(java.time.Instant.now().minusSeconds(3600),
                java.time.LocalDate.now(zone).atStartOfDay(zone).toInstant()));
        long runId = app.ui4.HistoryJobTest.upload("board-out-token", new JSONObject()
                .put("client_run_id", "android-run-11-mk0a1b2f")
                .put("started_at", start.toString()).put("ended_at", start.plusSeconds(1500).toString())
                .put("duration_s", 1500).put("distance_m", 4200.0).put("sport_type", "running")
                .put("avg_pace_s", 357).put("source", "phone"));
        app.ui4.LeaderboardFragment leaderboard = openLeaderboard();
        JobSteps.await(() -> leaderboard.isReady() && leaderboard.noticeView.getVisibility() == View.VISIBLE);

        // The service lets this run be appealed; an appeal that it refuses (it takes none) or does
        // not confirm says so in the appeal dialog, which can send it again.
        JSONObject left = JobSteps.get("/leaderboard/me/exclusions?period=" + app.ui4.RunDataUtils.periodKey(leaderboard.filter.period)
                + "&sport=" + leaderboard.filter.owner, "board-out-token");
        left.getJSONArray("items").getJSONObject(0).put("appealable", true);
        testsupport.CoachService.override("GET", "/leaderboard/me/exclusions", body -> left.toString());
        try {
            leaderboard.noticeView.performClick();
            JobSteps.withText(leaderboard.recordList, "刷新判定与处理状态").performClick();
            JobSteps.await(() -> JobSteps.withText(leaderboard.recordList, "申诉这条记录") != null);
            JobSteps.withText(leaderboard.recordList, "申诉这条记录").performClick();
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            leaderboard.reportInput.setText("这次记录带了距离，请复核");
            android.widget.Button submit = leaderboard.reportDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
            submit.performClick();
            JobSteps.await(() -> submit.isEnabled());
            assertEquals("申诉提交失败，内容已保留，请重试", leaderboard.reportCounter.getText().toString());
            assertTrue(submit.isEnabled());
            testsupport.CoachService.override("POST", "/runs/" + runId + "/ranking-appeals", body -> "{}");
            submit.performClick();
            JobSteps.await(() -> submit.isEnabled());
            assertEquals("服务器未确认本条申诉，内容已保留，请重试", leaderboard.reportCounter.getText().toString());
            assertTrue(submit.isEnabled());
            leaderboard.reportDialog.dismiss();
        } finally {
            testsupport.CoachService.override("GET", "/leaderboard/me/exclusions", null);
            testsupport.CoachService.override("POST", "/runs/" + runId + "/ranking-appeals", null);
        }
        assertTrue(JobSteps.text(leaderboard.recordList).contains("未开启公开参榜"));
        JobSteps.withText(leaderboard.recordList, "查看运动详情").performClick();
        RunDetailActivity detail = (RunDetailActivity) Launcher.follow();
        assertEquals(runId, detail.getIntent().getLongExtra("run_id", 0L));
    }
}
