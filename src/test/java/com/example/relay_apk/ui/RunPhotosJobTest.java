/*
 * Takes a signed-in account from the launcher through the preflight screen into a live run, then
 * plays the camera app by writing a JPEG to the output uri the run screen gave. After confirming
 * the photo dialog, it opens the run's gallery with the same owner, run id and start time the
 * saved run would pass, and checks that one photo is listed. Finally it overwrites the stored
 * photo file with bytes that are not an image and checks that the viewer reports it and disables
 * its positive button. Native graphics mode makes Bitmap compression write real image data.
 */
package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.test.core.app.ApplicationProvider;

import app.codec.PhotoStore;

import com.example.relay_apk.R;
import com.example.relay_apk.db.AppDatabase;
import com.example.relay_apk.run.RunRecordingService;

import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Launcher;

/** Run photos: a photo taken on the run screen during a run is stored for that run and listed in its gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunPhotosJobTest {

    /**
     * Closes and clears the shared database singleton after each test, so the next test opens a
     * fresh database rather than a closed one.
     */
    @After
    public void closeDatabase() {
        if (AppDatabase.INSTANCE != null) AppDatabase.INSTANCE.close();
        AppDatabase.INSTANCE = null;
    }

    @Test
    public void aPhotoTakenDuringARunIsListedInTheRunsGallery() throws Exception {
        Launcher.signIn(6401L, "photo-token");
        Application app = ApplicationProvider.getApplicationContext();
        // Location is granted before launch so the run flow has location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity shell = Launcher.launch();
        assertEquals(MainShellActivity.class, shell.getClass());
        shell.findViewById(R.id.runButton).performClick();
        // The preflight screen is built from the intent the shell's run button started.
        SportPreflightActivity preflight = Robolectric.buildActivity(SportPreflightActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        preflight.getWindow().getDecorView().findViewWithTag("preflight_start").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The run screen is built from the intent that the preflight start button started.
        RunActivity run = Robolectric.buildActivity(RunActivity.class, shadowOf(preflight).getNextStartedActivity()).setup().get();
        // Waits until the screen is running and the recording service holds a stored run id
        // greater than 0, which the photo is filed under.
        RoutesJobTest.waitFor(() -> "running".equals(run.runState) && Launcher.service(RunRecordingService.class) != null
                && Launcher.service(RunRecordingService.class).localRunId > 0);
        RunRecordingService service = Launcher.service(RunRecordingService.class);

        // The camera app answers: it writes a picture to the screen's output uri.
        run.photoButton.performClick();
        // The photo button must start an image capture for result, and its EXTRA_OUTPUT uri is
        // where the picture goes.
        ShadowActivity.IntentForResult camera = shadowOf(run).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 64×48 bitmap in one solid colour, saved as JPEG at quality 90.
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(40, 120, 200));
        try (OutputStream out = app.getContentResolver().openOutputStream(
                (Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data. The screen has to read the picture from its own output uri,
        // and the dialog that follows is then confirmed with its positive button.
        shadowOf(run).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A cleared routePhotoFile shows the pending capture has been handled and stored.
        RoutesJobTest.waitFor(() -> run.routePhotoFile == null);

        // The gallery as the saved run opens it (SaveRunClickListener 6).
        RunPhotoGalleryActivity gallery = Robolectric.buildActivity(RunPhotoGalleryActivity.class,
                new Intent(app, RunPhotoGalleryActivity.class).putExtra("owner_namespace", run.ownerKey)
                        .putExtra("local_run_id", service.localRunId).putExtra("started_at_ms", service.startTime)).setup().get();
        RoutesJobTest.waitFor(() -> gallery.photoAdapter.photos.size() == 1);
        // The photo's time is not earlier than the run's start, so it falls within that run.
        assertTrue(gallery.photoAdapter.photos.get(0).takenAt >= service.startTime);
        // The status line is the total prefix, the count 1 and the suffix, joined with no spaces.
        assertEquals(app.getString(R.string.run_photos_total_prefix) + 1 + app.getString(R.string.share_photos_count_suffix),
                gallery.statusText.getText().toString());

        // A stored photo that can no longer be read: its viewer says so and offers no deletion.
        java.nio.file.Files.write(new PhotoStore(app).ownerDir(run.ownerKey)
                .resolve(gallery.photoAdapter.photos.get(0).photoId + ".runphoto"), new byte[] {1, 2, 3});
        // The stored file has just been replaced with three bytes, so this waits for a photo tile
        // to be present in the list.
        RoutesJobTest.waitFor(() -> photo(gallery.photoList) != null);
        photo(gallery.photoList).performClick();
        // The read happens asynchronously, so this polls the newest dialog's text until the error
        // shows.
        RoutesJobTest.waitFor(() -> RoutesJobTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("The photo can't be read"));
        // A disabled positive button means the viewer offers no deletion for an unreadable photo.
        assertFalse(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    /**
     * A depth-first search that tests each view before its children and returns the first whose
     * content description starts with the photo label, or null. For a view that is not a ViewGroup
     * the loop runs zero times.
     */
    private static android.view.View photo(android.view.View view) {
        CharSequence label = view.getContentDescription();
        if (label != null && label.toString().startsWith("View workout photo")) return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = photo(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
