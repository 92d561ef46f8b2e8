/*
 * Runs the journey film flow end to end. A one-colour JPEG is picked and listed through pickPhoto
 * from the media job test, and its row's checkbox is ticked. The screen started from the journey
 * page is then driven through save and share. The rendered file is checked as a 540×960 video of
 * the screen's own duration. The test also confirms that the shared stream has the file's exact
 * length.
 */
package com.example.relay_apk.journey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.test.core.app.ApplicationProvider;

import app.map.RecordSupport;
import com.example.relay_apk.ui.RoutesJobTest;
import com.example.relay_apk.ui.ShareVideoJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testsupport.Launcher;

/** Job 21, journey film: a kept photo is chosen and rendered into a checked MP4 in the journey cache, then shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JourneyFilmJobTest {

    @Test
    public void aChosenPhotoBecomesAFilmAndIsShared() throws Exception {
        Launcher.signIn(6802L, "film-token");
        Context app = ApplicationProvider.getApplicationContext();
        // A different document id and colour from the media tests keep this photo's content entry
        // apart from theirs.
        JourneyActivity journey = JourneyMediaJobTest.pickPhoto("image%3A43", Color.rgb(200, 120, 40));
        RoutesJobTest.waitFor(() -> mediaBox(journey.getWindow().getDecorView()) != null);
        mediaBox(journey.getWindow().getDecorView()).setChecked(true);
        journey.findViewById(2131231243).performClick();

        JourneyFilmActivity film = Robolectric.buildActivity(JourneyFilmActivity.class,
                shadowOf(journey).getNextStartedActivity()).setup().get();
        // Save is pressed only once it is enabled; sharing is awaited the same way after saving.
        RoutesJobTest.waitFor(() -> film.saveButton.isEnabled());
        film.saveButton.performClick();
        ShareVideoJobTest.waitFor(() -> film.shareButton.isEnabled());
        assertTrue(film.videoFile.isFile() && film.videoFile.length() > 0);
        // The expected duration is read from the screen rather than fixed, so the check follows
        // whatever length the film was given.
        RecordSupport.verifyVideoFile(film.videoFile, 540, 960, film.durationSeconds);

        film.shareButton.performClick();
        // The started activity is a chooser; the real send intent sits inside it under
        // EXTRA_INTENT.
        Intent send = shadowOf(film).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Reading the shared URI through the content resolver and comparing byte counts shows that
        // the stream resolves to the whole saved file.
        assertEquals(film.videoFile.length(), app.getContentResolver()
                .openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes().length);
    }

    /** The selection box of the first listed media item (its tag is the media key). */
    static CheckBox mediaBox(View view) {
        // A depth-first pre-order search returns the first CheckBox whose tag is a String. Boxes
        // without such a tag are skipped, and null is returned when none is found.
        if (view instanceof CheckBox && view.getTag() instanceof String) return (CheckBox) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            CheckBox box = mediaBox(((ViewGroup) view).getChildAt(i));
            if (box != null) return box;
        }
        return null;
    }
}
