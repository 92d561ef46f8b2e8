/*
 * Drives the share-as-video job end to end and checks the MP4 it produces. The test uploads a
 * 20-point run, opens it from history, moves through the share maker into ShareVideoActivity,
 * exports, and then takes two routes out: the share chooser and a document the user picks.
 * Progress is read from the activity's view model through stage(), which fails at once on stage 6.
 * waitFor pumps the main looper while real time passes, so the background encoder and the UI
 * callbacks can both move forward.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.ui4.HistoryJobTest;
import app.video.ExportState;
import com.example.relay_apk.R;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import testsupport.Launcher;

/** Job 11, share as video: a saved run is encoded to an MP4 that passes the app's checks and is handed to another app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareVideoJobTest {

    @Test
    public void aSavedRunIsExportedAsVideoAndShared() throws Exception {
        Launcher.signIn(6901L, "video-token");
        // Twenty points one minute apart, each 0.0004° of latitude and 0.0003° of longitude past
        // the last, all in segment 0. This gives the uploaded run a track to draw.
        JSONArray points = new JSONArray();
        for (int i = 0; i < 20; i++) {
            points.put(new JSONObject().put("lat", 31.2300 + i * 0.0004).put("lng", 121.4700 + i * 0.0003)
                    .put("ts", 1777703400000L + i * 60_000L).put("segment_id", 0));
        }
        // The history row is found by the text "3.21", which is distance_m 3210 written in
        // kilometres.
        HistoryJobTest.upload("video-token", new JSONObject()
                .put("client_run_id", "android-run-9-mk0a1b2c")
                .put("started_at", "2026-05-02T06:30:00Z").put("ended_at", "2026-05-02T06:50:00Z")
                .put("duration_s", 1200).put("distance_m", 3210.0).put("sport_type", "running")
                .put("avg_pace_s", 374).put("source", "phone").put("raw_payload", new JSONObject().put("points", points)));
        Context app = ApplicationProvider.getApplicationContext();

        // From the launcher: home's activities, the run's detail, its share button, then the video maker.
        RunDetailActivity detail = HistoryJobTest.openFromHistory("3.21");
        // The share button is only clicked once the detail screen reports both a record and a
        // ready state.
        RoutesJobTest.waitFor(() -> detail.hasRecord && detail.isReady);
        detail.findViewById(2131231614).performClick();
        Launcher.follow().findViewById(R.id.btnShareMakerClose).performClick();
        ShareVideoActivity video = (ShareVideoActivity) Launcher.follow();
        // Stage 2 must be reached before the export controls are used. A stage 6 in the meantime
        // throws with the failure message.
        waitFor(() -> stage(video) == 2);

        video.findViewById(R.id.videoFlashButton).performClick();
        video.findViewById(R.id.videoExportButton).performClick();
        // Stage 5 is awaited before the temporary file is read, so the file's length is final.
        waitFor(() -> stage(video) == 5);
        File mp4 = video.viewModel.tempFile;
        assertTrue(mp4.isFile() && mp4.length() > 0);

        video.findViewById(R.id.shareVideoButton).performClick();
        // peek leaves the intent queued, and the next line consumes it.
        waitFor(() -> shadowOf(video).peekNextStartedActivity() != null);
        // The started activity is a chooser, and the send intent rides inside it as EXTRA_INTENT.
        Intent send = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        InputStream in = app.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The stream handed to the other app must hold exactly as many bytes as the exported file.
        assertEquals(mp4.length(), in.readAllBytes().length);

        // Saved as a document the runner picks: the copy is checked, then reported saved.
        File saved = new File(app.getCacheDir(), "saved-run.mp4");
        video.findViewById(R.id.publishVideoButton).performClick();
        // A one-element array lets the lambda record the intent it finds.
        Intent[] create = new Intent[1];
        waitFor(() -> {
            // This drains every intent started for a result and keeps the create-document one,
            // whatever else was queued before it.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(video).getNextStartedActivityForResult()) != null; )
                if (Intent.ACTION_CREATE_DOCUMENT.equals(r.intent.getAction())) create[0] = r.intent;
            return create[0] != null;
        });
        // Answering RESULT_OK with a file Uri in the cache directory makes the activity write its
        // copy there.
        shadowOf(video).receiveResult(create[0], Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        waitFor(() -> "视频已保存".equals(video.viewModel.state.getValue().message));
        assertEquals(mp4.length(), saved.length());
    }

    /** The export stage; a failure (stage 6) ends the wait with its message. */
    static int stage(ShareVideoActivity video) {
        // Stage 6 throws instead of returning, so a failed export ends the wait at once rather
        // than after the full timeout.
        ExportState state = video.viewModel.state.getValue();
        if (state.stage == 6) throw new AssertionError(state.message);
        return state.stage;
    }

    /** Like RoutesJobTest.waitFor, with time for encoding every frame. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of a 100 ms sleep plus 100 ms of main-looper time, which is about 60
        // s of each.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        // This check runs again after the loop, so a timeout fails with "condition not reached".
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
