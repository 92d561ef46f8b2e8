package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {
    @Test
    public void savedProfileIsShownAgainAfterARestart() throws Exception {
        Launcher.signIn(4201L, "edit-profile-token");
        ActivityController<EditProfileActivity> first = Robolectric.buildActivity(EditProfileActivity.class).setup();
        EditProfileActivity edit = first.get();
        LoginActivityTest.await(() -> edit.loaded);
        edit.nicknameInput.setText("Runner Li");
        edit.heightInput.setText("178");
        edit.cityInput.setText("Hangzhou");
        TextView save = edit.findViewById(2131231006);
        save.performClick();
        LoginActivityTest.await(() -> !edit.saving);
        first.pause().stop().destroy();

        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        LoginActivityTest.await(() -> again.loaded);
        assertEquals("Runner Li", again.nicknameInput.getText().toString());
        assertEquals("178", again.heightInput.getText().toString());
        assertEquals("Hangzhou", again.cityInput.getText().toString());
    }
}
