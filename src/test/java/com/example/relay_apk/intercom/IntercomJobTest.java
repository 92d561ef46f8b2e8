package com.example.relay_apk.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.JobSteps;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import testsupport.Launcher;

/**
 * The voice intercom: one runner creates a room, which is read again when the screen comes back, and
 * a second joins it with the six-digit code and talks.
 */
@RunWith(RobolectricTestRunner.class)
public class IntercomJobTest {
    /** The phone's own speaker is the route the system offers for voice calls. */
    private static void speaker(IntercomActivity screen) {
        shadowOf(screen.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(Collections
                .singletonList(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
    }

    @Test
    public void aRoomIsCreatedRestoredAndJoinedByItsCodeToTalk() throws Exception {
        Launcher.signIn(6601L, "talk-founder");
        android.app.Activity shell = Launcher.launch();
        shell.findViewById(R.id.id_01a4).performClick();
        ActivityController<IntercomActivity> screen = Robolectric.buildActivity(IntercomActivity.class,
                shadowOf(shell).getNextStartedActivity()).setup();
        IntercomActivity founder = screen.get();
        assertEquals(View.GONE, founder.findViewById(R.id.guestPrompt).getVisibility());
        speaker(founder);
        founder.createRoomButton.performClick();
        JobSteps.await(() -> founder.getSession() != null && founder.getSession().isConnected());
        String code = founder.roomView.getText().toString().replaceFirst("^\\D+", "");
        assertTrue(code, code.matches("[0-9]{6}"));
        // Back in front, the kept room is read again and its audio joined.
        screen.pause().stop();
        screen.start().resume();
        JobSteps.await(() -> founder.getSession() != null && founder.getSession().isConnected());
        assertFalse(founder.getRequestPending());
        assertTrue(founder.pushToTalkButton.isEnabled());
        founder.finish();

        Launcher.signIn(6602L, "talk-friend");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        IntercomActivity friend = Robolectric.buildActivity(IntercomActivity.class).setup().get();
        speaker(friend);
        friend.codeInput.setText(code);
        friend.joinRoomButton.performClick();
        JobSteps.await(() -> friend.pushToTalkButton.isEnabled());
        assertTrue(friend.membersView.getText().toString(), friend.membersView.getText().toString().contains("跑友6601"));
        // Held down, the talk button asks the room for the floor and opens the microphone.
        long now = SystemClock.uptimeMillis();
        friend.pushToTalkButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        String talking = friend.getString(R.string.intercom_talking_release);
        JobSteps.await(() -> friend.statusView.getText().toString().equals(talking));
        assertEquals(talking, friend.statusView.getText().toString());
    }
}
