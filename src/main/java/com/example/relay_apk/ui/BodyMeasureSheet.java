/*
 * Builds and drives a bottom-sheet dialog for entering one body measurement, where a wheel picker,
 * a slider and a decimal text field all reflect one value held as raw text in currentText. The
 * constructor lays out the panel, wires listener objects that receive this sheet, seeds the text
 * field and then calls refreshValue(true) once so the controls start in step. refreshValue parses
 * currentText against minValue..maxValue with parseBoundedDecimal, renders the large value label,
 * and moves the wheel and slider while the updating flag is raised. Cancel and Confirm go to
 * separate listener instances selected by 0 and 1.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;

import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.relay.Utils;
import app.text.StringFormat;

public final class BodyMeasureSheet {
    public final sheet.SheetDialog dialog;
    public final Activity context;
    public final TextView valueView;
    public final TextView errorView;
    public final WheelPickerView wheel;
    public final SeekBar slider;
    public final EditText directInput;
    public final String unit;
    public final int minValue;
    public final int maxValue;
    public final double step;
    public final BodyProfileValidityCheck listener;
    public final SettingsConsumer callback;
    /**
     * This class sets it true only while refreshValue moves the wheel and slider, and clears it
     * right after.
     */
    public boolean updating;
    /**
     * Unparsed text of the current value; the constructor turns a null start value into "", and
     * refreshValue treats anything parseBoundedDecimal rejects as no value.
     */
    public String currentText;

    /**
     * min and max are inclusive integer bounds and step is the gap between slider positions; a
     * zero step would make the slider arithmetic divide by zero.
     */
    public BodyMeasureSheet(Activity context, String unit, String value, int min, int max, double step, BodyProfileValidityCheck callback, SettingsConsumer onConfirm) {
        this.context = context;
        this.unit = unit;
        this.minValue = min;
        this.maxValue = max;
        this.step = step;
        this.listener = callback;
        this.callback = onConfirm;
        this.currentText = value == null ? "" : value;
        this.dialog = new sheet.SheetDialog(context);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setTag("body_measurement_sheet");
        // Padding, sizes and radii are written in dp and converted through dpToPx, so the layout
        // scales with screen density.
        panel.setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(16));
        panel.setBackground(roundedBackground(0xFF111111, 24));
        // Short rounded bar, 36 by 4 dp, centred above the title.
        View handle = new View(context);
        handle.setBackground(roundedBackground(0xFF555555, 3));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dpToPx(36), dpToPx(4));
        handleParams.gravity = Gravity.CENTER;
        handleParams.bottomMargin = dpToPx(18);
        panel.addView(handle, handleParams);
        String languageTag = LanguageText.resolveLanguage(context);
        String metric = LanguageText.getBodyMetricLabel(unit, languageTag);
        // Each localized text in this sheet passes four variants in the same order: Chinese,
        // English, Japanese, French, chosen with the tag resolved from the activity.
        TextView title = makeTextView(LanguageText.pickByLocaleTag(languageTag, StringFormat.format("选择", metric), StringFormat.format("Choose ", metric), TextJoiner.appendText(metric, "を選択"), StringFormat.format("Choisir votre ", metric)), 22, true);
        title.setTag("body_sheet_title");
        panel.addView(title);
        TextView hint = makeTextView(LanguageText.pickByLocaleTag(LanguageText.resolveLanguage(context), "滑动刻度选择，也可以精确输入；点确定后才应用。", "Slide the scale to choose, or enter an exact value. Tap Confirm to apply.", "目盛りをスライドして選ぶか、正確な値を入力できます。確定をタップすると反映されます。", "Faites glisser l\u2019échelle ou saisissez une valeur exacte. Touchez Confirmer pour appliquer."), 12, false);
        hint.setTag("body_sheet_hint");
        hint.setTextColor(0xFFAAAAAA);
        hint.setPadding(0, dpToPx(7), 0, dpToPx(6));
        panel.addView(hint);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll area only the space left after the header and
        // the button row, so the buttons stay on screen and the controls scroll when room is
        // short.
        panel.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        this.valueView = makeTextView("", 42, true);
        valueView.setGravity(Gravity.CENTER);
        valueView.setTag("body_sheet_value");
        // The "tnum" font feature asks for equal-width digits, so the large value does not shift
        // sideways as digits change.
        valueView.setFontFeatureSettings("tnum");
        valueView.setPadding(0, dpToPx(7), 0, dpToPx(7));
        content.addView(valueView);
        // The wheel gets the same anchor that refreshValue uses for the slider when there is no
        // valid value: 170 for "cm", 65 for any other unit.
        this.wheel = new WheelPickerView(context, unit, min, max, step, "cm".equals(unit) ? 170.0 : 65.0, new MultiCallbackHandler(1, this));
        this.wheel.setTag("body_sheet_wheel");
        content.addView(this.wheel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(220)));
        LinearLayout sliderRow = new LinearLayout(context);
        sliderRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView minLabel = makeTextView(Integer.toString(min), 11, false);
        TextView maxLabel = makeTextView(Integer.toString(max), 11, false);
        minLabel.setTextColor(0xFF888888);
        maxLabel.setTextColor(0xFF888888);
        this.slider = new SeekBar(context);
        slider.setTag("body_sheet_slider");
        // The slider counts whole steps from min: with min 30, max 200 and step 0.5 there are (200
        // - 30) / 0.5 = 340 steps.
        slider.setMax((int)Math.round((max - min) / step));
        String currentLanguage = LanguageText.resolveLanguage(context);
        String metricDescription = LanguageText.getBodyMetricLabel(unit, currentLanguage);
        // Accessibility text naming the metric and its range, such as "<metric> slider, 30 to 200
        // kg" in English.
        slider.setContentDescription(LanguageText.pickByLocaleTag(currentLanguage, metricDescription + "滑条，" + min + "至" + max + unit, TextJoiner.joinBuilder(new StringBuilder(metricDescription).append(" slider, ").append(min).append(" to ").append(max), " ", unit), TextJoiner.joinBuilder(new StringBuilder(metricDescription).append("スライダー、").append(min).append("～").append(max), " ", unit), "Curseur de " + metricDescription + ", de " + min + " à " + max + " " + unit));
        slider.setProgressTintList(ColorStateList.valueOf(0xFFFF5A1F));
        slider.setThumbTintList(ColorStateList.valueOf(0xFFFF5A1F));
        sliderRow.addView(minLabel);
        sliderRow.addView(slider, new LinearLayout.LayoutParams(0, dpToPx(48), 1));
        sliderRow.addView(maxLabel);
        content.addView(sliderRow);
        this.directInput = new EditText(context);
        directInput.setTag("body_sheet_direct");
        directInput.setSingleLine(true);
        // The number class with the decimal flag allows digits and a point but no sign, which
        // matches what parseBoundedDecimal accepts.
        directInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        directInput.setTextColor(0xFFFFFFFF);
        directInput.setHintTextColor(0xFF999999);
        directInput.setTextSize(18);
        directInput.setHint(LanguageText.formatExactValue(unit, LanguageText.resolveLanguage(context)));
        String inputLanguage = LanguageText.resolveLanguage(context);
        directInput.setContentDescription(LanguageText.getBodyMetricLabel(unit, inputLanguage) + LanguageText.formatExactValue(unit, inputLanguage));
        directInput.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
        directInput.setBackground(roundedBackground(0xFF222222, 12));
        content.addView(directInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.errorView = makeTextView("", 12, false);
        errorView.setTag("body_sheet_error");
        errorView.setTextColor(0xFFFF997A);
        errorView.setPadding(0, dpToPx(7), 0, dpToPx(7));
        errorView.setVisibility(TextView.GONE);
        content.addView(errorView);
        // Range line built from min, max and the unit, followed by a note that an empty field
        // stays unset.
        TextView rangeHint = makeTextView(LanguageText.pickByLocaleTag(LanguageText.resolveLanguage(context), TextJoiner.joinBuilder(Utils.buildBuilder(min, max, "范围 ", "–", " "), unit, " · 留空仍为未填写"), TextJoiner.joinBuilder(Utils.buildBuilder(min, max, "Range ", "–", " "), unit, " · Blank means not entered"), TextJoiner.joinBuilder(Utils.buildBuilder(min, max, "範囲 ", "–", " "), unit, " · 空欄は未入力のままです"), TextJoiner.joinBuilder(Utils.buildBuilder(min, max, "Plage ", "–", " "), unit, " · Un champ vide reste non renseigné")), 11, false);
        rangeHint.setTag("body_sheet_range");
        rangeHint.setTextColor(0xFF999999);
        rangeHint.setPadding(0, dpToPx(8), 0, dpToPx(8));
        content.addView(rangeHint);
        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setPadding(0, dpToPx(12), 0, 0);
        Button cancelButton = makeButton(LanguageText.pickByLocaleTag(LanguageText.resolveLanguage(context), "取消", "Cancel", "キャンセル", "Annuler"), false);
        cancelButton.setTag("body_sheet_cancel");
        // Cancel and Confirm share one listener class; the second argument, 0 or 1, selects which
        // action runs.
        cancelButton.setOnClickListener(new InputDialogClickListener(this, 0));
        Button confirmButton = makeButton(LanguageText.pickByLocaleTag(LanguageText.resolveLanguage(context), "确定", "Confirm", "確定", "Confirmer"), true);
        confirmButton.setTag("body_sheet_confirm");
        confirmButton.setOnClickListener(new InputDialogClickListener(this, 1));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        buttonParams.rightMargin = dpToPx(10);
        buttonRow.addView(cancelButton, buttonParams);
        buttonRow.addView(confirmButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(buttonRow);
        this.dialog.setContentView(panel);
        this.dialog.setCanceledOnTouchOutside(true);
        // The text watcher is attached before the initial setText, so it also receives the seeded
        // value.
        directInput.addTextChangedListener(new androidx.appcompat.widget.Q0_2(2, this));
        // The slider listener gets min and step, the same pair refreshValue uses to turn a value
        // into a progress index.
        slider.setOnSeekBarChangeListener(new SeekBarListener(this, min, this.step));
        directInput.setText(this.currentText);
        // Brings the value label, wheel and slider in line with the seeded text; true makes the
        // wheel follow as well.
        refreshValue(true);
        this.dialog.setOnShowListener(new DialogShowListener2(this, context, 0));
    }

    /**
     * Returns null for null, blank text, more than 128 characters, anything other than unsigned
     * digits with an optional fraction, and values outside minimum..maximum inclusive. With
     * 30..200: "65" and "65." give 65, ".5" passes the pattern but fails the range, and "-5",
     * "6e1" and "1,5" fail the pattern.
     */
    public static BigDecimal parseBoundedDecimal(int minimum, int maximum, String value) {
        if (value == null) return null;
        // Surrounding whitespace is ignored, so " 70 " parses as 70.
        String trimmed = value.trim();
        if (trimmed.isEmpty() || trimmed.length() > 128 || !trimmed.matches("(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)"))
            return null;
        try {
            BigDecimal decimal = new BigDecimal(trimmed);
            // compareTo ignores scale, so "200.00" equals the maximum 200 and is accepted.
            if (decimal.compareTo(BigDecimal.valueOf(minimum)) < 0 || decimal.compareTo(BigDecimal.valueOf(maximum)) > 0)
                return null;
            return decimal;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dpToPx(radius));
        return background;
    }

    /**
     * primary only switches the background and text colours; size, padding and the 16 dp corner
     * radius are shared.
     */
    public Button makeButton(String label, boolean primary) {
        Button button = new Button(context);
        button.setText(label);
        button.setTextSize(16);
        button.setAllCaps(false);
        // setMinHeight sets the TextView limit and setMinimumHeight the View limit; setting both
        // keeps the 50 dp floor whichever applies during measuring.
        button.setMinHeight(dpToPx(50));
        button.setMinimumHeight(dpToPx(50));
        button.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        // Clearing the tint list before setting the drawable keeps a theme background tint from
        // recolouring it.
        button.setBackgroundTintList(null);
        button.setBackground(roundedBackground(primary ? 0xFFFF5A1F : 0xFF292929, 16));
        button.setTextColor(primary ? 0xFF000000 : 0xFFFFFFFF);
        return button;
    }

    /**
     * Multiplies by display density and rounds to the nearest pixel, e.g. 20 dp at density 2.75
     * gives 55 px.
     */
    public int dpToPx(float value) {
        return Math.round(value * this.context.getResources().getDisplayMetrics().density);
    }

    /**
     * With syncWheel false the wheel is left where it is, while the label, error view and slider
     * are always updated.
     */
    public void refreshValue(boolean syncWheel) {
        BigDecimal bounded = parseBoundedDecimal(this.minValue, this.maxValue, this.currentText);
        String number;
        if (bounded != null) {
            // Zero becomes a plain scale-0 zero so "0.00" renders as "0"; other values drop
            // trailing zeros, so "170.50" shows "170.5" and "170" stays "170" through
            // toPlainString.
            BigDecimal normalized = bounded.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : bounded.stripTrailingZeros();
            number = normalized.toPlainString();
            if ("kg".equals(this.unit)) {
                BigDecimal weight = bounded.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : bounded.stripTrailingZeros();
                // Weights show at least one decimal: "65" gives "65.0", "70" (stripped to 7E+1,
                // scale -1) gives "70.0", and "65.25" keeps both digits.
                number = weight.setScale(Math.max(1, weight.scale())).toPlainString();
            }
        } else {
            // Null from parsing, including empty text, shows a dash instead of a number.
            number = "—";
        }
        String display = TextJoiner.join(number, " ", this.unit);
        this.valueView.setText(display);
        this.errorView.setVisibility(TextView.GONE);
        this.updating = true;
        if (syncWheel) {
            // Malformed or out-of-range text sends "" to the wheel instead of the raw text.
            this.wheel.setValue(bounded == null ? "" : this.currentText);
        }
        double wheelAnchor = "cm".equals(this.unit) ? 170.0 : 65.0;
        // Without a valid value the slider falls back to the same 170 or 65 anchor as the wheel.
        double sliderValue = bounded != null ? bounded.doubleValue() : wheelAnchor;
        // Clamps to min..max, then converts to a step index: min 30, step 0.5 and value 65 give
        // (65 - 30) / 0.5 = 70; an anchor of 170 with max 150 is clamped to 150 first.
        int progress = (int)Math.round((Math.max((double)this.minValue, Math.min((double)this.maxValue, sliderValue)) - (double)this.minValue) / this.step);
        this.slider.setProgress(progress);
        this.updating = false;
    }

    /**
     * textSize is in sp, TextView's default unit; bold swaps in the default bold typeface.
     */
    public TextView makeTextView(String value, int textSize, boolean bold) {
        TextView textView = new TextView(this.context);
        textView.setText(value);
        textView.setTextSize(textSize);
        textView.setTextColor(0xFFFFFFFF);
        if (bold) {
            textView.setTypeface(null, Typeface.BOLD);
        }
        return textView;
    }

}
