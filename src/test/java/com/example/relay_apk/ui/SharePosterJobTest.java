package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import app.ui4.HistoryJobTest;
import com.example.relay_apk.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Launcher;

/** Job 11, share as poster: the run's poster is rendered and handed to another app as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePosterJobTest {

    /**
     * From the launcher, for a 10 km run of the account uid on the coach service: home's activities,
     * the run's detail, its share button, then the share maker once it has read the run.
     */
    static ShareMakerActivity openMaker(long uid, String token) throws Exception {
        Launcher.signIn(uid, token);
        HistoryJobTest.upload(token, new JSONObject()
                .put("client_run_id", "android-run-8-mk0a1b2c")
                .put("started_at", "2026-05-01T07:30:00Z").put("ended_at", "2026-05-01T08:22:10Z")
                .put("duration_s", 3130).put("distance_m", 10000.0).put("sport_type", "running")
                .put("avg_pace_s", 313).put("avg_hr", 152).put("source", "phone"));
        return openMaker(HistoryJobTest.openFromHistory("10.00"));
    }

    /** The share button of the run's detail, once the detail has read the run; the share maker once it has read the run. */
    public static ShareMakerActivity openMaker(RunDetailActivity detail) throws InterruptedException {
        RoutesJobTest.waitFor(() -> detail.hasRecord && detail.isReady);
        detail.findViewById(2131231614).performClick();
        ShareMakerActivity maker = (ShareMakerActivity) Launcher.follow();
        RoutesJobTest.waitFor(() -> maker.getRunRequest().isReady());
        return maker;
    }

    /** The maker's poster card, once its poster is drawn. */
    public static ShareCardActivity openCard(ShareMakerActivity maker) throws InterruptedException {
        maker.findViewById(R.id.btnShareMakerOpenCard).performClick();
        ShareCardActivity card = (ShareCardActivity) Launcher.follow();
        RoutesJobTest.waitFor(() -> layout(card) && card.isPosterReady());
        return card;
    }

    @Test
    public void thePosterOfARunIsSharedAsPng() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        ShareMakerActivity maker = openMaker(6301L, "share-token");
        // Once the run is read, its full-track toggle can be used (the run has an id), and the
        // poster hides the ends of the track until the user turns the full track on.
        assertTrue(maker.findViewById(R.id.btnShareMakerPickPhoto).isEnabled());
        assertEquals("已隐藏起终点附近 500 米 · 绕圈路线可能出现缺口",
                ((android.widget.TextView) maker.findViewById(2131231298)).getText().toString());

        // A photo put on the poster and taken off again leaves no copy among the run's poster photos.
        File kept = addPhoto(maker, 7);
        assertTrue(kept.isFile());
        JobSteps.click(maker, "1 · Remove");
        assertTrue(maker.photoUris.isEmpty());
        assertFalse(kept.exists());
        // Clearing the photos deletes every stored copy before the list is emptied.
        File first = addPhoto(maker, 7);
        File second = addPhoto(maker, 8);
        assertTrue(first.isFile() && second.isFile());
        maker.findViewById(R.id.btnShareMakerClearPhoto).performClick();
        assertTrue(maker.photoUris.isEmpty());
        assertFalse(first.exists() || second.exists());
        assertEquals(View.GONE, maker.findViewById(R.id.btnShareMakerClearPhoto).getVisibility());

        // The run's heart rate is corrected on the service meanwhile: back on the maker after another
        // screen, the maker reads the run again.
        String run = "https://coach-backend.example/api/coach-svc/runs/" + maker.getIntent().getLongExtra("server_run_id", 0L);
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(run)
                .header("Authorization", "Bearer share-token")
                .patch(okhttp3.RequestBody.create("{\"avg_hr\":148}", okhttp3.MediaType.get("application/json; charset=utf-8"))).build()).execute()) {
            assertEquals(200, r.code());
        }
        assertEquals("152", maker.getIntent().getStringExtra("hr"));
        Launcher.launched.get(Launcher.launched.size() - 1).pause().resume();
        RoutesJobTest.waitFor(() -> "148".equals(maker.getIntent().getStringExtra("hr")) && maker.getRunRequest().isReady());

        ShareCardActivity card = openCard(maker);
        assertEquals("10.00", ((android.widget.TextView) card.findViewById(R.id.tv_route_value)).getText().toString());

        card.findViewById(R.id.btn_wechat).performClick();
        RoutesJobTest.waitFor(() -> layout(card) && shadowOf(card).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Left open: closing a provider's stream needs java.io opened to Robolectric (--add-opens).
        InputStream in = app.getContentResolver().openInputStream(png);
        Bitmap poster = BitmapFactory.decodeStream(in);
        assertNotNull(poster);
        assertTrue(poster.getWidth() > 0 && poster.getHeight() > poster.getWidth() / 2);
    }

    /** The card publishes a public link of the run, shows it (as a QR code), and revokes it. */
    @Test
    public void theCardPublishesShowsAndRevokesAPublicLink() throws Exception {
        ShareCardActivity card = openCard(openMaker(6302L, "share-link-token"));
        View create = card.findViewById(R.id.btn_create_share);
        RoutesJobTest.waitFor(() -> layout(card) && create.isEnabled());
        create.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View qr = card.findViewById(2131232037);
        RoutesJobTest.waitFor(() -> layout(card) && qr.getVisibility() == View.VISIBLE);
        String token = card.shareLink;
        long runId = card.getIntent().getLongExtra("server_run_id", 0L);
        assertEquals(token, JobSteps.get("/runs/" + runId + "/share", "share-link-token").getString("token"));
        android.widget.TextView status = card.findViewById(2131232034);
        assertEquals(card.getString(R.string.share_card_status_link_live), status.getText().toString());

        // The service refuses a revocation (its answer lacks ok: true): the link stays and the card says so.
        String share = "/runs/" + runId + "/share";
        String failed = card.getString(R.string.share_card_public_update_failed);
        testsupport.CoachService.override("DELETE", share, body -> "{}");
        try {
            revoke(card);
            RoutesJobTest.waitFor(() -> layout(card) && failed.contentEquals(status.getText()));
        } finally {
            testsupport.CoachService.override("DELETE", share, null);
        }
        assertEquals(token, card.shareLink);
        assertEquals(View.VISIBLE, qr.getVisibility());

        revoke(card);
        RoutesJobTest.waitFor(() -> layout(card) && card.shareLink == null && create.isEnabled());
        assertEquals(View.GONE, qr.getVisibility());
        assertTrue(JobSteps.get(share, "share-link-token").isNull("token"));
        assertEquals(card.getString(R.string.share_card_status_local_preview), status.getText().toString());
    }

    /** Four photos on the poster canvas sit in two rows of two: a row's photos at one height, the last row at the bottom. */
    @Test
    public void fourCanvasPhotosSitInTwoRows() {
        app.plan.PosterEditorStore store = new app.plan.PosterEditorStore(ApplicationProvider.getApplicationContext(), "local:1", "poster", true);
        assertEquals(0, store.getCanvasPosition(1, 4, "canvas_y"));
        assertEquals(100, store.getCanvasPosition(3, 4, "canvas_y"));
    }

    private static void revoke(ShareCardActivity card) {
        card.findViewById(R.id.btn_revoke_share).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks gallery image n in the system picker; returns the copy the maker stored for the run. */
    static File addPhoto(ShareMakerActivity maker, int n) {
        Context app = ApplicationProvider.getApplicationContext();
        Uri picked = Uri.parse("content://media/external/images/media/" + n);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(jpeg.toByteArray()));
        maker.findViewById(R.id.btnShareMakerAddPhoto).performClick();
        Intent pick = shadowOf((android.app.Application) app).getNextStartedActivity();
        shadowOf(maker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        return new File(maker.photoUris.get(maker.photoUris.size() - 1).getPath());
    }

    /** Lays the screen out as a 1080 × 2340 phone does; always true, for use inside waitFor. */
    public static boolean layout(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        return true;
    }
}
