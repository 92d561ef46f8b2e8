/*
 * Lays out the share poster at a chosen canvas aspect ratio, recolours its text black or white on
 * every frame to match the pixels beneath it, and turns touches on the photos into pan and pinch
 * edits. setCanvasSize switches between the portrait and landscape arrangements, and onMeasure and
 * onLayout then size the view to the canvas ratio and shrink the content frame to fit.
 * dispatchDraw runs applyTextContrast before the children paint; it reads the selected photo, the
 * overlay previews or the background through mapPointToView and sampleOverlayOrBackground.
 * dispatchTouchEvent captures a gesture on ACTION_DOWN into the ShareCardZoomController held in
 * photoGesture, updates its alignment and zoom on each move, and writes them to SharedPreferences
 * on ACTION_UP.
 */
package com.example.relay_apk.ui.widget;

import app.plan.PosterEditorStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.ShareCardActivity;
import com.example.relay_apk.ui.ShareCardZoomController;
import com.example.relay_apk.ui.ShareCardPreviewView;
import com.example.relay_apk.ui.TransformRect;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import app.journey.TextJoiner;

import app.recap.AiuiBindingFinishRunnable;
import app.recap.GestureCallback;
import app.recap.RecapGraphView;

/**
 * Intercepts photo gestures before child views and keeps text readable against
 * whatever is drawn beneath it.
 */
public final class SharePosterCanvas extends FrameLayout {
    /**
     * Every use casts this to ShareCardZoomController, so any other GestureCallback would fail the
     * cast; null turns photo gestures off and lets touches reach the children.
     */
    public GestureCallback photoGesture;
    /**
     * True from an ACTION_DOWN that started a photo gesture until ACTION_UP or ACTION_CANCEL;
     * while it is true, every event is consumed here and never reaches child views.
     */
    public boolean touchActive;
    /**
     * Target poster size set by setCanvasSize. A positive height fixes the measured height to
     * width times canvasHeight / canvasWidth, and a width greater than the height selects the
     * landscape layout.
     */
    public int canvasWidth = 0;
    public int canvasHeight = 0;
    /**
     * The size a rendered poster bitmap gets; 0 keeps the view's own size.
     */
    public int exportWidth = 0;
    public int exportHeight = 0;
    // 跟踪当前已写入 setTextColor 的颜色，未变化时跳过以避免无谓 invalidate
    public final IdentityHashMap<TextView, Integer> appliedTextColors = new IdentityHashMap<>();

    public SharePosterCanvas(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setPhotoGesture(GestureCallback callback) { photoGesture = callback; }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // Colours are settled before the children paint, so each frame draws with colours that
        // match what lies beneath it.
        applyTextContrast(this);
        super.dispatchDraw(canvas);
    }

