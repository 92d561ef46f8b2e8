package com.example.relay_apk.intercom;

import static org.junit.Assert.assertTrue;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.JobSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Launcher;

/** The voice intercom: one runner creates a room, a second joins it with the six-digit code. */
@RunWith(RobolectricTestRunner.class)
public class IntercomJobTest {
    @Test
    public void aRoomIsCreatedAndJoinedByItsCode() throws Exception {
        Launcher.signIn(6601L, "talk-founder");
        android.app.Activity shell = Launcher.launch();
        shell.findViewById(R.id.id_01a4).performClick();
        IntercomActivity founder = JobSteps.follow(shell);
        founder.createRoomButton.performClick();
        JobSteps.await(() -> founder.roomView.getText().toString().matches("房间 [0-9]{6}"));
        String code = founder.roomView.getText().toString().substring(3);
        founder.finish();

        Launcher.signIn(6602L, "talk-friend");
        IntercomActivity friend = Robolectric.buildActivity(IntercomActivity.class).setup().get();
        friend.codeInput.setText(code);
        friend.joinRoomButton.performClick();
        JobSteps.await(() -> friend.membersView.getText().toString().contains("跑友6601"));
        assertTrue(friend.membersView.getText().toString(), friend.membersView.getText().toString().contains("跑友6601"));
        assertTrue(friend.roomView.getText().toString().endsWith(code));
    }
}
