package app.ui4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.RouteLibraryActivity;
import com.example.relay_apk.ui.SettingsActivity;
import com.example.relay_apk.ui.SubScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class HomeAndProfileTabTest {
    @Test
    public void homeEntriesOpenWhatTheyName() {
        Launcher.signIn(5101L, "home-token");
        Activity shell = Launcher.launch();
        assertEquals(MainShellActivity.class, shell.getClass());
        assertFalse(((TextView) shell.findViewById(R.id.greetingText)).getText().toString().isEmpty());

        shell.findViewById(R.id.id_01a8).performClick();
        Intent next = shadowOf(shell).getNextStartedActivity();
        assertEquals(RouteLibraryActivity.class.getName(), next.getComponent().getClassName());

        shell.findViewById(R.id.id_01b0).performClick();
        next = shadowOf(shell).getNextStartedActivity();
        assertEquals(SubScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("activities", next.getStringExtra("screen"));
    }

    @Test
    public void profileRowsOpenSettingsAndTheShoeList() {
        Launcher.signIn(5102L, "profile-token");
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout4.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shell.findViewById(R.id.menu_clear_bindings_row).performClick();
        Intent next = shadowOf(shell).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        shell.findViewById(R.id.menu_generate_running_plan_row).performClick();
        next = shadowOf(shell).getNextStartedActivity();
        assertEquals("shoes", next.getStringExtra("screen"));
    }
}
