/*
 * Previews one share-card photo by drawing a crop of its bitmap that fills the view. Zoom and pan
 * come from the share model's scale, x and y values for this photo index.
 */
package com.example.relay_apk.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import app.plan.PosterEditorStore;

public final class ShareCardPreviewView extends View {
    public final ShareCardActivity activity;
    public final Bitmap bitmap;
    public final int photoIndex;
    public final Paint paint = new Paint(2);

    public ShareCardPreviewView(ShareCardActivity shareCardActivity, Bitmap bitmap, int i) {
        super(shareCardActivity);
        this.activity = shareCardActivity;
        this.bitmap = bitmap;
        this.photoIndex = i;
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is zero, and a recycled bitmap cannot be drawn.
        if (width <= 0 || height <= 0) {
            return;
        }
        Bitmap bitmap = this.bitmap;
        if (bitmap.isRecycled()) {
            return;
        }
        // crop the bitmap so it fills the view, applying the photo's zoom and pan
        float max = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        ShareCardActivity shareCardActivity = this.activity;
        PosterEditorStore posterEditorStore = shareCardActivity.shareModel;
        int i = this.photoIndex;
        // Scale is a percentage added to 1, so 0 gives the plain cover fit and 50 zooms to 1.5
        // times.
        float zoom = (posterEditorStore.getPhotoValue(i, "scale") / 100.0f) + 1.0f;
        // Example: a 1000×500 bitmap in a 400×400 view gives max 0.8, so at zoom 1 the crop is
        // 500×500. An x value of 50 then starts the crop at 50% of the 500 spare pixels, which is
        // 250. The max(1, …) keeps the crop at least one pixel wide.
        int min = Math.min(bitmap.getWidth(), Math.max(1, Math.round(width / max / zoom)));
        int min2 = Math.min(bitmap.getHeight(), Math.max(1, Math.round(height / max / zoom)));
        int round = Math.round(shareCardActivity.shareModel.getPhotoValue(i, "x") * (bitmap.getWidth() - min) / 100.0f);
        int round2 = Math.round(shareCardActivity.shareModel.getPhotoValue(i, "y") * (bitmap.getHeight() - min2) / 100.0f);
        canvas.drawBitmap(bitmap, new Rect(round, round2, round + min, min2 + round2), new Rect(0, 0, width, height), this.paint);
    }
}
