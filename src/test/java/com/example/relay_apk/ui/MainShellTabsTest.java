/*
 * Checks the signed-in shell's bottom tabs and its run button, starting each test from the
 * launcher after Launcher.signIn. The click helper taps a tab, lets a second of looper time pass
 * and returns the fragment shown in the main content area, because the tabs that were switched
 * away stay added but hidden. The sport mode saved under each owner key decides which screen some
 * tabs open. A later sign-in while the shell is open moves the shown tab to the new account.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.ui4.CoachPlanFragment;
import app.ui4.DiscoveryFragment;
import app.ui4.ProfileFragment;
import app.ui4.SportHomeFragment;
import app.ui4.SportsOverviewFragment;
import app.workout.CoachHelpers;
import com.example.relay_apk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import testsupport.Launcher;

/** The shell's four tabs and its run button, signed in, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTabsTest {

    private static Fragment click(MainShellActivity shell, int viewId) {
        shell.findViewById(viewId).performClick();
        // One second of main-looper time lets the fragment transaction and any posted work run
        // before the fragments are read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The shown tab: the other tabs stay added but hidden.
        for (Fragment tab : shell.getSupportFragmentManager().getFragments()) {
            if (tab.getId() == R.id.mainContent && !tab.isHidden()) return tab;
        }
        // Returns null when no fragment in the main content is visible, which makes the instanceof
        // checks fail.
        return null;
    }

    @Test
    public void eachTabShowsItsScreen() {
        // Another account of this phone rides.
        Launcher.signIn(1002L, "other-token");
        assertTrue(CoachHelpers.saveSportMode(Launcher.app(), "user:1002", "cycling"));
        Launcher.signIn(1001L, "start-token");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        assertTrue(click(shell, R.id.tabLayout2) instanceof DiscoveryFragment);
        assertTrue(click(shell, R.id.tabLayout3) instanceof CoachPlanFragment);
        assertTrue(click(shell, R.id.tabLayout4) instanceof ProfileFragment);
        // selectedTab counts from 1: the fourth tab gives 4 and the first gives 1.
        assertEquals(4, shell.selectedTab);
        assertTrue(click(shell, R.id.tabLayout1) instanceof SportHomeFragment);
        assertEquals(1, shell.selectedTab);

        // The other account signs in while the Discovery tab is shown: the tab follows the account and its sport.
        DiscoveryFragment discovery = (DiscoveryFragment) click(shell, R.id.tabLayout2);
        Launcher.signIn(1002L, "other-token");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user:1002", discovery.ownerId);
        // The selector shows 1002's saved cycling label followed by a small down-pointing
        // triangle.
        assertEquals(shell.getString(R.string.sport_type_cycling) + " \u25be", discovery.sportSelector.getText().toString());
    }

    @Test
    public void aSportWithoutRoutesGetsTheOverviewAsTrainingTab() {
        Launcher.signIn(1001L, "start-token");
        assertTrue(CoachHelpers.saveSportMode(Launcher.app(), "user:1001", "citywalk"));
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        // With citywalk saved, the training tab opens the overview instead of the coach plan
        // fragment from the first test.
        assertTrue(click(shell, R.id.tabLayout3) instanceof SportsOverviewFragment);
    }

    @Test
    public void rowingHasNoDiscoverTabAndStaysHome() {
        Launcher.signIn(1001L, "start-token");
        assertTrue(CoachHelpers.saveSportMode(Launcher.app(), "user:1001", "rowing"));
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        assertTrue(click(shell, R.id.tabLayout2) instanceof SportHomeFragment);
        assertEquals(1, shell.selectedTab);
        // The tap is refused with a toast, and the home tab stays selected.
        assertEquals(shell.getString(R.string.dashboard_rowing_unsupported), ShadowToast.getTextOfLatestToast());
    }

    /** Home's first-run card greets an account that has no run on the phone, none saved mid-recording and none on the service. */
    @Test
    public void aNewAccountSeesTheFirstRunCard() throws Exception {
        Launcher.signIn(1004L, "first-run-token");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        RoutesJobTest.waitFor(() -> shell.findViewById(2131231116).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shell.findViewById(2131231133).getVisibility());
    }

    @Test
    public void runButtonOpensPreflight() {
        Launcher.signIn(1001L, "start-token");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(R.id.runButton).performClick();
        // Launcher.follow returns the activity that the click started.
        assertEquals(SportPreflightActivity.class, Launcher.follow().getClass());
    }
}
