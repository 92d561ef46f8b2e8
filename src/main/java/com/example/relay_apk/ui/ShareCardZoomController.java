/*
 * Holds zoom and alignment state for the share-card editor and turns it into a TransformRect. The
 * rect is for the background photo when posterTransformApplied is set, and otherwise for a photo
 * slot or the zoom box. zoomPercent, alignX and alignY, used as percentages, drive
 * computeTransform. applyTransform asks the activity to lay out the selected photo canvas, or to
 * redraw the background. consumePending runs applyTransform once if pendingApply was set. The last
 * two helpers map a view's screen position and scale into poster terms.
 */
package com.example.relay_apk.ui;

import android.view.View;

import com.example.relay_apk.R;

import app.plan.PosterEditorStore;
import app.recap.GestureCallback;

public final class ShareCardZoomController implements GestureCallback {
    public boolean pendingApply;
    public final ShareCardActivity activity;
    public int alignX;
    public int alignY;
    public float baseScale;
    public double gestureStartScale;
    public double gestureStartX;
    public double gestureStartY;
    public String lastTag;
    public String lastUrl;
    public double maxScale;
    public double minScale;
    public PosterEditorStore posterDrag;
    public boolean posterTransformApplied;
    public TransformRect posterTransformCache;
    public int thumbnailTransformIndex;
    public boolean thumbnailTransformInvalidated;
    public double zoomCanvasHeight;
    public double zoomCanvasLeft;
    public double zoomCanvasTop;
    public double zoomCanvasWidth;
    public int zoomPercent;

    public ShareCardZoomController(ShareCardActivity activity) {
        this.activity = activity;
        this.baseScale = 1.0f;
    }

    public final void consumePending() {
        // The flag is read and cleared first, so a pending request is used up even when
        // applyTransform ends up doing nothing.
        boolean z = this.pendingApply;
        this.pendingApply = false;
        if (z) {
            applyTransform();
        }
    }

    public final TransformRect computeTransform() {
        ShareCardActivity shareCardActivity = this.activity;
        if (this.posterTransformApplied) {
            // Background photo: scale to cover the canvas, then zoom and align.
            double min = Math.max(this.zoomCanvasWidth / shareCardActivity.backgroundBitmap.getWidth(), this.zoomCanvasHeight / shareCardActivity.backgroundBitmap.getHeight());
            double d2 = (this.zoomPercent / 100.0d) + 1.0d;
            double width = shareCardActivity.backgroundBitmap.getWidth() * min * d2;
            double height = shareCardActivity.backgroundBitmap.getHeight() * min * d2;
            return new TransformRect((-(width - this.zoomCanvasWidth)) * this.alignX / 100.0d, (-(height - this.zoomCanvasHeight)) * this.alignY / 100.0d, width, height, d2);
        }
        View view;
        if (this.thumbnailTransformInvalidated) {
            view = (View) shareCardActivity.photoViews.get(this.thumbnailTransformIndex);
        } else {
            view = shareCardActivity.findViewById(R.id.zoom_box);
        }
        // The scale grows by 0.007 per zoom percent from a base of 0.65 for a photo slot or 0.6
        // for the zoom box, capped at maxScale. At zoom 50 these give 1.0 and 0.95.
        double min2 = Math.min(this.maxScale, (this.zoomPercent * 0.007d) + (this.thumbnailTransformInvalidated ? 0.65d : 0.6d));
        double d;
        if (this.thumbnailTransformInvalidated) {
            // The slot width is half of the canvas width minus 6dp (at least 2), using integer
            // division, with even indices rounding up. For example, 301 gives 151 for an even
            // index and 150 for an odd one. That value is scaled, rounded, and capped at the
            // canvas width.
            d = Math.min(this.zoomCanvasWidth, Math.round((Math.max(2, ((int) this.zoomCanvasWidth) - shareCardActivity.dpToPx(6)) + (this.thumbnailTransformIndex % 2 == 0 ? 1 : 0)) / 2 * min2));
        } else {
            d = view.getWidth() * min2;
        }
        double height2;
        if (this.thumbnailTransformInvalidated) {
            // The slot height is 116dp times the scale, rounded and capped at the canvas height.
            height2 = Math.min(this.zoomCanvasHeight, Math.round(shareCardActivity.dpToPx(116) * min2));
        } else {
            height2 = view.getHeight() * min2;
        }
        // Here the offset is canvas size minus box size, so a smaller box moves right or down as
        // align rises, and a larger box gets a negative offset.
        return new TransformRect((this.zoomCanvasWidth - d) * this.alignX / 100.0d, (this.zoomCanvasHeight - height2) * this.alignY / 100.0d, d, height2, min2);
    }

    public final void applyTransform() {
        ShareCardActivity shareCardActivity = this.activity;
        if (shareCardActivity.isSessionValid() && shareCardActivity.shareModel != null) {
            // The photo index is bounds-checked against photoViews. When it is out of range and a
            // background bitmap exists, the background is redrawn instead.
            if (this.thumbnailTransformInvalidated && this.thumbnailTransformIndex < shareCardActivity.photoViews.size()) {
                shareCardActivity.layoutPhotoCanvas(this.thumbnailTransformIndex);
            } else if (shareCardActivity.backgroundBitmap != null) {
                shareCardActivity.showBackgroundPhoto(false);
            }
        }
    }

    /**
     * Gives the view's position relative to posterView in poster units; both axes are divided by
     * the poster's X scale.
     */
    public final int[] locationInShareCard(View view) {
        int[] viewLocation = new int[2];
        int[] posterLocation = new int[2];
        int[] result = new int[2];
        view.getLocationOnScreen(viewLocation);
        ShareCardActivity shareCardActivity = this.activity;
        shareCardActivity.posterView.getLocationOnScreen(posterLocation);
        float scaleX = shareCardActivity.posterView.getScaleX();
        result[0] = Math.round((viewLocation[0] - posterLocation[0]) / scaleX);
        result[1] = Math.round((viewLocation[1] - posterLocation[1]) / scaleX);
        return result;
    }

    public final float accumulatedScale(View view) {
        float f = 1.0f;
        // Multiplies the X scales of the view and each ancestor up to posterView, not counting
        // posterView itself; the walk stops at the root if posterView is not an ancestor.
        while (view != this.activity.posterView && (view.getParent() instanceof View)) {
            f *= view.getScaleX();
            view = (View) view.getParent();
        }
        return f;
    }
}
