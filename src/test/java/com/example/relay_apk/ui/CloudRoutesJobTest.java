/*
 * Covers two flows in the cloud route library, reached from the shell's second tab. In the first,
 * a GPX file is registered on the content resolver and picked, the result arrives while the screen
 * is stopped, and the upload is resumed and confirmed; the card must then show the track's name
 * and stats. In the second, the capabilities request gets an empty object, and the screen must
 * report this while keeping refresh enabled. Waiting, lookup and clicks come from RoutesJobTest's
 * static helpers.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.CoachService;
import testsupport.Launcher;

/** Job 12, cloud routes: a picked GPX file is uploaded to the account's cloud library and listed. */
@RunWith(RobolectricTestRunner.class)
public class CloudRoutesJobTest {
    /**
     * Three points make two legs. The first runs 0.004° north, about 0.445 km. The second runs
     * 0.006° east at latitude 30.254°, about 0.577 km. Together the track is about 1.02 km long.
     */
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>云端环线</name><trkseg>"
            + "<trkpt lat=\"30.2500\" lon=\"120.1500\"/><trkpt lat=\"30.2540\" lon=\"120.1500\"/>"
            + "<trkpt lat=\"30.2540\" lon=\"120.1560\"/></trkseg></trk></gpx>";

    @Test
    public void aPickedGpxFileIsUploadedAndListed() throws Exception {
        Launcher.signIn(6601L, "cloud-token");
        Context app = ApplicationProvider.getApplicationContext();
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/cloud.gpx");
        // Each read of the picked URI gets a fresh stream over the GPX bytes, so the file can be
        // opened more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8)));
        MainShellActivity shell = (MainShellActivity) Launcher.launch();
        shell.findViewById(com.example.relay_apk.R.id.tabLayout2).performClick();
        JobSteps.click(shell, "Cloud route library");
        CloudRouteLibraryActivity cloud = (CloudRouteLibraryActivity) Launcher.follow();
        // This controller is used below to pause, stop, start and resume the screen around the
        // picker's answer.
        org.robolectric.android.controller.ActivityController<?> screen = Launcher.launched.get(Launcher.launched.size() - 1);
        String choose = app.getString(com.example.relay_apk.R.string.cloud_route_choose_file_upload);
        // The choose-file button is waited on until it is enabled, because a click on a disabled
        // view does nothing.
        RoutesJobTest.waitFor(() -> RoutesJobTest.find(cloud.getWindow().getDecorView(), choose).isEnabled());

        RoutesJobTest.click(cloud, choose);
        // The picker request is taken from the shadow, so its result can be handed back without a
        // real picker.
        Intent pick = shadowOf(cloud).getNextStartedActivityForResult().intent;
        // The picker covers the screen; its answer arrives before the screen resumes.
        screen.pause().stop();
        shadowOf(cloud).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        screen.start().resume();
        String resume = app.getString(com.example.relay_apk.R.string.cloud_route_continue_upload_file);
        RoutesJobTest.waitFor(() -> RoutesJobTest.find(cloud.getWindow().getDecorView(), resume).isEnabled());
        RoutesJobTest.click(cloud, resume);
        RoutesJobTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The expected stats line is formatted from the same resource and the default locale, so
        // number formatting matches the screen.
        String stats = String.format(java.util.Locale.getDefault(), app.getString(com.example.relay_apk.R.string.cloud_route_card_stats), 1.02, 3, 1);
        RoutesJobTest.waitFor(() -> RoutesJobTest.text(cloud.getWindow().getDecorView()).contains("云端环线")
                && RoutesJobTest.text(cloud.getWindow().getDecorView()).contains(stats));
    }

    @Test
    public void aServiceThatCannotManageRoutesIsReportedAndTheScreenStaysUsable() throws Exception {
        Launcher.signIn(6602L, "cloud-token-2");
        // An empty capabilities object is the answer for this test only, and it is removed in
        // finally.
        CoachService.override("GET", "/library/routes/capabilities", body -> "{}");
        try {
            MainShellActivity shell = (MainShellActivity) Launcher.launch();
            shell.findViewById(com.example.relay_apk.R.id.tabLayout2).performClick();
            JobSteps.click(shell, "Cloud route library");
            CloudRouteLibraryActivity cloud = (CloudRouteLibraryActivity) Launcher.follow();
            RoutesJobTest.waitFor(() -> cloud.statusView.getText().toString().startsWith("服务器待升级"));
            assertTrue(cloud.statusView.getText().toString().endsWith(cloud.getString(com.example.relay_apk.R.string.cloud_routes_result_unconfirmed_note)));
            // The refresh button staying enabled shows that the failed capability check does not
            // lock the screen.
            assertTrue(cloud.refreshButton.isEnabled());
        } finally {
            CoachService.override("GET", "/library/routes/capabilities", null);
        }
    }
}
