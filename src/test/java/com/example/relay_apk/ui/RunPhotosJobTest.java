package com.example.relay_apk.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.test.core.app.ApplicationProvider;

import app.achievements.AppSupport;
import app.codec.PhotoStore;
import app.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testsupport.Launcher;

/** Run photos: a photo taken during a run is stored for that run and listed in its gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunPhotosJobTest {

    @Test
    public void aRunPhotoIsListedInTheRunsGallery() throws Exception {
        Launcher.signIn(6401L, "photo-token");
        Application app = ApplicationProvider.getApplicationContext();
        String owner = AppSupport.currentUserKey(new SessionManager(app));
        long localRunId = 7L, startedAt = 1_765_000_000_000L;
        File shot = new File(app.getCacheDir(), "shot.jpg");
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // What the run screen stores for a photo it took (app.task.ActionRunnable kind 17).
        new PhotoStore(app).addPhoto(owner, localRunId, startedAt, "activity_" + startedAt,
                startedAt + 60_000L, 30.25, 120.15, 8f, shot);

        RunPhotoGalleryActivity gallery = Robolectric.buildActivity(RunPhotoGalleryActivity.class,
                new Intent(app, RunPhotoGalleryActivity.class).putExtra("owner_namespace", owner)
                        .putExtra("local_run_id", localRunId).putExtra("started_at_ms", startedAt)).setup().get();
        RoutesJobTest.waitFor(() -> gallery.photoAdapter.photos.size() == 1);
        assertEquals(startedAt + 60_000L, gallery.photoAdapter.photos.get(0).takenAt);
        assertEquals("共 1 张照片", gallery.statusText.getText().toString());
    }
}
