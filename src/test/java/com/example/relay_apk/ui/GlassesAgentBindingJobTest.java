package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.example.relay_apk.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Launcher;

/** Bind the glasses agent: the account claims an AIUI ID on the coach service and sees the binding. */
@RunWith(RobolectricTestRunner.class)
public class GlassesAgentBindingJobTest {
    /** Lets the coach calls (on okhttp's threads) answer and their results run on the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    /** From the app's start: Profile, Settings, then "Glasses agent binding". */
    public static AiuiBindingActivity openBinding() {
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.tabLayout4.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shell.findViewById(R.id.menu_clear_bindings_row).performClick();
        Launcher.follow().findViewById(R.id.btn_local_export).performClick();
        return (AiuiBindingActivity) Launcher.follow();
    }

    @Test
    public void claimedAiuiIdShowsAsTheAccountsBinding() throws Exception {
        Launcher.signIn(4404L, "binding-token");
        AiuiBindingActivity screen = openBinding();
        settle();
        assertTrue(screen.canBind);
        screen.idInput.setText("ab12 cd34");
        screen.applyButton.performClick();
        settle();
        assertTrue(screen.statusText.getText().toString(), screen.statusText.getText().toString().startsWith("Bound"));
        // The binding the coach service now holds is listed, and a second ID can't be bound.
        assertEquals(1, screen.listContainer.getChildCount());
        String row = ((TextView) screen.listContainer.getChildAt(0).findViewById(R.id.binding_aiui_text)).getText().toString();
        assertTrue(row, row.contains("AB12 CD34"));
        assertFalse(screen.canBind);

        // Glasses authorized on "My devices" then report their battery for that binding.
        JobSteps.pairGlasses();
        JSONObject[] status = new JSONObject[1];
        JobSteps.await(() -> {
            try {
                status[0] = JobSteps.get("/coach/device-bindings/glasses-status", "binding-token");
                return status[0].has("aiui_id");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("AB12CD34", status[0].getString("aiui_id"));
        assertEquals(80, status[0].getInt("battery_level"));
    }
}
