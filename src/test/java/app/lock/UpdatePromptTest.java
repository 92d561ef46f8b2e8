package app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.example.relay_apk.ui.LoginActivityTest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import testsupport.CoachService;
import testsupport.Launcher;

@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    private static final String MANIFEST = "/downloads/app-update.json";

    @Test
    public void theStartOffersANewerReleaseOfTheUpdateServer() throws Exception {
        Launcher.signIn(6101L, "update-token");
        // The application's start made the prompt with its HTTP client before this JVM found the
        // stand-in, which may be another JVM's (coachstub.Shared) with its own certificate; the
        // prompt is made again now, as the start of a new process would.
        UpdatePromptManager.instance = null;
        String sha = "ab".repeat(32);
        JSONObject release = new JSONObject().put("channel", "qualerix").put("package_name", "com.example.sportmaster")
                .put("version_code", 185).put("version_name", "1.8.5")
                .put("download_url", "https://sportmaster.example/downloads/sport-master/1.8.5/SportMaster-v1.8.5-qualerix-release.apk")
                .put("sha256", sha).put("certificate_sha256", sha).put("distribution", "direct");
        String manifest = new JSONObject().put("schema_version", 1).put("releases", new JSONArray().put(release)).toString();
        CoachService.override("GET", MANIFEST, body -> manifest);
        DialogState state;
        try {
            Launcher.launch();
            state = UpdatePromptManager.instance.state;
            LoginActivityTest.await(() -> state.pendingUpdate != null);
        } finally {
            CoachService.override("GET", MANIFEST, null);
        }
        assertEquals(185, state.pendingUpdate.stampMillis);
        // The start's location prompt goes first; once it is answered, the update is offered.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UpdatePromptManager.instance.dialog.isShowing());
    }
}
