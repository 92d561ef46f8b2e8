/*
 * Shrinks the text to fit the width offered at measure time. Starting at maxTextSp, it steps down
 * one sp at a time until the text's unwrapped width fits the width minus padding, stopping at 12
 * sp. The normal TextView measurement then runs at that size.
 */
package app.recap;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.c0_2;

/**
 * 文本按可用宽度自动缩小字号（不低于 12sp），TextView 自身重测会读最新字号。
 */
public final class AutoSizeTextView extends c0_2 {
    public final int maxTextSp;

    public AutoSizeTextView(Context context, int textSp) {
        super(context, null);
        this.maxTextSp = textSp;
        // Type 0 turns off the library's built-in auto-sizing, so it cannot compete with the
        // manual sizing in onMeasure.
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(this, 0);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fitSp = this.maxTextSp;
        float fitPx = TypedValue.applyDimension(2, fitSp, getResources().getDisplayMetrics());
        // Mode 0 is UNSPECIFIED: with no width limit, the text stays at maxTextSp.
        if (View.MeasureSpec.getMode(widthMeasureSpec) != 0) {
            int avail = Math.max(0, View.MeasureSpec.getSize(widthMeasureSpec) - getTotalPaddingLeft() - getTotalPaddingRight());
            // A copy is measured so trial sizes never change the view's own paint.
            TextPaint paint = new TextPaint(getPaint());
            // Example: with maxTextSp 20 and text that first fits at 17, the loop tries 20, 19, 18
            // and 17. If maxTextSp is below 12, the loop never runs and that size is kept.
            while (fitSp >= 12) {
                fitPx = TypedValue.applyDimension(2, fitSp, getResources().getDisplayMetrics());
                paint.setTextSize(fitPx);
                if (Layout.getDesiredWidth(getText(), paint) <= avail || fitSp == 12) break;
                fitSp--;
            }
        }
        if (getTextSize() != fitPx) {
            setTextSize(0, fitPx);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
