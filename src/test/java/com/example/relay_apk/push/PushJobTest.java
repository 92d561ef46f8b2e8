package com.example.relay_apk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.relay_apk.ui.JobSteps;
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

/** Push messages: with remote reminders on, a coach push is received, shown and opened. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    @Test
    public void aCoachPushIsReceivedShownAndOpened() throws Exception {
        Launcher.signIn(6701L, "push-token");
        Launcher.launch();
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushSettingsActivity settings = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        JobSteps.click(settings, "开启远程提醒");
        // Firebase hands the app its registration token.
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("fcm-token-6701");
        PushStateStore store = new PushStateStore(Launcher.app());
        JobSteps.await(() -> store.loadRegistration() != null);

        // The coach service sends a care push to the account's binding: the push carries its id and a
        // nonce, the content waits on the service.
        String pushId = PushStateStore.randomHex(16);
        JSONObject payload = new JSONObject().put("push_id", pushId).put("binding_id", store.prefs.getString("binding", ""))
                .put("episode_id", "ep_1").put("expires_at", java.time.Instant.now().plusSeconds(3600).toString())
                .put("episode", new JSONObject().put("episode_id", "ep_1").put("sport", "running")
                        .put("summary", "昨天跑得很稳，今天放松一下").put("next_step", "散步 20 分钟")
                        .put("commitment", new JSONObject().put("state", "accepted")));
        CoachService.override("GET", "/me/push/payloads/" + pushId, body -> payload.toString());
        Bundle data = new Bundle();
        data.putString("push_id", pushId);
        data.putString("nonce", PushStateStore.randomHex(16));
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = Launcher.app().getSystemService(NotificationManager.class);
        JobSteps.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());

        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        PushOpenActivity opened = Robolectric.buildActivity(PushOpenActivity.class, open).setup().get();
        View root = opened.getWindow().getDecorView();
        JobSteps.await(() -> JobSteps.text(root).contains("昨天跑得很稳"));
        assertTrue(JobSteps.text(root), JobSteps.text(root).contains("约定状态：accepted"));
        CoachService.override("GET", "/me/push/payloads/" + pushId, null);
    }
}
