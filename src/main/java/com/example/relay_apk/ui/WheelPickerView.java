/*
 * Draws a vertical scroll wheel for one body measurement between min and max in fixed steps, and
 * keeps a linked text field in sync. The position is held in value as a step index, possibly
 * fractional during a drag, and the shown number is value * step + min. setValue parses typed
 * text. Drags, taps and accessibility scrolls change the index and write the formatted number into
 * the BodyMeasureSheet reached through host.target. A typed number between steps is drawn as its
 * own centre label until a gesture moves to a whole step.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import java.math.BigDecimal;
import java.util.Locale;

import compat.ColorResolver;
import app.i18n.LanguageText;
import app.journey.TextJoiner;

public final class WheelPickerView extends View {
    /**
     * Set on touch-down when the current value is off-step; drags and taps then count from the
     * whole steps on either side.
     */
    public boolean circular;
    public boolean dragging;
    /**
     * False when no valid number is set; the wheel then sits at fallback with nothing highlighted.
     */
    public boolean hasValue;
    /**
     * A raw number, not an index, used to place the wheel when setValue gets no usable input.
     */
    public final double fallback;
    public final MultiCallbackHandler host;
    public final float itemHeight;
    public final Paint paint;
    /**
     * Posted 130 ms after a drag ends; removed on touch-down, setValue, accessibility scrolling
     * and detach.
     */
    public final UiActionRunnable repeater;
    /**
     * True when the entered number is in range but not a whole number of steps above min.
     */
    public boolean invalidStep;
    /**
     * Step index, not the shown number: with min 30 and step 0.5, value 64 shows 62.0.
     */
    public double value;
    public float startValue;
    public String text;
    public float touchStartY;
    public final String unit;
    public final double min;
    public final double max;
    public final double step;

    /**
     * Arguments are unit, min, max, step, fallback and host; step must be non-zero, since every
     * index conversion divides by it.
     */
    public WheelPickerView(Activity arg2, String arg3, double arg4, double arg6, double arg9, double arg10, MultiCallbackHandler arg12) {
        super(arg2);
        this.paint = new Paint(1);
        this.repeater = new UiActionRunnable(2, this);
        this.unit = arg3;
        this.min = arg4;
        this.max = arg6;
        this.step = arg9;
        this.fallback = arg10;
        this.host = arg12;
        this.itemHeight = this.dp(44f);
        this.setFocusable(true);
        this.setClickable(true);
        this.setImportantForAccessibility(1);
        // Blank text fails to parse, so the wheel starts with no value, positioned at fallback.
        this.setValue("");
    }

    /**
     * Rounds to whole pixels; at density 2.75, dp(44f) gives 121.
     */
    public final int dp(float arg2) {
        return Math.round((float)(arg2 * this.getResources().getDisplayMetrics().density));
    }

    public final void drawLabel(Canvas arg8, float arg9, String arg10, boolean arg11) {
        Paint paint = this.paint;
        paint.setShader(null);
        paint.setColor(arg11 ? ColorResolver.resolve(this.getContext(), 2131034137) : 1476395007);
        paint.setTypeface(Typeface.create(Typeface.create("sans-serif", 0), arg11 ? 800 : 650, false));
        float f = arg11 ? 24f : 19f;
        paint.setTextSize(f * this.getResources().getDisplayMetrics().scaledDensity);
        Paint.Align align = Paint.Align.CENTER;
        paint.setTextAlign(align);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // ascent is negative, so subtracting the midpoint of ascent and descent from y centres the
        // glyphs on y.
        float f2 = (fontMetrics.ascent + fontMetrics.descent) / 2f;
        f = (float)this.getWidth();
        arg8.drawText(arg10, f / 2f, arg9 - f2, paint);
    }

    public final String formatValue(double arg4) {
        String string;
        // One decimal for fractional steps, none otherwise; Locale.ROOT keeps a dot separator on
        // every device locale.
        if (this.step < 1.0) {
            string = String.format(Locale.ROOT, "%.1f", arg4);
        } else {
            string = String.format(Locale.ROOT, "%.0f", arg4);
        }
        return string;
    }

    public final void commitValue(double arg5) {
        double max = this.max;
        double min = this.min;
        double step = this.step;
        // The argument is an index, clamped to 0 through (max - min) / step but not rounded: with
        // min 30, max 200 and step 0.5, commitValue(400) stores 340 and shows 200.0.
        double clamped = this.value = Math.max(0.0, Math.min((max - min) / step, arg5));
        this.hasValue = true;
        this.dragging = false;
        this.text = this.formatValue(clamped * step + min);
        // Clearing invalidStep ends the off-step centre label; callers pass whole indexes.
        this.invalidStep = false;
        String string = this.formatValue(this.value * step + min);
        // Mirror the wheel value into the text field without triggering its own listener
        BodyMeasureSheet panel = (BodyMeasureSheet) this.host.target;
        panel.currentText = string;
        panel.updating = true;
        EditText input = panel.directInput;
        input.setText(string);
        input.setSelection(string.length());
        panel.updating = false;
        panel.refreshValue(false);
        this.updateContentDescription();
        this.invalidate();
    }

    public final void updateContentDescription() {
        boolean bl = this.hasValue;
        // The spoken number comes from Double.toString, not the step-formatted text.
        String string = Double.toString(this.value * this.step + this.min);
        String language = LanguageText.resolveLanguage(this.getContext());
        String string2 = this.unit;
        String string3 = LanguageText.getBodyMetricLabel(string2, language);
        // Four language variants are built and passed with the resolved language; each gives the
        // metric label, then the value with unit or a prompt to set one, then the swipe
        // directions.
        this.setContentDescription(LanguageText.forLanguage(language,
                TextJoiner.join(TextJoiner.appendText(string3, "\u6eda\u8f6e\uff0c"),
                        bl ? TextJoiner.concat(string, " ", string2) : "\u672a\u586b\u5199\uff0c\u6ed1\u52a8\u6216\u70b9\u9009\u540e\u8bbe\u7f6e",
                        "\uff0c\u5411\u4e0a\u589e\u52a0\uff0c\u5411\u4e0b\u51cf\u5c11"),
                TextJoiner.join(TextJoiner.appendText(string3, " wheel, "),
                        bl ? TextJoiner.concat(string, " ", string2) : "Not entered; swipe or tap to set",
                        ". Swipe up to increase, down to decrease."),
                TextJoiner.join(TextJoiner.appendText(string3, "\u30db\u30a4\u30fc\u30eb\u3001"),
                        bl ? TextJoiner.concat(string, " ", string2)
                                : "\u672a\u5165\u529b\u3002\u30b9\u30ef\u30a4\u30d7\u307e\u305f\u306f\u30bf\u30c3\u30d7\u3067\u8a2d\u5b9a",
                        "\u3002\u4e0a\u306b\u30b9\u30ef\u30a4\u30d7\u3067\u5897\u52a0\u3001\u4e0b\u3067\u6e1b\u5c11\u3002"),
                TextJoiner.join(TextJoiner.concat("Molette de ", string3, ", "),
                        bl ? TextJoiner.concat(string, " ", string2) : "Non renseign\u00e9 ; faites glisser ou touchez pour d\u00e9finir",
                        ". Vers le haut pour augmenter, vers le bas pour diminuer.")));
    }

    @Override
    public final void onDetachedFromWindow() {
        this.removeCallbacks(this.repeater);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas arg10) {
        super.onDraw(arg10);
        float f = (float)this.getHeight() / 2f;
        int n = (int)Math.round(this.value);
        // An off-step value is drawn in the centre slot, with the regular steps around it
        boolean bl = this.hasValue && this.invalidStep && !this.dragging;
        int i = n - 3;
        while(i <= n + 3) {
            if (i >= 0 && i <= Math.round((this.max - this.min) / this.step)) {
                // Labels follow the fractional index: at value 10.4, index 10 sits 0.4 items above
                // centre.
                float f2 = (float)((double)i - this.value) * this.itemHeight + f;
                if (bl) {
                    // Off-step neighbours take whole slots around the centre: at value 10.4, index
                    // 10 sits one item above and 11 one item below.
                    f2 = (double)i <= this.value ? f - (float)(Math.ceil(this.value) - (double)i) * this.itemHeight : (float)((double)i - Math.floor(this.value)) * this.itemHeight + f;
                }
                // Labels within half an item of the centre are skipped so they do not overlap the
                // off-step text.
                if (!bl || !(Math.abs(f2 - f) < this.itemHeight / 2f)) {
                    boolean bl2 = this.hasValue && !this.invalidStep && Math.abs((double)i - this.value) < 1.0E-3;
                    this.drawLabel(arg10, f2, this.formatValue((double)i * this.step + this.min), bl2);
                }
            }
            ++i;
        }
        if (bl) {
            this.drawLabel(arg10, f, this.text, true);
        }
        Paint paint = this.paint;
        paint.setColor(-1929422305);
        paint.setStrokeWidth(this.dp(1.5f));
        // Two dp(148) lines, centred horizontally, bound the centre slot.
        float left = ((float)this.getWidth() - (float)this.dp(148f)) / 2f;
        float halfItem = this.itemHeight / 2f;
        float top = f - halfItem;
        arg10.drawLine(left, top, (float)this.dp(148f) + left, top, paint);
        float bottom = halfItem + f;
        arg10.drawLine(left, bottom, (float)this.dp(148f) + left, bottom, paint);
        int n2 = Color.rgb(6, 6, 6);
        paint.setColor(n2);
        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
        // Top and bottom bands dp(88) tall fade from rgb(6, 6, 6) to transparent over the outer
        // labels.
        paint.setShader(new LinearGradient(0f, 0f, 0f, (float)this.dp(88f), new int[]{n2, n2, 0}, new float[]{0f, 0.12f, 1f}, tileMode));
        arg10.drawRect(0f, 0f, (float)this.getWidth(), (float)this.dp(88f), paint);
        paint.setShader(new LinearGradient(0f, (float)(this.getHeight() - this.dp(88f)), 0f, (float)this.getHeight(), new int[]{0, n2, n2}, new float[]{0f, 0.88f, 1f}, tileMode));
        arg10.drawRect(0f, (float)(this.getHeight() - this.dp(88f)), (float)this.getWidth(), (float)this.getHeight(), paint);
        // Cleared so later draws with the shared paint are not gradient-filled.
        paint.setShader(null);
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo arg5) {
        super.onInitializeAccessibilityNodeInfo(arg5);
        arg5.setClassName("android.widget.NumberPicker");
        arg5.setScrollable(true);
        double d = this.min;
        double d2 = this.max;
        double d3 = this.value;
        double d4 = this.step;
        // Range type 1 is a float range; the current value reported is the shown number, not the
        // index.
        arg5.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(1, (float)d, (float)d2, (float)(d3 * d4 + d)));
        arg5.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        arg5.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    }

    @Override
    public final void onMeasure(int n, int n2) {
        // Asks for 280 by 220 dp, which resolveSize limits or replaces per the parent's measure
        // specs.
        this.setMeasuredDimension(View.resolveSize(this.dp(280f), n), View.resolveSize(this.dp(220f), n2));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent arg6) {
        if (!this.isEnabled()) {
            return false;
        }
        // Masked actions: 0 down, 1 up, 2 move, 3 cancel; any other goes to the superclass.
        int n = arg6.getActionMasked();
        if (n != 0) {
            float f = this.itemHeight;
            if (n != 1) {
                if (n != 2) {
                    if (n != 3) {
                        return super.onTouchEvent(arg6);
                    }
                    // Cancel releases the parent like an up but never counts as a tap.
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    if (this.dragging) {
                        this.postDelayed(this.repeater, 130);
                    }
                    return true;
                }
                // Becomes a drag once movement from the down point exceeds the system touch slop,
                // and stays one until the next down.
                if (Math.abs(arg6.getY() - this.touchStartY) > (float)ViewConfiguration.get(this.getContext()).getScaledTouchSlop()) {
                    this.dragging = true;
                }
                if (this.dragging) {
                    double d = (this.touchStartY - arg6.getY()) / f;
                    // Upward movement raises the index. In circular mode the first item only
                    // reaches the next whole step: from 10.4, 0.3 items up gives 11 and 1.5 gives
                    // 11.5.
                    double d2 = this.circular ? (d >= 0.0 ? Math.ceil(this.startValue) + Math.max(0.0, d - 1.0) : Math.floor(this.startValue) + Math.min(0.0, d + 1.0)) : (double)this.startValue + d;
                    d2 = Math.max(0.0, Math.min((this.max - this.min) / this.step, d2));
                    this.value = d2;
                    this.hasValue = true;
                    // The field gets the rounded index while value keeps the fraction.
                    String string = this.formatValue(Math.round(d2) * this.step + this.min);
                    BodyMeasureSheet panel = (BodyMeasureSheet) this.host.target;
                    panel.currentText = string;
                    panel.updating = true;
                    EditText input = panel.directInput;
                    input.setText(string);
                    input.setSelection(string.length());
                    panel.updating = false;
                    panel.refreshValue(false);
                    this.value = d2;
                    this.updateContentDescription();
                    this.invalidate();
                }
                return true;
            }
            this.getParent().requestDisallowInterceptTouchEvent(false);
            if (this.dragging) {
                this.postDelayed(this.repeater, 130);
            } else {
                // Positions below centre are higher indexes, so a tap 1.2 items below centre adds
                // 1.
                int n2 = Math.round((arg6.getY() - (float)this.getHeight() / 2f) / f);
                // In circular mode a tap on the centre slot keeps the off-step value; other taps
                // count from the floor or ceiling.
                if (!this.circular || n2 != 0) {
                    double d = this.circular ? (double)(n2 > 0 ? Math.floor(this.value) : Math.ceil(this.value)) + (double)n2 : (double)Math.round((double)this.value + (double)n2);
                    this.commitValue(d);
                }
                super.performClick();
            }
            return true;
        }
        // Touch-down stops a pending repeater, records start point and index, and keeps the parent
        // from intercepting until up or cancel.
        this.removeCallbacks(this.repeater);
        this.touchStartY = arg6.getY();
        this.startValue = (float)this.value;
        this.dragging = false;
        this.circular = this.hasValue && this.invalidStep;
        this.getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public final boolean performAccessibilityAction(int n, Bundle bundle) {
        // 4096 and 8192 are scroll forward and backward: index 10 gives 11 or 9, off-step 10.4
        // gives 11 or 10.
        if (this.isEnabled() && (n == 4096 || n == 8192)) {
            this.removeCallbacks(this.repeater);
            this.commitValue(n == 4096 ? Math.floor(this.value) + 1.0 : Math.ceil(this.value) - 1.0);
            return true;
        }
        return super.performAccessibilityAction(n, bundle);
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    public void setValue(String arg1) {
        this.removeCallbacks(this.repeater);
        this.dragging = false;
        double d = Double.NaN;
        BigDecimal decimal;
        try {
            // Trimmed text that is not a decimal number leaves d as NaN.
            decimal = new BigDecimal(arg1.trim());
            d = decimal.doubleValue();
        } catch (NumberFormatException numberFormatException) {
            decimal = null;
        }
        boolean bl2 = Double.isFinite(d) && d >= this.min && d <= this.max;
        this.hasValue = bl2;
        // Only a finite number within min and max, inclusive, counts as a value.
        this.value = ((!bl2 ? this.fallback : d) - this.min) / this.step;
        // Kept as typed, so 62.50 stays 62.50 in the centre label.
        this.text = bl2 ? arg1.trim() : "";
        // BigDecimal keeps the step test exact: with min 30 and step 0.5, 62.25 leaves 0.25 and is
        // off-step. hasValue short-circuits first, so a failed parse's null is never used.
        this.invalidStep = this.hasValue && decimal.subtract(BigDecimal.valueOf(this.min)).remainder(BigDecimal.valueOf(this.step)).signum() != 0;
        this.updateContentDescription();
        this.invalidate();
    }
}
