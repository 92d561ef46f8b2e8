/*
 * Draws a horizontal track with two dots comparing userValue with referenceValue, each placed at
 * its share of the larger value along the width inset 24dp on each side. The user's label sits
 * above the line and the reference label below it. The values are plain public fields.
 */
package com.example.relay_apk.ui.widget;

import compat.ColorResolver;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public final class VirtualPacerTrackView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public double referenceValue;
    public double userValue;

    public VirtualPacerTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final float dpToPx(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The larger value maps to the right end; with user 8 and reference 10 the user dot sits
        // 80% along the track. When both are zero or less nothing is drawn.
        double highest = Math.max(userValue, referenceValue);
        if (highest <= 0) {
            return;
        }
        float left = dpToPx(24);
        float right = getWidth() - dpToPx(24);
        // Views too narrow for the two 24dp insets draw nothing.
        if (right <= left) {
            return;
        }
        float y = dpToPx(27);
        paint.setStrokeWidth(dpToPx(3));
        paint.setColor(0x665A646A);
        canvas.drawLine(left, y, right, y, paint);
        float userX = left + (float) (userValue / highest) * (right - left);
        float referenceX = left + (float) (referenceValue / highest) * (right - left);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF54D7A1);
        canvas.drawCircle(referenceX, y, dpToPx(5), paint);
        paint.setColor(ColorResolver.resolve(getContext(), 2131034137));
        canvas.drawCircle(userX, y, dpToPx(5), paint);
        paint.setTextSize(dpToPx(10));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(ColorResolver.resolve(getContext(), 2131034137));
        // The label starts 6dp left of its dot, clamped to at least 2dp from the left edge and at
        // most 14dp short of the right edge; the reference label below uses 12dp and 28dp for its
        // wider text.
        canvas.drawText(LanguageStrings.localize(LanguageText.APP, "你"),
            Math.max(dpToPx(2), Math.min(userX - dpToPx(6), getWidth() - dpToPx(14))), dpToPx(15), paint);
        paint.setColor(0xFF54D7A1);
        canvas.drawText(LanguageStrings.localize(LanguageText.APP, "参照"),
            Math.max(dpToPx(2), Math.min(referenceX - dpToPx(12), getWidth() - dpToPx(28))), dpToPx(48), paint);
    }
}
