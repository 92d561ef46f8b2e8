/*
 * Three tests check what the shell's third tab shows for the current sport. With no sport chosen,
 * running gives CoachPlanFragment; after picking citywalk on the sport chip's sheet, the tab shows
 * SportsOverviewFragment instead. The last test goes on from the overview's coach button, accepts
 * the AI sharing consent and waits for an answer dialog. The shown helper finds the tab on screen,
 * and JobSteps.await polls it until the tab switch has settled.
 */
package app.ui4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.JobSteps;
import com.example.relay_apk.ui.MainShellActivity;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowDialog;

import testsupport.CoachService;
import testsupport.Launcher;

/** The shell's third tab shows the coach plan for an outdoor sport, the sports overview otherwise. */
@RunWith(RobolectricTestRunner.class)
public class CoachTabTest {
    /** The tab on screen: the fragment of the content area that is shown and resumed. */
    private static Fragment shown(MainShellActivity shell) {
        // More than one fragment can be added to mainContent at once; only the one that is neither
        // hidden nor resumed-less counts as shown.
        for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.mainContent && !f.isHidden() && f.isResumed()) return f;
        }
        // While a switch is still in progress nothing may match, and instanceof on null is false,
        // so the awaits keep polling.
        return null;
    }

    @Test
    public void theThirdTabShowsThePlanForRunning() {
        Launcher.signIn(7001L, "tab-token");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout3.performClick();
        JobSteps.await(() -> shown(shell) instanceof CoachPlanFragment);
        // String.valueOf makes the failure message name the fragment actually shown, or "null".
        assertTrue(String.valueOf(shown(shell)), shown(shell) instanceof CoachPlanFragment);
    }

    @Test
    public void theThirdTabShowsTheOverviewForCitywalk() {
        Launcher.signIn(7002L, "tab-token");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(R.id.sportFab).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sport has to be picked before the tab is tapped, because the tab chooses its
        // fragment from the current sport.
        sheet.findViewById(R.id.shell_sport_citywalk).performClick();
        shell.tabLayout3.performClick();
        JobSteps.await(() -> shown(shell) instanceof SportsOverviewFragment);
        assertTrue(String.valueOf(shown(shell)), shown(shell) instanceof SportsOverviewFragment);
    }

    @Test
    public void theOverviewCoachAsksForAiDataSharingThenAnswers() throws Exception {
        Launcher.signIn(7003L, "tab-token");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        // The overview's coach is only reached when the service reports this account as paid.
        CoachService.override("GET", "/me/ai-entitlements", body -> JobSteps.paid(7003L));
        try {
            shell.findViewById(R.id.sportFab).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.shell_sport_citywalk).performClick();
            shell.tabLayout3.performClick();
            JobSteps.await(() -> shown(shell) instanceof SportsOverviewFragment);
            shown(shell).requireView().findViewById(R.id.sports_coach_button).performClick();
            // The service refuses until the account allows AI data sharing; allowing it asks again.
            JobSteps.await(() -> JobSteps.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(shell.getString(R.string.ai_consent_third_party_title)));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The answer dialog replaces the consent dialog as the latest one, and its text
            // contains the suggested question followed by " · ".
            JobSteps.await(() -> JobSteps.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("今天补给记录如何？ · "));
            assertTrue(JobSteps.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("今天补给记录如何？ · "));
            // The consent version stored on the service confirms that the positive button recorded
            // the acceptance.
            assertEquals(1, JobSteps.get("/me", "tab-token").getInt("accepted_ai_sharing_v"));
        } finally {
            // The override is cleared even on failure, so other tests get the default entitlement
            // answer.
            CoachService.override("GET", "/me/ai-entitlements", null);
        }
    }
}
