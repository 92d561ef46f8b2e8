package com.example.relay_apk.ui;

import android.graphics.Bitmap;

import app.recap.ValueHolder;

import java.util.List;

public final class PhotoThumbnail {
    public final Bitmap bitmap;
    public final long id;
    public final int width;
    public final int height;
    public List items;
    public int count;
    public int index;
    public boolean selected;
    public ValueHolder info;

    public PhotoThumbnail(long id, Bitmap bitmap, int width, int height) {
        this.id = id;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    /**
     * Safe to call repeatedly. It does nothing for a null or already recycled bitmap, which cannot
     * be drawn afterwards.
     */
    public final void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
