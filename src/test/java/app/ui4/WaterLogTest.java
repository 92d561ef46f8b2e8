package app.ui4;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.JobSteps;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.SubScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Launcher;

/** The hydration log: a glass added on the phone is kept by the coach service and counted. */
@RunWith(RobolectricTestRunner.class)
public class WaterLogTest {
    @Test
    public void anAddedGlassIsCountedForToday() throws Exception {
        Launcher.signIn(5601L, "water-token");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout3.performClick();
        // The plan tab's "today's water" row opens the hydration screen.
        View root = shell.getWindow().getDecorView();
        JobSteps.await(() -> JobSteps.withText(root, "Today's hydration") != null);
        View row = JobSteps.withText(root, "Today's hydration");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        SubScreenActivity screen = JobSteps.follow(shell);
        WaterLogFragment water = (WaterLogFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.sub_fragment_container);
        JobSteps.await(() -> water.summaryText.getText().toString().startsWith("0 /"));
        assertEquals("0 / 2000 ml", water.summaryText.getText().toString());

        JobSteps.withText(water.getView(), "＋100").performClick();
        JobSteps.await(() -> water.summaryText.getText().toString().startsWith("100 /"));
        assertEquals("100 / 2000 ml", water.summaryText.getText().toString());
    }
}
