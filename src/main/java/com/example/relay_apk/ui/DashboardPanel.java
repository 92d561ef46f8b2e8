/*
 * Builds an indoor-session dashboard entirely in code: a translated title, a gauge, a row of
 * power, rhythm and heart-rate cells, a row of duration and distance cells, a motion hint and a
 * data-source line. The constructor creates and keeps each value TextView, then bindMetrics pushes
 * new readings into them. Every raw value is normalised to an em dash when it is missing or
 * malformed, and setTextIfChanged skips redundant updates. setTheme recolours the border, title,
 * hint and gauge from one accent colour, and quietResting decides whether the hint is shown.
 */
package com.example.relay_apk.ui;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;

import app.i18n.LanguageStrings;
import app.workout.Theme;

import java.util.Locale;

public final class DashboardPanel extends LinearLayout {
    public final TextView titleView;
    public final GaugeView gaugeView;
    public final TextView powerView;
    public final TextView rhythmView;
    public final TextView heartView;
    public final TextView durationView;
    public final TextView distanceView;
    public final TextView motionView;
    public final TextView sourceView;
    public final boolean isRower;
    public int accentColor;
    public Theme theme;
    public boolean quietResting;

    /**
     * Rounds to the nearest pixel, so 1.5 dp at density 3.0 gives 5 px, not 4.
     */
    public final int dpToPx(final float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Accepts only a signed decimal with a dot or comma, or m:ss with two-digit seconds. For
     * example "12.5", "-3" and "1:05" pass, while "1:5", "12 W" and blanks become an em dash.
     */
    public static String formatNumeric(final String raw) {
        String text = orDash(raw);
        return text.matches("-?[0-9]+(?:[.,][0-9]+)?|[0-9]+:[0-9]{2}") ? text : "\u2014";
    }

    /**
     * Null, whitespace-only, "--" and "--:--" all mean no reading and become an em dash; anything
     * else is returned unchanged.
     */
    public static String orDash(final String raw) {
        return raw == null || raw.trim().isEmpty() || "--".equals(raw) || "--:--".equals(raw) ? "\u2014" : raw;
    }

    /**
     * Null, NaN, infinite and negative values show a dash. Imperial output multiplies by feet per
     * metre, so 100 m gives "328.1 ft". Locale.ROOT keeps the decimal point a dot whatever the
     * device locale.
     */
    public static String formatAltitude(final Double meters, final boolean metric) {
        if (meters == null || !Double.isFinite(meters) || meters < 0.0) return "\u2014";
        double value = meters;
        return String.format(Locale.ROOT, "%.1f %s", metric ? value : value * 3.280839895, metric ? "m" : "ft");
    }

    /**
     * While disconnected, power, rhythm, heart and gauge show dashes, and the source line shows a
     * waiting message instead of the passed source. Duration and distance are always shown.
     */
    public final void bindMetrics(final String gaugeValue, final String gaugeLabel, final String powerValue, final String rhythmValue, final String heartValue, final String duration, final String distance, final String distanceUnit, final String source, final String motionHint, final boolean connected) {
        String gaugeText = connected ? formatNumeric(gaugeValue) : "\u2014";
        double gaugeNumeric = Double.NaN;
        // Values that pass formatNumeric but are not plain decimals, such as "1:05" or "12,5",
        // fail parsing and stay NaN, so the gauge fraction falls to 0.
        try { gaugeNumeric = Double.parseDouble(gaugeText); } catch (Exception ignored) {}
        // The gauge scale is 300 for a rower and 45 otherwise. A trainer reading of "22.5" gives a
        // fraction of 0.5, and a rower reading of 450 is clamped to 1.0.
        double max = this.isRower ? 300.0 : 45.0;
        double fraction = Double.isFinite(gaugeNumeric) ? Math.max(0.0, Math.min(1.0, gaugeNumeric / max)) : 0.0;
        GaugeView g = this.gaugeView;
        g.centerText = gaugeText; g.subText = gaugeLabel; g.fraction = fraction; g.setContentDescription(gaugeLabel + " " + gaugeText); g.invalidate();
        setTextIfChanged(this.powerView, connected ? formatNumeric(powerValue) : "\u2014");
        setTextIfChanged(this.rhythmView, connected ? formatNumeric(rhythmValue) : "\u2014");
        setTextIfChanged(this.heartView, connected ? formatNumeric(heartValue) : "\u2014");
        setTextIfChanged(this.durationView, orDash(duration));
        // The unit is appended with a space only when it is non-empty, so "5.2" plus "km" shows
        // "5.2 km", and a null unit shows just "5.2".
        setTextIfChanged(this.distanceView, orDash(distance) + (distanceUnit == null || distanceUnit.isEmpty() ? "" : " " + distanceUnit));
        setTextIfChanged(this.sourceView, connected ? source : LanguageStrings.translate("等待本场新鲜设备数据 · 缺测不补值", "Waiting for fresh session measurements · Missing values stay unknown"));
        // The hint is hidden only while quietResting is on and the device is connected. In that
        // case the text is cleared and the view is set to GONE (8); otherwise it is VISIBLE (0)
        // and shows the given hint or a default line.
        boolean motionHidden = this.quietResting && connected;
        TextView tv = this.motionView;
        setTextIfChanged(tv, motionHidden ? "" : ((motionHint == null || motionHint.isEmpty()) ? LanguageStrings.translate("按自己的节奏，轻松训练", "Move at your own comfortable rhythm") : motionHint));
        tv.setVisibility(motionHidden ? 8 : 0);
    }

    /**
     * Compares content first, so calling this on every metric update does not reset a TextView
     * whose text is unchanged.
     */
    public static void setTextIfChanged(final TextView view, final String text) {
        if (!text.contentEquals(view.getText())) view.setText(text);
    }

    /**
     * The new value takes effect on the next bindMetrics call.
     */
    public void setQuietResting142(final boolean quietResting) { this.quietResting = quietResting; }

    /**
     * Shared text factory: light text with a dark drop shadow so labels stay readable over the
     * translucent panel background.
     */
    public final TextView createText(final String text, final int textSizeSp, final boolean bold) {
        TextView v = new TextView(getContext());
        v.setText(text); v.setTextSize(textSizeSp); v.setTextColor(0xfff4f8fc);
        v.setShadowLayer(dpToPx(2f), 0f, dpToPx(1f), 0xd9000000);
        if (bold) v.setTypeface(null, Typeface.BOLD);
        return v;
    }

    /**
     * Adds a weighted cell (width 0, weight 1) so all cells in a row share its width equally. The
     * cell holds a small label, a tagged single-line value that starts as an em dash, and an
     * optional unit line. It returns the value view so bindMetrics can update it later.
     */
    public final TextView createMetricCell(final LinearLayout parent, final String label, final String unit, final String tag) {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(VERTICAL); cell.setGravity(Gravity.CENTER); cell.setPadding(dpToPx(3f), dpToPx(8f), dpToPx(3f), dpToPx(4f));
        GradientDrawable cellBg = new GradientDrawable(); cellBg.setColor(0x33040b13); cellBg.setCornerRadius(dpToPx(10f)); cell.setBackground(cellBg);
        TextView labelView = createText(label, 10, false); labelView.setGravity(Gravity.CENTER); labelView.setTextColor(0xffaebccd);
        cell.addView(labelView, new LayoutParams(-1, -2));
        TextView value = createText("\u2014", 24, true); value.setTag(tag); value.setGravity(Gravity.CENTER); value.setSingleLine(true); value.setHorizontallyScrolling(false);
        // The value auto-sizes between 14 and 24 in 1-step increments, in sp (unit type 2), so
        // long readings shrink instead of wrapping inside the fixed 42 dp height.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(value,14,24,1,2); cell.addView(value, new LayoutParams(-1, dpToPx(42f)));
        if (!unit.isEmpty()) { TextView unitView = createText(unit, 10, false); unitView.setGravity(Gravity.CENTER); unitView.setTextColor(0xff8196ab); cell.addView(unitView); }
        parent.addView(cell, new LayoutParams(0, -2, 1f)); return value;
    }

    /**
     * Returns early only when the theme is unchanged and a background already exists. The
     * constructor's first call has no background yet, so it always builds one.
     */
    public void setTheme(final Theme theme) {
        if (this.theme == theme && getBackground() != null) return;
        this.theme = theme;
        // GALAXY gets its own accent; every other theme uses one accent for a rower and another
        // for a trainer.
        this.accentColor = theme == Theme.GALAXY ? 0xffcbb4ff : (this.isRower ? 0xff74e7ef : 0xffffc66e);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0x400b1623, 0x2c060d18});
        // The border reuses the accent's RGB with alpha forced to 0x66, so it is a translucent
        // version of the accent.
        bg.setCornerRadius(dpToPx(24f)); bg.setStroke(dpToPx(1f), (this.accentColor & 0x00ffffff) | 0x66000000); setBackground(bg);
        this.titleView.setTextColor(this.accentColor); this.motionView.setTextColor(this.accentColor); this.gaugeView.color = this.accentColor; this.gaugeView.invalidate();
    }

    /**
     * Views are created and added in display order. setTheme must come last because it recolours
     * titleView, motionView and gaugeView, which must already be assigned.
     */
    public DashboardPanel(final AppCompatActivity activity, final boolean rower) {
        super(activity);
        this.isRower = rower;
        setTag("indoor_dashboard"); setOrientation(VERTICAL); setPadding(dpToPx(16f), dpToPx(12f), dpToPx(16f), dpToPx(14f));
        String chineseTitle; String englishTitle;
        if (rower) { chineseTitle = "划船机 · 实时仪表"; englishTitle = "ROWER · LIVE DASHBOARD"; } else { chineseTitle = "骑行台 · 实时仪表"; englishTitle = "TRAINER · LIVE DASHBOARD"; }
        this.titleView = createText(LanguageStrings.translate(chineseTitle, englishTitle), 13, true);
        this.titleView.setTag("indoor_dashboard_title"); addView(this.titleView);

        GaugeView gauge = new GaugeView(this, (androidx.appcompat.app.l_2) activity);
        this.gaugeView = gauge; gauge.setTag("indoor_dashboard_gauge"); addView(gauge, new LayoutParams(-1, dpToPx(206f)));

        LinearLayout row = new LinearLayout(getContext()); row.setOrientation(HORIZONTAL);
        this.powerView = createMetricCell(row, LanguageStrings.translate("实时功率", "POWER"), "W", "indoor_dashboard_power");
        String cadenceLabelCh; String cadenceLabelEn; String cadenceUnit;
        if (rower) { cadenceLabelCh = "划频"; cadenceLabelEn = "STROKE RATE"; cadenceUnit = "spm"; } else { cadenceLabelCh = "踏频"; cadenceLabelEn = "CADENCE"; cadenceUnit = "rpm"; }
        this.rhythmView = createMetricCell(row, LanguageStrings.translate(cadenceLabelCh, cadenceLabelEn), cadenceUnit, "indoor_dashboard_rhythm");
        this.heartView = createMetricCell(row, LanguageStrings.translate("心率", "HEART RATE"), "bpm", "indoor_dashboard_heart");
        addView(row);

        LinearLayout row2 = new LinearLayout(getContext()); row2.setOrientation(HORIZONTAL);
        this.durationView = createMetricCell(row2, LanguageStrings.translate("运动时长", "DURATION"), "", "indoor_dashboard_duration");
        this.distanceView = createMetricCell(row2, LanguageStrings.translate("记录距离", "DISTANCE"), "", "indoor_dashboard_distance");
        addView(row2);

        this.motionView = createText("", 14, true); this.motionView.setTag("indoor_dashboard_motion"); this.motionView.setPadding(0, dpToPx(9f), 0, dpToPx(3f)); addView(this.motionView);
        this.sourceView = createText(LanguageStrings.translate("等待本场新鲜设备数据", "Waiting for fresh session measurements"), 11, false);
        this.sourceView.setTag("indoor_dashboard_source"); this.sourceView.setTextColor(0xffbdcad6); this.sourceView.setPadding(0, dpToPx(6f), 0, 0); addView(this.sourceView);
        // A rower starts on RIVER and a trainer on FOREST. Passing the same theme later does
        // nothing, because the background now exists.
        setTheme(rower ? Theme.RIVER : Theme.FOREST);
    }
}
