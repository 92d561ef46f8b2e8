/*
 * Captures a view's layout params, background and background tint, image tint for ImageViews,
 * padding, elevation and outline clipping when constructed, and restore writes all of these back.
 * The fields hold the objects returned by the getters rather than copies, so a layout params or
 * drawable object changed in place in the meantime is restored in its changed form.
 */
package app.recap;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

public final class ViewState {
    public final View view;
    public final ViewGroup.LayoutParams layoutParams;
    public final Drawable background;
    public final ColorStateList backgroundTintList;
    public final PorterDuff.Mode backgroundTintMode;
    public final ColorStateList imageTintList;
    public final PorterDuff.Mode imageTintMode;
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;
    public final float elevation;
    public final boolean clipToOutline;
    public ViewState[] others;

    public ViewState(View view) {
        this.view = view;
        this.layoutParams = view.getLayoutParams();
        this.background = view.getBackground();
        this.backgroundTintList = view.getBackgroundTintList();
        this.backgroundTintMode = view.getBackgroundTintMode();
        // Both image tint fields are null for views that are not ImageViews, and restore applies
        // them only to ImageViews.
        this.imageTintList = view instanceof ImageView ? ImageViewCompat.getImageTintList((ImageView) view) : null;
        this.imageTintMode = view instanceof ImageView ? ImageViewCompat.getImageTintMode((ImageView) view) : null;
        this.paddingLeft = view.getPaddingLeft();
        this.paddingTop = view.getPaddingTop();
        this.paddingRight = view.getPaddingRight();
        this.paddingBottom = view.getPaddingBottom();
        this.elevation = view.getElevation();
        this.clipToOutline = view.getClipToOutline();
    }

    public final void restore() {
        view.setLayoutParams(layoutParams);
        // The background is set before its tint list and mode, so the restored tint applies to the
        // restored drawable.
        view.setBackground(background);
        view.setBackgroundTintList(backgroundTintList);
        view.setBackgroundTintMode(backgroundTintMode);
        // Padding is restored as absolute left, top, right and bottom values, matching how it was
        // read.
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        view.setElevation(elevation);
        view.setClipToOutline(clipToOutline);
        if (view instanceof ImageView) {
            ImageViewCompat.setImageTintList((ImageView) view, imageTintList);
            ImageViewCompat.setImageTintMode((ImageView) view, imageTintMode);
        }
    }
}
