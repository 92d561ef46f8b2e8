/*
 * Covers keeping the user's own media on the journey page. pickPhoto opens that page from the
 * launcher and waits for the empty list. It then serves a generated 64×48 JPEG under a
 * media-documents URI and returns it as the picker's result. One test waits for the JPEG row to
 * appear, opens its viewer and checks the shown bitmap's width. The other ticks the row, confirms
 * deletion and waits for the empty text to return.
 */
package com.example.relay_apk.journey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.RoutesJobTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Launcher;

/** Job 21, journey media: a photo picked from the phone is checked, kept and listed as the user's media. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JourneyMediaJobTest {

    @Test
    public void aPickedPhotoIsKeptAndListed() throws Exception {
        Launcher.signIn(6801L, "journey-token");
        JourneyActivity journey = pickPhoto("image%3A42", Color.rgb(40, 120, 200));

        // Waiting on the row's text makes sure the photo was read and kept before the viewer is
        // opened.
        RoutesJobTest.waitFor(() -> RoutesJobTest.text(journey.getWindow().getDecorView()).contains("JPEG · 照片"));

        // Its viewer shows the photo as kept: decoded off the main thread (DispatchTask 13).
        RoutesJobTest.click(journey, "查看图片");
        RoutesJobTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ImageView shown = image(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // 64 is the width pickPhoto gave the bitmap, so the dialog shows the picked image at its
        // full width.
        assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    private static ImageView image(View view) {
        // Only an ImageView holding a BitmapDrawable counts, which skips views showing other
        // drawable types. The loop's own condition makes a plain View end with no children
        // searched.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return (ImageView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = image(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A kept photo, ticked and deleted after the confirmation, leaves the list. */
    @Test
    public void aTickedPhotoIsDeletedAfterConfirmation() throws Exception {
        Launcher.signIn(6803L, "journey-delete-token");
        JourneyActivity journey = pickPhoto("image%3A44", Color.rgb(200, 60, 40));
        View root = journey.getWindow().getDecorView();
        RoutesJobTest.waitFor(() -> RoutesJobTest.text(root).contains("JPEG · 照片"));
        ((android.widget.CheckBox) com.example.relay_apk.ui.JobSteps.withText(root, "手机导入")).setChecked(true);
        journey.findViewById(2131231238).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The list's empty text coming back shows that the only kept item is gone.
        RoutesJobTest.waitFor(() -> RoutesJobTest.text(root).contains("还没有本人媒体"));
    }

    /** From the launcher, home's journey entry: a JPEG of one colour is picked from the phone's documents. */
    static JourneyActivity pickPhoto(String documentId, int colour) throws InterruptedException {
        Context app = ApplicationProvider.getApplicationContext();
        // A single colour across a 64×48 ARGB bitmap gives a small, predictable JPEG.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/" + documentId);
        // The supplier builds a fresh stream from the same bytes on each call, so every read of
        // the URI starts at its first byte.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));

        Launcher.launch().findViewById(R.id.id_01a5).performClick();
        JourneyActivity journey = (JourneyActivity) Launcher.follow();
        // The page's empty text confirms that it has loaded before the picker is opened.
        RoutesJobTest.waitFor(() -> RoutesJobTest.text(journey.getWindow().getDecorView()).contains("还没有本人媒体"));
        journey.findViewById(2131231239).performClick();
        Intent pick = shadowOf(journey).getNextStartedActivityForResult().intent;
        // The result goes back to the pick request actually started, carrying the registered URI,
        // so the page reads the JPEG served above.
        shadowOf(journey).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        return journey;
    }
}
