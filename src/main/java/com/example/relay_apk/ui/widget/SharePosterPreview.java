/*
 * Shows its first child, a poster, as a shrunken preview: the child is measured at the full
 * content width with unbounded height, then scaled about its top-left corner to fit the width and
 * 42% of a viewport height, and this view takes the scaled height plus padding. Layout centres the
 * scaled poster horizontally, and when any non-GONE TextView's text size differs after laying out
 * the child, the whole poster subtree is marked for another layout pass. setViewportHeight
 * supplies the reference height; without it the screen height minus 80dp is used.
 */
package com.example.relay_apk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.IdentityHashMap;
import java.util.Map;

public final class SharePosterPreview extends FrameLayout {
    /**
     * Height the 42% limit is taken from; 0 means fall back to screen height minus 80dp.
     */
    public int viewportHeight;

    public SharePosterPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no child the view measures to zero height.
        if (getChildCount() == 0) {
            setMeasuredDimension(width, 0);
            return;
        }
        View poster = getChildAt(0);
        int availableWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight());
        poster.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int availableHeight = viewportHeight > 0 ? viewportHeight : Math.max(1,
                getResources().getDisplayMetrics().heightPixels
                        - Math.round(getResources().getDisplayMetrics().density * 80f));
        int posterWidth = poster.getMeasuredWidth();
        int posterHeight = poster.getMeasuredHeight();
        // Width 1000, poster 1000x3000 and viewport 2000 give min(1, 1000/1000, 2000 * 0.42 /
        // 3000) = 0.28, so the view is 840px tall plus padding; the cap at 1 keeps small posters
        // from being enlarged.
        float scale = posterWidth <= 0 || posterHeight <= 0 || availableWidth <= 0
                || availableHeight <= 0 ? 1f : Math.min(1f,
                Math.min(availableWidth / (float) posterWidth,
                        availableHeight * 0.42f / posterHeight));
        poster.setPivotX(0f);
        poster.setPivotY(0f);
        poster.setScaleX(scale);
        poster.setScaleY(scale);
        // Uses the scaled height because scaling does not change the child's measured size.
        int height = getPaddingTop() + getPaddingBottom() + Math.round(poster.getMeasuredHeight() * scale);
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 0) {
            return;
        }
        View poster = getChildAt(0);
        float availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // Centres by scaled width: content 1000 and scaled width 280 give an offset of 360; the
        // child keeps its unscaled layout size and the 0,0 pivot shrinks it toward that left edge.
        int childLeft = getPaddingLeft() + Math.round(
                (availableWidth - poster.getScaleX() * poster.getMeasuredWidth()) / 2f);
        // Text sizes are recorded before layout so any change it causes can be detected; the map
        // is keyed by view identity.
        IdentityHashMap<TextView, Float> previousTextSizes = new IdentityHashMap<>();
        collectTextSizes(poster, previousTextSizes);
        poster.layout(childLeft, getPaddingTop(), childLeft + poster.getMeasuredWidth(),
                getPaddingTop() + poster.getMeasuredHeight());
        boolean textLayoutChanged = false;
        for (Map.Entry<TextView, Float> entry : previousTextSizes.entrySet()) {
            if (entry.getKey().getTextSize() != entry.getValue()) {
                textLayoutChanged = true;
                break;
            }
        }
        // forceLayout on every descendant plus requestLayout makes the next pass remeasure the
        // whole poster, not just the changed views.
        if (textLayoutChanged) {
            forceLayoutRecursive(poster);
            poster.requestLayout();
        }
    }

    public void setViewportHeight(int viewportHeight) {
        // Non-positive values are ignored and an unchanged value triggers no relayout, so once a
        // height is set the fallback is not used again.
        if (viewportHeight > 0 && this.viewportHeight != viewportHeight) {
            this.viewportHeight = viewportHeight;
            requestLayout();
        }
    }

    public static void collectTextSizes(View view,
            IdentityHashMap<TextView, Float> previousTextSizes) {
        // GONE subtrees are skipped, so their text is not compared.
        if (view.getVisibility() == GONE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            previousTextSizes.put(textView, textView.getTextSize());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collectTextSizes(group.getChildAt(index), previousTextSizes);
            }
        }
    }

    public static void forceLayoutRecursive(View view) {
        // Marks the view and every descendant, including GONE ones, as needing layout.
        view.forceLayout();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                forceLayoutRecursive(group.getChildAt(index));
            }
        }
    }
}
