/*
 * Draws a chosen rectangle of a separate bitmap, stretched to the drawable's bounds, instead of
 * the bitmap passed to the BitmapDrawable superclass. It reports a zero minimum size, so layouts
 * can shrink it freely. A recycled bitmap draws nothing, because drawing one would throw.
 */
package com.example.relay_apk.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public final class CroppedBitmapDrawable extends BitmapDrawable {
    public final Bitmap bitmap;
    public final Rect sourceRect;
    /**
     * Flag 2 is Paint.FILTER_BITMAP_FLAG, which smooths the crop when it is scaled to the bounds.
     */
    public final Paint paint = new Paint(2);

    public CroppedBitmapDrawable(Resources resources, Bitmap drawBitmap, Bitmap bitmap, Rect sourceRect) {
        super(resources, drawBitmap);
        this.bitmap = bitmap;
        this.sourceRect = sourceRect;
    }

    @Override // android.graphics.drawable.BitmapDrawable, android.graphics.drawable.Drawable
    public final int getMinimumHeight() {
        return 0;
    }

    @Override // android.graphics.drawable.BitmapDrawable, android.graphics.drawable.Drawable
    public final int getMinimumWidth() {
        return 0;
    }

    @Override // android.graphics.drawable.BitmapDrawable, android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        if (this.bitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(this.bitmap, this.sourceRect, getBounds(), this.paint);
    }
}
