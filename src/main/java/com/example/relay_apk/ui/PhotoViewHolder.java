/*
 * Holds one gallery card's image and caption views, plus the path and bitmap currently bound to
 * it.
 */
package com.example.relay_apk.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PhotoViewHolder extends androidx.recyclerview.widget.c0_2 {
    public final ImageView imageView;
    public final TextView captionView;
    public String photoPath;
    public Bitmap bitmap;

    public PhotoViewHolder(LinearLayout itemView, ImageView imageView, TextView captionView) {
        super(itemView);
        this.imageView = imageView;
        this.captionView = captionView;
    }

    /**
     * The drawable is removed before recycling, so the view never draws a recycled bitmap. Nulling
     * the field makes a second call do nothing.
     */
    public void releaseBitmap() {
        imageView.setImageDrawable(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