    /**
     * Walks the visible subtree depth-first; hidden children are skipped along with everything
     * under them. Each qualifying TextView (other than the AI feedback body) or graph view is read
     * at the centres of a 5 x 5 grid, so a view 100 px wide is read at x = 10, 30, 50, 70 and 90.
     */
    public final void applyTextContrast(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != VISIBLE) continue;
            if ((child instanceof TextView && child.getId() != R.id.ai_feedback_body)
                    || child instanceof AiuiBindingFinishRunnable) {
                int w = child.getWidth(), h = child.getHeight();
                int[] pixels = new int[5 * 5];
                for (int sy = 0; sy < 5; sy++) {
                    for (int sx = 0; sx < 5; sx++) {
                        float lx = (sx + 0.5f) * w / 5f, ly = (sy + 0.5f) * h / 5f;
                        // Map the sample point from child coordinates into canvas coordinates.
                        View current = child;
                        // Walks up to this canvas, applying each view's transform matrix and then
                        // its offset in the parent minus the parent's scroll, so samples land
                        // where the child is really drawn, including the content frame's scale
                        // from onLayout.
                        while (current != this && current.getParent() instanceof View) {
                            float[] pt = {lx, ly};
                            current.getMatrix().mapPoints(pt);
                            View parentView = (View) current.getParent();
                            lx = pt[0] + (float) (current.getLeft() - parentView.getScrollX());
                            ly = pt[1] + (float) (current.getTop() - parentView.getScrollY());
                            current = parentView;
                        }
                        int indexIntoPixels = sy * 5 + sx;
                        float cx = lx, cy = ly;
                        int pixel;
                        // The large selected photo is checked first, and its pixels can only be
                        // read when it shows a BitmapDrawable.
                        ImageView pvForCheck = findViewById(R.id.selected_photo);
                        if (pvForCheck != null && pvForCheck.getVisibility() == VISIBLE
                                && pvForCheck.getDrawable() instanceof BitmapDrawable) {
                            // The canvas point goes to the photo view's local coordinates and then
                            // through the inverse image matrix to bitmap pixels. A non-invertible
                            // image matrix or a point outside the bitmap falls back to the overlay
                            // and the background.
                            float[] pvPt = mapPointToView(pvForCheck, cx, cy);
                            Matrix imgMatrix = pvForCheck.getImageMatrix();
                            Matrix invMatrix = new Matrix();
                            if (imgMatrix.invert(invMatrix)) {
                                invMatrix.mapPoints(pvPt);
                                Bitmap bm = ((BitmapDrawable) pvForCheck.getDrawable()).getBitmap();
                                // mapPointToView returns (-1, -1) for a non-invertible view
                                // matrix, and this bounds check rejects that point.
                                if (!bm.isRecycled() && pvPt[0] >= 0 && pvPt[1] >= 0 && pvPt[0] < bm.getWidth() && pvPt[1] < bm.getHeight()) {
                                    pixel = bm.getPixel((int) pvPt[0], (int) pvPt[1]);
                                } else {
                                    pixel = sampleOverlayOrBackground(cx, cy);
                                }
                            } else {
                                pixel = sampleOverlayOrBackground(cx, cy);
                            }
                        } else {
                            pixel = sampleOverlayOrBackground(cx, cy);
                        }
                        pixels[indexIntoPixels] = pixel;
                    }
                }
                // Averages relative luminance over the 25 samples: each 8-bit channel goes through
                // RunShareHelper.srgbToLinear and is weighted 0.2126, 0.7152 and 0.0722. The alpha
                // byte is ignored.
                double lum = 0;
                for (int p : pixels) {
                    lum += 0.2126 * RunShareHelper.srgbToLinear((p >>> 16) & 0xff)
                        + 0.7152 * RunShareHelper.srgbToLinear((p >>> 8) & 0xff)
                        + 0.0722 * RunShareHelper.srgbToLinear(p & 0xff);
                }
                // 按 WCAG 对比度选择黑色或白色文字
                lum = lum / 25 + 0.05;
                // Compares the contrast against black, lum / 0.05, with the contrast against
                // white, 1.05 / lum. An average luminance of 0.2 gives lum 0.25, and 5 >= 4.2
                // picks black; an average of 0.1 gives lum 0.15, and 3 < 7 picks white. The switch
                // point is near an average of 0.18.
                int textColor = lum / 0.05 >= 1.05 / lum ? 0xFF000000 : 0xFFFFFFFF;
                // The other of the two colours, used for the shadow or halo.
                int opposite = textColor == 0xFF000000 ? 0xFFFFFFFF : 0xFF000000;
                // Graph views only have their colour fields set; no invalidate is issued for them
                // here.
                if (child instanceof AiuiBindingFinishRunnable) {
                    RecapGraphView graph = (RecapGraphView) child;
                    graph.textColor = textColor;
                    graph.shadowColor = opposite;
                }
                if (child instanceof TextView) {
                    // Spans are rewritten on every pass, outside the colour cache below, so any
                    // foreground span with another colour is replaced by the chosen colour over
                    // the same range and with the same flags.
                    if (((TextView) child).getText() instanceof Spannable) {
                        Spannable spannable = (Spannable) ((TextView) child).getText();
                        ForegroundColorSpan[] spans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
                        for (ForegroundColorSpan span : spans) {
                            if (span.getForegroundColor() != textColor) {
                                int start = spannable.getSpanStart(span), end = spannable.getSpanEnd(span), flags = spannable.getSpanFlags(span);
                                spannable.removeSpan(span);
                                spannable.setSpan(new ForegroundColorSpan(textColor), start, end, flags);
                            }
                        }
                    }
                    // setTextColor and setShadowLayer run only when the chosen colour differs from
                    // the one last applied to this view. The shadow is a 0.8 dp blur with no
                    // offset, in the opposite colour.
                    Integer cachedColor = appliedTextColors.get((TextView) child);
                    if (!Integer.valueOf(textColor).equals(cachedColor)) {
                        ((TextView) child).setTextColor(textColor);
                        float density = getResources().getDisplayMetrics().density;
                        ((TextView) child).setShadowLayer(0.8f * density, 0, 0, textColor == 0xFF000000 ? 0xFFFFFFFF : 0xFF000000);
                        appliedTextColors.put((TextView) child, textColor);
                    }
                }
            }
            // Recurses into every visible group, so nested text is handled as well.
            if (child instanceof ViewGroup) {
                applyTextContrast((ViewGroup) child);
            }
        }
    }

    /**
     * Works as the inverse of the upward walk in applyTextContrast. It collects target's ancestors
     * up to this canvas, then, from the outermost down, subtracts each view's offset in its parent
     * (plus the parent's scroll) and applies the inverse of its matrix. The result is in target's
     * local coordinates; (-1, -1) signals a non-invertible matrix and fails any later bounds
     * check.
     */
    public final float[] mapPointToView(View target, float lx, float ly) {
        ArrayList<View> chain = new ArrayList<>();
        View cursor = target;
        while (cursor != this && cursor.getParent() instanceof View) {
            chain.add(cursor);
            cursor = (View) cursor.getParent();
        }
        float[] pt = {lx, ly};
        for (int i = chain.size() - 1; i >= 0; i--) {
            View v = chain.get(i);
            View p = (View) v.getParent();
            pt[0] -= v.getLeft() - p.getScrollX();
            pt[1] -= v.getTop() - p.getScrollY();
            Matrix inv = new Matrix();
            if (!v.getMatrix().invert(inv)) return new float[]{-1, -1};
            inv.mapPoints(pt);
        }
        return pt;
    }

    /**
     * Gives the colour beneath a canvas point when the selected photo yields none. It tries the
     * topmost visible ShareCardPreviewView in the photo overlay that contains the point, then the
     * canvas background, then a fixed opaque colour.
     */
    private int sampleOverlayOrBackground(float cx, float cy) {
        ViewGroup overlay = findViewById(R.id.photo_overlay);
        if (overlay != null && overlay.getVisibility() == VISIBLE) {
            // Iterates from the last child, which draws on top, so the visible preview wins where
            // previews overlap; children of other types are passed over.
            for (int k = overlay.getChildCount() - 1; k >= 0; k--) {
                View zc = overlay.getChildAt(k);
                float[] ozPt = mapPointToView(zc, cx, cy);
                if (zc instanceof ShareCardPreviewView && zc.getVisibility() == VISIBLE
                        && ozPt[0] >= 0 && ozPt[1] >= 0 && ozPt[0] < zc.getWidth() && ozPt[1] < zc.getHeight()) {
                    ShareCardPreviewView spv = (ShareCardPreviewView) zc;
                    Bitmap previewBm = spv.bitmap;
                    if (previewBm.isRecycled() || spv.getWidth() <= 0 || spv.getHeight() <= 0) return 0xFFF5F7F2;
                    // Rebuilds the preview's crop: bs is the cover scale from bitmap to view, and
                    // zoom is 1 + scale / 100. For a 1000 x 500 bitmap in a 200 x 200 view, bs =
                    // max(0.2, 0.4) = 0.4. At zoom 1 the crop is 500 x 500, x = 50 gives offX =
                    // 250, and view point (100, 100) reads bitmap pixel (500, 250).
                    float bs = Math.max((float) spv.getWidth() / previewBm.getWidth(), (float) spv.getHeight() / previewBm.getHeight());
                    float zoom = spv.activity.shareModel.getPhotoValue(spv.photoIndex, "scale") / 100f + 1f;
                    // srcW and srcH are clamped to at least 1 and at most the bitmap size, so the
                    // slack that the offsets scale is never negative.
                    int srcW = Math.min(previewBm.getWidth(), Math.max(1, Math.round(spv.getWidth() / bs / zoom)));
                    int srcH = Math.min(previewBm.getHeight(), Math.max(1, Math.round(spv.getHeight() / bs / zoom)));
                    int offX = Math.round(spv.activity.shareModel.getPhotoValue(spv.photoIndex, "x") * (previewBm.getWidth() - srcW) / 100f);
                    int offY = Math.round(spv.activity.shareModel.getPhotoValue(spv.photoIndex, "y") * (previewBm.getHeight() - srcH) / 100f);
                    // Clamping to the crop keeps the read inside the bitmap while x and y stay
                    // within 0 to 100.
                    int px = Math.max(0, Math.min(srcW - 1, (int) (ozPt[0] * srcW / spv.getWidth())));
                    int py = Math.max(0, Math.min(srcH - 1, (int) (ozPt[1] * srcH / spv.getHeight())));
                    return previewBm.getPixel(px + offX, py + offY);
                }
            }
        }
        // A bitmap background is treated as stretched to the view's size on each axis, and the
        // sample is clamped to its edges. A recycled bitmap or a zero-size view drops through to
        // the final fallback.
        if (getBackground() instanceof BitmapDrawable) {
            Bitmap bgBitmap = ((BitmapDrawable) getBackground()).getBitmap();
            if (!bgBitmap.isRecycled() && getWidth() > 0 && getHeight() > 0) {
                return bgBitmap.getPixel(
                        Math.max(0, Math.min(bgBitmap.getWidth() - 1, (int) (cx * bgBitmap.getWidth() / getWidth()))),
                        Math.max(0, Math.min(bgBitmap.getHeight() - 1, (int) (cy * bgBitmap.getHeight() / getHeight())))
                );
            }
        } else if (getBackground() instanceof ColorDrawable) {
            return ((ColorDrawable) getBackground()).getColor();
        } else if (getBackground() instanceof GradientDrawable) {
            // A gradient background gives only its default solid colour; one without a colour
            // falls back to the same constant as an unknown drawable.
            ColorStateList cs = ((GradientDrawable) getBackground()).getColor();
            return cs != null ? cs.getDefaultColor() : 0xFF202020;
        }
        return 0xFF202020;
    }

    /**
     * Switches between two arrangements. Landscape, used when the width exceeds a positive height,
     * lays the content out in a row with the left and right columns weighted 1 : 2; otherwise the
     * columns stack at full width. An identical size returns at once, and the comparison runs
     * before negative values are clamped to 0.
     */
    public final void setCanvasSize(int width, int height) {
        if (canvasWidth == width && canvasHeight == height) return;
        canvasWidth = Math.max(0, width); canvasHeight = Math.max(0, height);
        LinearLayout content = findViewById(R.id.share_content);
        if (content != null) {
            boolean landscape = canvasWidth > canvasHeight && canvasHeight > 0;
            ShareRecapView recapView = findViewById(R.id.recap_chart);
            if (recapView != null) recapView.setLandscape(landscape);
            content.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            TextView title = findViewById(R.id.share_title);
            // In landscape the title may shrink to 20 sp instead of 36 sp; both layouts cap it at
            // 62 sp in 1 sp steps.
            title.setAutoSizeTextTypeUniformWithConfiguration(landscape ? 20 : 36, 62, 1, TypedValue.COMPLEX_UNIT_SP);
            title.requestLayout();
            int[] cardIds = {R.id.left_column, R.id.right_column};
            for (int i = 0; i < cardIds.length; i++) {
                int id = cardIds[i];
                View card = findViewById(id);
                LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                        landscape ? 0 : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        landscape ? (id == R.id.right_column ? 2f : 1f) : 0f);
                if (landscape && id == R.id.right_column) cardLp.leftMargin = Math.round(12 * getResources().getDisplayMetrics().density);
                card.setLayoutParams(cardLp);
            }
        }
        // Both calls are needed: onMeasure reads canvasWidth and canvasHeight, and text contrast
        // is recomputed in dispatchDraw.
        requestLayout();
        invalidate();
    }

    /**
     * Handles photo gestures before the children see an event. ACTION_DOWN decides whether a
     * gesture starts. Once touchActive is true, every event in the stream is consumed and the
     * parent is asked not to intercept; otherwise events go through normal dispatch.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A stream that ended without UP or CANCEL leaves its gesture pending, and it goes to
            // consumePending before a new gesture can start.
            if (touchActive && photoGesture != null) ((ShareCardZoomController) photoGesture).consumePending();
            touchActive = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            boolean started = false;
            if (photoGesture != null) {
                float x = event.getX();
                float y = event.getY();
                ShareCardZoomController controller = (ShareCardZoomController) photoGesture;
                ShareCardActivity activity = controller.activity;
                // A gesture starts only when the session is valid, noPhotos is set, the poster
                // view model is ready, the activity is not busy and at least one photo URI exists.
                if (activity.isSessionValid() && activity.noPhotos && activity.posterViewModel != null
                        && activity.posterViewModel.isReady() && !activity.busy && !activity.photoUris.isEmpty()) {
                    // Two or more photos select overlay mode, where each photo view moves on the
                    // overlay canvas. With one photo, posterTransformApplied marks cover mode when
                    // the share model is not in photo-overlay mode; otherwise the single photo is
                    // edited inside the poster view.
                    controller.thumbnailTransformInvalidated = activity.photoUris.size() >= 2;
                    controller.posterTransformApplied = !controller.thumbnailTransformInvalidated && !activity.shareModel.isPhotoOverlay();
                    controller.thumbnailTransformIndex = controller.thumbnailTransformInvalidated ? -1 : 0;
                    View target = controller.thumbnailTransformInvalidated ? activity.findViewById(R.id.photo_overlay) : activity.posterView;
                    boolean hit = true;
                    if (controller.thumbnailTransformInvalidated) {
                        // Hit-tests photo views from last to first, so the topmost photo under the
                        // finger wins. The bounds use each view's location in the share card and
                        // the scale returned by accumulatedScale.
                        for (int i = activity.photoViews.size() - 1; i >= 0; i--) {
                            View photo = (View) activity.photoViews.get(i);
                            int[] loc = controller.locationInShareCard(photo);
                            float scale = controller.accumulatedScale(photo);
                            if (photo.isShown() && x >= loc[0] && y >= loc[1] && x <= loc[0] + photo.getWidth() * scale && y <= loc[1] + photo.getHeight() * scale) {
                                controller.thumbnailTransformIndex = i;
                                break;
                            }
                        }
                        // A miss leaves touchActive false, so the event goes to the children; a
                        // hit also selects that photo.
                        if (controller.thumbnailTransformIndex < 0) hit = false;
                        else activity.selectPhoto(controller.thumbnailTransformIndex);
                    } else {
                        // Single-photo mode needs a live background bitmap. In cover mode any
                        // touch counts as a hit; otherwise the touch must fall inside the selected
                        // photo as scaled.
                        if (activity.backgroundBitmap == null || activity.backgroundBitmap.isRecycled()) hit = false;
                        else if (!controller.posterTransformApplied) {
                            View largePhoto = activity.findViewById(R.id.selected_photo);
                            int[] loc = controller.locationInShareCard(largePhoto);
                            hit = largePhoto.isShown() && x >= loc[0] && y >= loc[1] && x <= loc[0] + largePhoto.getWidth() * largePhoto.getScaleX()
                                    && y <= loc[1] + largePhoto.getHeight() * largePhoto.getScaleY();
                        }
                    }
                    if (hit) {
                        // These three values are checked on every later event. If the share model,
                        // the owner hash or the URI at the index changes mid-gesture, the gesture
                        // is abandoned.
                        controller.posterDrag = activity.shareModel;
                        controller.lastTag = (String) activity.photoUris.get(controller.thumbnailTransformIndex);
                        controller.lastUrl = activity.ownerHash();
                        // The zoom canvas is the rectangle the photo moves in: the overlay in
                        // multi-photo mode, or the poster view, less its padding when a single
                        // photo is not in cover mode. Coordinates are divided by baseScale, so a
                        // scaled overlay works in its own units.
                        int[] loc = controller.locationInShareCard(target);
                        controller.zoomCanvasLeft = loc[0];
                        controller.zoomCanvasTop = loc[1];
                        controller.zoomCanvasWidth = target.getWidth();
                        controller.zoomCanvasHeight = target.getHeight();
                        controller.baseScale = controller.thumbnailTransformInvalidated ? controller.accumulatedScale(target) : 1f;
                        if (!controller.thumbnailTransformInvalidated && !controller.posterTransformApplied) {
                            controller.zoomCanvasLeft += activity.posterView.getPaddingLeft();
                            controller.zoomCanvasTop += activity.posterView.getPaddingTop();
                            controller.zoomCanvasWidth -= activity.posterView.getPaddingLeft() + activity.posterView.getPaddingRight();
                            controller.zoomCanvasHeight -= activity.posterView.getPaddingTop() + activity.posterView.getPaddingBottom();
                        }
                        if (controller.zoomCanvasWidth > 0 && controller.zoomCanvasHeight > 0) {
                            if (controller.thumbnailTransformInvalidated) {
                                // Multi-photo scale runs from 0.65 to 1.35, a span of 0.7 that
                                // maps onto canvas_size 0 to 100 in the move step.
                                controller.alignX = activity.shareModel.getCanvasPosition(controller.thumbnailTransformIndex, activity.photoUris.size(), "canvas_x");
                                controller.alignY = activity.shareModel.getCanvasPosition(controller.thumbnailTransformIndex, activity.photoUris.size(), "canvas_y");
                                controller.zoomPercent = activity.shareModel.getCanvasPosition(controller.thumbnailTransformIndex, activity.photoUris.size(), "canvas_size");
                                controller.minScale = 0.65;
                                controller.maxScale = 1.35;
                            } else {
                                controller.alignX = activity.shareModel.getFirstPhotoValue("x");
                                controller.alignY = activity.shareModel.getFirstPhotoValue("y");
                                // For a single photo, cover mode zooms from 1.0 to 2.0 through
                                // cover_scale. Otherwise scale spans 0.6 to 1.3, further capped by
                                // the smaller of the canvas-to-photo width and height ratios.
                                controller.zoomPercent = activity.shareModel.getFirstPhotoValue(controller.posterTransformApplied ? "cover_scale" : "scale");
                                controller.minScale = controller.posterTransformApplied ? 1.0 : 0.6;
                                double limit = controller.posterTransformApplied ? 2.0 : 1.3;
                                View photo = activity.findViewById(R.id.selected_photo);
                                if (!controller.posterTransformApplied)
                                    limit = Math.min(limit, Math.min(controller.zoomCanvasWidth / photo.getWidth(), controller.zoomCanvasHeight / photo.getHeight()));
                                controller.maxScale = limit;
                            }
                            // Bounds that cross, with the maximum below the minimum, start no
                            // gesture. Otherwise the current transform is cached as the starting
                            // point, and gestureStartScale 0 means no pinch has begun yet.
                            if (!(controller.maxScale < controller.minScale)) {
                                controller.pendingApply = true;
                                controller.posterTransformCache = controller.computeTransform();
                                controller.gestureStartX = (x - controller.zoomCanvasLeft) / controller.baseScale;
                                controller.gestureStartY = (y - controller.zoomCanvasTop) / controller.baseScale;
                                controller.gestureStartScale = 0.0;
                                started = true;
                            }
                        }
                    }
                }
            }
            touchActive = started;
        }
        if (touchActive) {
            // Keeps scrolling parents from taking the stream for as long as the gesture lasts.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            if (photoGesture != null) {
                ShareCardZoomController controller = (ShareCardZoomController) photoGesture;
                ShareCardActivity activity = controller.activity;
                // Any change since ACTION_DOWN, a busy activity, or a gesture already applied
                // aborts through consumePending; later events in the stream still arrive here and
                // are consumed.
                if (!controller.pendingApply || !activity.isSessionValid() || controller.posterDrag != activity.shareModel
                        || !controller.lastUrl.equals(activity.ownerHash())
                        || controller.thumbnailTransformIndex >= activity.photoUris.size()
                        || !controller.lastTag.equals(activity.photoUris.get(controller.thumbnailTransformIndex))
                        || activity.busy) {
                    controller.consumePending();
                } else if (action == MotionEvent.ACTION_UP) {
                    // Persist the gesture result for the touched photo.
                    PosterEditorStore store = controller.posterDrag;
                    int index = controller.thumbnailTransformIndex;
                    // Only an active store and indices 0 to 5 are saved. Keys are globalRunKey +
                    // photo_ + index + _ followed by the mode's name for x, y and size, and each
                    // value is clamped to 0..100 before apply() writes it asynchronously.
                    if (store.active && index >= 0 && index < 6) {
                        SharedPreferences.Editor editor = ((SharedPreferences) store.prefs).edit();
                        String prefix = (String) store.globalRunKey + "photo_" + index + "_";
                        editor.putInt(TextJoiner.builderOf(prefix).append(controller.thumbnailTransformInvalidated ? "canvas_x" : "x").toString(),
                                Math.max(0, Math.min(100, controller.alignX)));
                        editor.putInt(prefix + (controller.thumbnailTransformInvalidated ? "canvas_y" : "y"),
                                Math.max(0, Math.min(100, controller.alignY)));
                        editor.putInt(prefix + (controller.thumbnailTransformInvalidated ? "canvas_size" : controller.posterTransformApplied ? "cover_scale" : "scale"),
                                Math.max(0, Math.min(100, controller.zoomPercent)));
                        editor.apply();
                    }
                    // Clearing pendingApply marks the gesture finished, so the validity check
                    // above aborts any later event in the same stream.
                    controller.pendingApply = false;
                    controller.applyTransform();
                    if (controller.thumbnailTransformInvalidated) activity.selectPhoto(controller.thumbnailTransformIndex);
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    controller.consumePending();
                } else {
                    // Picks up to two pointers, skipping the one being lifted on ACTION_POINTER_UP
                    // so that the remaining fingers drive the next step.
                    int pointer = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1, first = -1, second = -1;
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        if (i == pointer) continue;
                        if (first < 0) first = i;
                        else {
                            second = i;
                            break;
                        }
                    }
                    // One pointer gives a pan anchor and distance 0; two give their midpoint and
                    // spread. Both are divided by baseScale into zoom-canvas units.
                    if (first >= 0) {
                        double pointerX = (event.getX(first) - controller.zoomCanvasLeft) / controller.baseScale;
                        double pointerY = (event.getY(first) - controller.zoomCanvasTop) / controller.baseScale;
                        double distance = 0.0;
                        if (second >= 0) {
                            pointerX = ((event.getX(first) + event.getX(second)) / 2f - controller.zoomCanvasLeft) / controller.baseScale;
                            pointerY = ((event.getY(first) + event.getY(second)) / 2f - controller.zoomCanvasTop) / controller.baseScale;
                            distance = Math.hypot(event.getX(first) - event.getX(second), event.getY(first) - event.getY(second)) / controller.baseScale;
                        }
                        // A change in the number of fingers rebases the gesture: the current
                        // transform becomes the new start and the anchor and spread restart, so
                        // the photo does not jump. The ACTION_DOWN that started the gesture also
                        // passes through here.
                        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                                || action == MotionEvent.ACTION_POINTER_UP) {
                            controller.posterTransformCache = controller.computeTransform();
                            controller.gestureStartX = pointerX;
                            controller.gestureStartY = pointerY;
                            controller.gestureStartScale = distance;
                        } else if (action == MotionEvent.ACTION_MOVE) {
                            // Scale around the gesture centre, then clamp the photo to the canvas bounds.
                            TransformRect start = controller.posterTransformCache;
                            // A one-finger drag, or a pinch whose starting spread was 0, keeps
                            // ratio at 1 and only pans.
                            double ratio = controller.gestureStartScale > 0.0 && distance > 0.0 ? distance / controller.gestureStartScale : 1.0;
                            double minScale = controller.minScale;
                            double maxScale = controller.maxScale;
                            double boundsWidth = controller.zoomCanvasWidth;
                            double boundsHeight = controller.zoomCanvasHeight;
                            boolean cover = controller.posterTransformApplied;
                            boolean valid = start != null;
                            if (valid) {
                                double[] values = {start.x, start.y, start.width, start.height, start.scale,
                                        controller.gestureStartX, controller.gestureStartY, pointerX, pointerY, ratio,
                                        minScale, maxScale, boundsWidth, boundsHeight};
                                for (double value : values) {
                                    if (!Double.isFinite(value)) {
                                        valid = false;
                                        break;
                                    }
                                }
                            }
                            // Non-finite or non-positive inputs raise IllegalArgumentException
                            // instead of producing a transform.
                            if (!valid || start.scale <= 0.0 || start.width <= 0.0 || start.height <= 0.0 || ratio <= 0.0
                                    || minScale <= 0.0 || maxScale < minScale || boundsWidth <= 0.0 || boundsHeight <= 0.0) {
                                throw new IllegalArgumentException("invalid photo gesture");
                            }
                            // Example: at start scale 1.0, fingers spreading from 200 to 300 px
                            // give ratio 1.5. Outside cover mode this is clamped to 1.3, so factor
                            // = 1.3.
                            double scale = Math.max(minScale, Math.min(maxScale, start.scale * ratio));
                            double factor = scale / start.scale;
                            double width = start.width * factor;
                            double height = start.height * factor;
                            // Outside cover mode the photo is shrunk further, if needed, to fit
                            // wholly in the bounds, and scale and factor shrink with it.
                            if (!cover) {
                                double fit = Math.min(1.0, Math.min(boundsWidth / width, boundsHeight / height));
                                width *= fit;
                                height *= fit;
                                scale *= fit;
                                factor *= fit;
                            }
                            // Keeps the photo point that was under the starting anchor under the
                            // current anchor; its distance from the photo's edge grows by factor.
                            double left = pointerX - (controller.gestureStartX - start.x) * factor;
                            double top = pointerY - (controller.gestureStartY - start.y) * factor;
                            // Cover mode keeps the canvas covered: left lies between bounds -
                            // width and 0, for example -100 to 0 for a 400 px photo on a 300 px
                            // canvas. Otherwise the photo stays inside, and left lies between 0
                            // and bounds - width.
                            double clampedLeft = Math.max(cover ? Math.min(0.0, boundsWidth - width) : 0.0,
                                    Math.min(cover ? 0.0 : Math.max(0.0, boundsWidth - width), left));
                            double clampedTop = Math.max(cover ? Math.min(0.0, boundsHeight - height) : 0.0,
                                    Math.min(cover ? 0.0 : Math.max(0.0, boundsHeight - height), top));
                            // Alignment is the position as a percentage of the slack. In cover
                            // mode, left = -100 with 100 px of slack gives 100, and left = 0 gives
                            // 0; inside mode, left = 50 with 100 px of slack gives 50. No slack
                            // gives 50.
                            double rangeX = Math.abs(controller.zoomCanvasWidth - width);
                            controller.alignX = rangeX <= 0.0 ? 50
                                    : (int) Math.round(Math.max(0.0, Math.min(100.0,
                                    (controller.posterTransformApplied ? -clampedLeft : clampedLeft) / rangeX * 100.0)));
                            double rangeY = Math.abs(controller.zoomCanvasHeight - height);
                            controller.alignY = rangeY <= 0.0 ? 50
                                    : (int) Math.round(Math.max(0.0, Math.min(100.0,
                                    (controller.posterTransformApplied ? -clampedTop : clampedTop) / rangeY * 100.0)));
                            // Cover zoom is (scale - 1) x 100, so a scale of 1.5 stores 50. Other
                            // modes divide (scale - minScale) by 0.007, which maps the 0.7 span
                            // onto 0..100: scale 0.95 with minimum 0.6 stores 50.
                            controller.zoomPercent = (int) Math.round(Math.max(0.0, Math.min(100.0,
                                    controller.posterTransformApplied ? (scale - 1.0) * 100.0 : (scale - controller.minScale) / 0.007)));
                            controller.applyTransform();
                        }
                    }
                }
            }
            // Ending the stream releases the parent and clears touchActive, so the next
            // ACTION_DOWN starts fresh.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchActive = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Abandons a gesture still pending when the view leaves its window, so no half-finished
     * transform remains, and releases the parent.
     */
    @Override
    public final void onDetachedFromWindow() {
        if (photoGesture != null) ((ShareCardZoomController) photoGesture).consumePending();
        touchActive = false;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        // Hiding the window abandons the pending gesture, but touchActive stays set until the next
        // ACTION_DOWN, which calls consumePending again if it is still true.
        if (visibility != VISIBLE && photoGesture != null) ((ShareCardZoomController) photoGesture).consumePending();
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Sizes the view to the canvas ratio. The title's maximum width is 240 dp, or in landscape a
     * third of the inner width less a 12 dp gap, minus the mode chip and 4 dp. At 1200 px wide,
     * with no padding, density 2 and a 100 px chip, that is (1200 - 24) / 3 - 100 - 8 = 284 px.
     */
    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        TextView titleView = findViewById(R.id.share_title);
        int titleWidth = Math.round(240 * getResources().getDisplayMetrics().density);
        if (canvasWidth > canvasHeight && canvasHeight > 0) {
            View chip = findViewById(R.id.share_mode_chip);
            chip.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            titleWidth = Math.max(1, (MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight() - Math.round(12 * getResources().getDisplayMetrics().density)) / 3
                    - chip.getMeasuredWidth() - Math.round(4 * getResources().getDisplayMetrics().density));
        }
        if (titleView != null && titleView.getMaxWidth() != titleWidth) titleView.setMaxWidth(titleWidth);
        // Once a canvas size is set, children are measured with unbounded height, so the content
        // reports the natural height that onLayout scales.
        super.onMeasure(widthSpec, canvasHeight > 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : heightSpec);
        if (canvasWidth > 0 && canvasHeight > 0) {
            int measuredWidth = getMeasuredWidth();
            if (measuredWidth <= 0 || canvasWidth <= 0 || canvasHeight <= 0) {
                throw new IllegalArgumentException("Positive visual dimensions required");
            }
            // The height follows the canvas ratio: 1080 px wide on a 1080 x 1920 canvas gives 1920
            // px. A non-positive measured width throws instead.
            setMeasuredDimension(measuredWidth,
                    Math.max(1, (int) Math.round((double) measuredWidth * canvasHeight / canvasWidth)));
        }
        // Only landscape reflows the content.
        if (!(canvasWidth > canvasHeight && canvasHeight > 0)) return;
        View content = findViewById(R.id.share_content_frame);
        int contentWidth = Math.max(1, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int contentHeight = Math.max(1, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        // When the content is taller, relative to its width, than the padded area, it is measured
        // again at the wider width that would match the area's ratio, for up to 16 passes.
        // Example: an area of 1000 x 500 and content of 600 x 600 give 600000 > 300000, so the
        // content is measured at ceil(1000 x 600 / 500) = 1200 px; a 1200 x 450 result stops the
        // loop.
        for (int pass = 0; content != null && pass < 16; pass++) {
            int measuredWidth = Math.max(1, content.getMeasuredWidth());
            if (content.getMeasuredHeight() * (double) contentWidth <= (double) contentHeight * measuredWidth) break;
            int reflowWidth = (int) Math.min(16_777_215, Math.max(measuredWidth + 1d,
                    Math.ceil(contentWidth * (double) content.getMeasuredHeight() / contentHeight)));
            // Each pass must widen by at least 1 px, so reaching the width cap ends the loop.
            if (reflowWidth <= measuredWidth) break;
            View chip = findViewById(R.id.share_mode_chip);
            // The title width follows the new content width by the same thirds rule used above.
            titleView.setMaxWidth(Math.max(1, (reflowWidth - Math.round(12 * getResources().getDisplayMetrics().density)) / 3
                    - chip.getMeasuredWidth() - Math.round(4 * getResources().getDisplayMetrics().density)));
            content.measure(MeasureSpec.makeMeasureSpec(reflowWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    /**
     * Shrinks the content frame uniformly so that its measured height, and in landscape its width,
     * fits the padded area, never enlarging it, and then centres it horizontally. In the reflow
     * example, a 1200 x 450 frame in 1000 x 500 gets min(1, 500 / 450) = 1, then min(1, 1000 /
     * 1200) = 0.833.
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View content = findViewById(R.id.share_content_frame);
        if (content == null) return;
        float scale = canvasHeight > 0 ? Math.min(1f, (float) Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom())
                / Math.max(1, content.getMeasuredHeight())) : 1f;
        if (canvasWidth > canvasHeight && canvasHeight > 0) scale = Math.min(scale,
                (float) Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight()) / Math.max(1, content.getMeasuredWidth()));
        content.setPivotX(0f); content.setPivotY(0f);
        content.setScaleX(scale); content.setScaleY(scale);
        // The pivot at (0, 0) keeps the top-left corner fixed, so this translation alone centres
        // the scaled width; contrast sampling follows the scale through each view's matrix.
        content.setTranslationX((getWidth() - getPaddingLeft() - getPaddingRight() - content.getWidth() * scale) / 2f);
    }
}
