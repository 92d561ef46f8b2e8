package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import app.ui4.SportHomeFragment;
import com.example.relay_apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Launcher;

/** The start from the launcher: splash, then the shell, which sends a visitor to sign in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartFlowTest {

    @Test
    public void withoutSessionTheSignInScreenIsShown() {
        Activity onScreen = Launcher.launch();
        assertEquals(LoginActivity.class, onScreen.getClass());
    }

    @Test
    public void withStoredSessionTheHomeTabIsShown() {
        Launcher.signIn(1001L, "start-token");
        Activity onScreen = Launcher.launch();
        assertEquals(MainShellActivity.class, onScreen.getClass());
        MainShellActivity shell = (MainShellActivity) onScreen;
        assertEquals(1, shell.selectedTab);
        Fragment tab = shell.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        assertTrue(tab instanceof SportHomeFragment);
    }
}
