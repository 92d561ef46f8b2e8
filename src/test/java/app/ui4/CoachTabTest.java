package app.ui4;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.JobSteps;
import com.example.relay_apk.ui.MainShellActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Launcher;

/** The shell's third tab: the coach plan for an outdoor sport, the sports overview for any other. */
@RunWith(RobolectricTestRunner.class)
public class CoachTabTest {
    private static Fragment shown(MainShellActivity shell) {
        return shell.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    @Test
    public void theThirdTabFollowsTheSport() {
        Launcher.signIn(7001L, "tab-token");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout3.performClick();
        JobSteps.await(() -> shown(shell) instanceof CoachPlanFragment && shown(shell).isResumed());
        assertTrue(String.valueOf(shown(shell)), shown(shell) instanceof CoachPlanFragment && shown(shell).isResumed());

        shell.tabLayout1.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shell.findViewById(R.id.sportFab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.shell_sport_indoor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shell.tabLayout3.performClick();
        JobSteps.await(() -> shown(shell) instanceof SportsOverviewFragment && shown(shell).isResumed());
        assertTrue(String.valueOf(shown(shell)), shown(shell) instanceof SportsOverviewFragment && shown(shell).isResumed());
    }
}
