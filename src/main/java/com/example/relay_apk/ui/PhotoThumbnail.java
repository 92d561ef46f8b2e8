package com.example.relay_apk.ui;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.List;

import app.jalvenor.DrawingPoint;
import app.recap.ValueHolder;

/**
 * A photo (or document) read for the sketch editor: the request it answers (id, compared with the
 * editor's generation), the decoded bitmap, an error message resource (0 when none) and the
 * decode sample size. A document result also carries its canvas size, strokes and drawing state.
 */
public final class PhotoThumbnail {
    public final long id;
    public final Bitmap bitmap;
    public final int errorRes;
    public final int sampleSize;
    public boolean fromDocument;
    public int width;
    public int height;
    public List<List<DrawingPoint>> strokes = Collections.emptyList();
    public ValueHolder drawingState;

    public PhotoThumbnail(long id, Bitmap bitmap, int errorRes, int sampleSize) {
        this.id = id;
        this.bitmap = bitmap;
        this.errorRes = errorRes;
        this.sampleSize = sampleSize;
        this.width = bitmap == null ? 0 : bitmap.getWidth();
        this.height = bitmap == null ? 0 : bitmap.getHeight();
    }

    /** The editor generation this result belongs to. */
    public long getRequestId() {
        return id;
    }

    /**
     * Safe to call repeatedly. It does nothing for a null or already recycled bitmap, which cannot
     * be drawn afterwards.
     */
    public final void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
