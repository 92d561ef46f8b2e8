/*
 * Adds theme-driven line height to a text view. When the text appearance changes and a theme
 * boolean (default true) allows it, the view reads two line-height attributes from the appearance
 * style. The first one that resolves to a dimension, directly or through a theme attribute
 * reference, is applied with setLineHeight.
 */
package app.ui.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.c0_2;

import app.relay.support.ExperienceRenderer;
import app.res.StyleableAttrs;

public final class LineHeightTextView extends c0_2 {
    /**
     * Tries the indices in order and stops at the first that gives a non-negative pixel size,
     * returning -1 if none does. With indices 1 and 2, index 2 is read only when index 1 yields
     * -1.
     */
    public static int resolveFirstDimensionPixelSize(Context context, TypedArray typedArray, int... attributeIndices) {
        int size = -1;
        for (int index = 0; index < attributeIndices.length && size < 0; index++) {
            int attributeIndex = attributeIndices[index];
            TypedValue typedValue = new TypedValue();
            // A theme attribute reference is resolved against the context's theme
            if (typedArray.getValue(attributeIndex, typedValue) && typedValue.type == 2) {
                // The referenced attribute id is resolved in the current theme and read as a pixel
                // size, with -1 when it is absent.
                TypedArray themeAttributes = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
                size = themeAttributes.getDimensionPixelSize(0, -1);
                themeAttributes.recycle();
            } else {
                size = typedArray.getDimensionPixelSize(attributeIndex, -1);
            }
        }
        return size;
    }

    public LineHeightTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public final void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        // If the theme boolean is false, only the superclass appearance is applied.
        if (ExperienceRenderer.resolveThemeBoolean(context, 2130904162, true)) {
            TypedArray appearanceAttributes = context.getTheme().obtainStyledAttributes(resId, StyleableAttrs.TEXT_APPEARANCE);
            int lineHeight = resolveFirstDimensionPixelSize(getContext(), appearanceAttributes, 1, 2);
            appearanceAttributes.recycle();
            // A negative result means neither attribute was set, so the current line height stays.
            if (lineHeight >= 0) {
                setLineHeight(lineHeight);
            }
        }
    }
}
