/*
 * Snapshots a TextView's styling once, at construction: the general view properties through
 * ViewState, plus text colors, relative compound drawables, drawable padding and minimum height.
 */
package app.recap;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public final class TextViewState {
    public final TextView textView;
    public final ViewState viewState;
    public final ColorStateList textColors;
    public final Drawable[] compoundDrawables;
    public final int drawablePadding;
    public final int minHeight;

    public TextViewState(TextView textView) {
        this.textView = textView;
        this.viewState = new ViewState(textView);
        this.textColors = textView.getTextColors();
        // clone copies only the array; the drawables in it are the same objects the view holds.
        this.compoundDrawables = textView.getCompoundDrawablesRelative().clone();
        this.drawablePadding = textView.getCompoundDrawablePadding();
        this.minHeight = textView.getMinHeight();
    }
}
