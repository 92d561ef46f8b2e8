/*
 * Rotates a loaded bitmap by 90 degrees on whatever thread runs this task and hands the outcome to
 * the editor activity as a PhotoThumbnail tagged with the request serial, so the activity can
 * match it to the load that started it.
 */
package com.example.relay_apk.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.Collections;

import app.map.RecordSupport;
import app.recap.ValueHolder;

public final class BitmapRotateTask implements Runnable {

    public final JalvenorEditorActivity activity;

    public final long serial;

    public final Bitmap bitmap;

    public final int index, side, quality;

    public final ValueHolder thumb;

    public BitmapRotateTask(JalvenorEditorActivity activity, long serial, Bitmap bitmap, int index, int side, int quality, ValueHolder thumb) {
        this.activity = activity;
        this.serial = serial;
        this.bitmap = bitmap;
        this.index = index;
        this.side = side;
        this.quality = quality;
        this.thumb = thumb;
    }

    @Override
    public final void run() {
        // Results of a load that is no longer current are dropped.
        if (!activity.isCurrentRequest(serial)) {
            return;
        }
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(90.0F);
            // A null bitmap gives the "cannot read" result.
            Bitmap rotated = bitmap == null ? null
                    : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Quality is clamped to at least 1, so 0 or a negative value is passed on as 1; a
            // bitmap that is present but unreadable is never sent with quality 0.
            activity.postLoadResult(new PhotoThumbnail(serial, rotated, rotated == null ? 2131824417 : 0, Math.max(1, quality)));
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            // Catching these still posts a result for this serial, with no bitmap and quality 0,
            // so a failed rotate never leaves the load without an answer.
            activity.postLoadResult(new PhotoThumbnail(serial, null, 2131824407, 0));
        }
    }
}
