package com.example.relay_apk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import app.ui4.HistoryJobTest;
import com.example.relay_apk.R;
import com.example.relay_apk.ui.JobSteps;
import com.example.relay_apk.ui.MainShellActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import push.PushStateStore;
import testsupport.CoachService;
import testsupport.Launcher;

/** Push messages: with remote reminders on, coach pushes are received, shown, opened and listed among the messages. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    @Test
    public void aCoachPushIsShownOpenedAndListed() throws Exception {
        Launcher.signIn(6701L, "push-token");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // An earlier run of the account is on the service: its message is in the list already.
        HistoryJobTest.upload("push-token", new JSONObject().put("client_run_id", "android-run-3-mk0a1b2c")
                .put("started_at", "2026-05-02T06:30:00Z").put("ended_at", "2026-05-02T07:02:00Z")
                .put("duration_s", 1900).put("distance_m", 5230.0).put("sport_type", "running"));
        // Me → Notifications → the banner → remote reminders on.
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout4.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shell.findViewById(R.id.menu_about_row).performClick();
        Activity list = Launcher.follow();
        JobSteps.await(() -> JobSteps.text(list.getWindow().getDecorView()).contains("运动记录已上传"));
        JobSteps.click(list, list.getString(R.string.notifications_page_banner));
        Activity settings = Launcher.follow();
        JobSteps.click(settings, settings.getString(R.string.push_settings_remote_on));
        // Firebase hands the app its registration token.
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("fcm-token-6701");
        PushStateStore store = new PushStateStore(Launcher.app());
        JobSteps.await(() -> store.loadRegistration() != null);

        // The coach service sends two care pushes to the account's binding: Firebase delivers their ids
        // and nonces (the first one twice), the content waits on the service.
        String[] push = CoachService.queuePush(6701L, new JSONObject().put("episode_id", "ep_1").put("sport", "running")
                .put("summary", "昨天跑得很稳，今天放松一下").put("next_step", "散步 20 分钟")
                .put("commitment", new JSONObject().put("state", "accepted")));
        String[] second = CoachService.queuePush(6701L, new JSONObject().put("episode_id", "ep_2").put("sport", "running")
                .put("summary", "周末早点睡").put("commitment", new JSONObject().put("state", "proposed")));
        for (String[] p : new String[][] {push, second, push}) {
            Bundle data = new Bundle();
            data.putString("push_id", p[0]);
            data.putString("nonce", p[1]);
            Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        }
        NotificationManager manager = Launcher.app().getSystemService(NotificationManager.class);
        JobSteps.await(() -> shadowOf(manager).getAllNotifications().size() == 2);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(2, shown.size());

        // Each notification opens its own push: the first shows its text, the second (its commitment
        // not accepted) the note that it can't be shown.
        for (Notification n : shown) {
            boolean first = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("昨天");
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            View root = Robolectric.buildActivity(PushOpenActivity.class, open).setup().get().getWindow().getDecorView();
            String expected = first ? "约定状态：accepted" : Launcher.app().getString(R.string.push_care_unavailable);
            JobSteps.await(() -> JobSteps.text(root).contains(expected));
            assertTrue(JobSteps.text(root), JobSteps.text(root).contains(expected));
        }

        // The in-app messages list it too.
        JobSteps.click(settings, settings.getString(R.string.push_settings_in_app_messages));
        View messages = Launcher.follow().getWindow().getDecorView();
        JobSteps.await(() -> JobSteps.text(messages).contains("昨天跑得很稳"));
        assertTrue(JobSteps.text(messages), JobSteps.text(messages).contains("教练关怀"));
        assertTrue(JobSteps.text(messages), JobSteps.text(messages).contains("运动记录已上传"));
    }
}
