/*
 * Builds a vertical stack of recap sections from an ActivityRecap: a grid of stat cards, a
 * heart-rate chart, a five-zone time breakdown, then speed and altitude charts. setData discards
 * every child view and rebuilds from scratch, so setLandscape just reruns it with the stored recap
 * to switch between a two-column and a three-column grid. addSeriesSection cleans each chart
 * series into runs of increasing x before handing them to RecapGraphView. Small helpers supply
 * columns, dividers, text views and dp conversion, and the view hides itself when no section is
 * added.
 */
package com.example.relay_apk.ui.widget;

import app.chart.MapChartSeries;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.geo.StatItem;
import app.geo.ActivityRecap;

import app.recap.ProgressBarView;
import recap.GlassesData;
import app.recap.RecapGraphView;
import app.recap.AutoSizeTextView;
import app.zones.HeartRateLockZone;

public final class ShareRecapView extends LinearLayout {
    /**
     * Indexed by zone 0 to 4 in step with zoneLabels; each heart-rate zone array must have exactly
     * these five entries.
     */
    public static final int[] zoneColors = {0xFF3B82F6, 0xFF22C55E, 0xFFF6D55C, 0xFFFB923C, 0xFFEF4444};
    public static final String[] zoneLabels = {"热身", "燃脂", "有氧", "阈值", "极限"};
    /**
     * Last recap given to setData, kept so a landscape change can rebuild from it; may be null.
     */
    public ActivityRecap data;
    /**
     * When true the grid uses three columns and larger auto-sized values instead of two columns.
     */
    public boolean landscape;

    public ShareRecapView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setLandscape(boolean landscape) {
        // An unchanged value returns early, so the children are not torn down and rebuilt for
        // nothing.
        if (this.landscape == landscape) {
            return;
        }
        this.landscape = landscape;
        setData(data);
    }

    public void setData(ActivityRecap recap) {
        data = recap;
        // Every call starts from an empty layout, so calling setData repeatedly never duplicates
        // sections.
        removeAllViews();
        if (recap != null) {
            if (recap.stats != null) {
                // Null items and stats with an empty label or value are dropped before cell
                // positions are worked out, so a skipped stat leaves no hole in the grid.
                ArrayList<StatItem> valid = new ArrayList<>();
                for (StatItem metric : (List<StatItem>) recap.stats) {
                    if (metric != null && !TextUtils.isEmpty(metric.label) && !TextUtils.isEmpty(metric.value)) {
                        valid.add(metric);
                    }
                }
                if (!valid.isEmpty()) {
                    LinearLayout grid = newColumn();
                    int columns = landscape ? 3 : 2;
                    int valueSize = landscape ? 40 : 24;
                    // Each pass builds one row; for example, 5 valid stats in portrait (2 columns)
                    // give rows starting at 0, 2 and 4, and the last row holds one card beside an
                    // empty cell.
                    for (int row = 0; row < valid.size(); row += columns) {
                        LinearLayout line = new LinearLayout(getContext());
                        line.setOrientation(HORIZONTAL);
                        line.setBaselineAligned(false);
                        for (int column = 0; column < columns; column++) {
                            LinearLayout card = newColumn();
                            // The first column gets no left padding so its text lines up with the
                            // section edge; later columns are padded away from the divider before
                            // them.
                            card.setPadding(column == 0 ? 0 : dpToPx(landscape ? 6 : 12), dpToPx(landscape ? 6 : 12), dpToPx(landscape ? 4 : 8), dpToPx(landscape ? 6 : 12));
                            int index = row + column;
                            // Cells past the last stat stay empty but are still added with weight
                            // 1, so a short last row keeps the same column widths as full rows.
                            if (index < valid.size()) {
                                StatItem metric = valid.get(index);
                                card.addView(createTextView(metric.label, 10.5f, 0xFF8D8D8D, false));
                                // A space goes before the unit; value "5.2" with unit "km" gives
                                // "5.2 km", and the spans below cover " km" from index 3 to 6.
                                String unit = TextUtils.isEmpty(metric.unit) ? "" : " " + metric.unit;
                                SpannableString value = new SpannableString(metric.value + unit);
                                if (!unit.isEmpty()) {
                                    // The unit part is drawn at half size in grey while the number
                                    // keeps the full size and white colour.
                                    value.setSpan(new RelativeSizeSpan(0.5f), metric.value.length(), value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    value.setSpan(new ForegroundColorSpan(0xFF8D8D8D), metric.value.length(), value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                // Landscape uses AutoSizeTextView, given the maximum size and
                                // styled just below; portrait uses a plain TextView with platform
                                // auto-sizing from 12sp up to valueSize in 1sp steps.
                                TextView valueView = landscape
                                    ? new AutoSizeTextView(getContext(), valueSize)
                                    : createTextView(value, valueSize, 0xFFFFFFFF, true);
                                if (landscape) {
                                    valueView.setText(value);
                                    valueView.setTextColor(Color.WHITE);
                                    valueView.setTextSize(valueSize);
                                    valueView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                    valueView.setIncludeFontPadding(false);
                                }
                                // Tabular figures give every digit the same width, so values in
                                // neighbouring cards line up.
                                valueView.setFontFeatureSettings("tnum");
                                valueView.setSingleLine(true);
                                valueView.setHorizontallyScrolling(false);
                                if (!landscape) {
                                    valueView.setAutoSizeTextTypeUniformWithConfiguration(12, valueSize, 1, TypedValue.COMPLEX_UNIT_SP);
                                }
                                LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-1, -2);
                                valueParams.topMargin = dpToPx(4);
                                card.addView(valueView, valueParams);
                            }
                            // Zero width with weight 1 splits the row evenly among the cells.
                            line.addView(card, new LinearLayout.LayoutParams(0, -2, 1));
                            // Vertical dividers go only between cells, so each row gets columns
                            // minus one of them.
                            if (column < columns - 1) {
                                View divider = new View(getContext());
                                divider.setBackgroundColor(0x24FFFFFF);
                                line.addView(divider, new LinearLayout.LayoutParams(dpToPx(1), -1));
                            }
                        }
                        grid.addView(line, new LinearLayout.LayoutParams(-1, -2));
                        addDivider(grid);
                    }
                    addView(grid, new LinearLayout.LayoutParams(-1, -2));
                }
            }
            // Sections are appended in a fixed order: heart rate, zones, speed, altitude; a chart
            // section adds nothing when its series is null or has no plottable point.
            addSeriesSection(recap.heartRateSeries, 0xFFEF4444);
            HeartRateLockZone lock = recap.heartRateLock;
            if (lock != null && lock.maxHeartRate > 0) {
                // The zone arrays are copied and must each hold exactly five entries, otherwise
                // the zone section is skipped.
                long[] seconds = lock.zoneSeconds.clone();
                int[] min = lock.zoneMin.clone();
                int[] max = lock.zoneMax.clone();
                if (seconds.length == 5 && min.length == 5 && max.length == 5) {
                    double total = 0;
                    boolean valid = true;
                    // Every zone needs a non-negative duration and a positive, ordered bpm range.
                    for (int index = 0; index < 5; index++) {
                        if (seconds[index] < 0 || min[index] <= 0 || max[index] < min[index]) {
                            valid = false;
                            break;
                        }
                        total += seconds[index];
                    }
                    // A positive total is required because each bar's share is seconds divided by
                    // total; all-zero durations would divide by zero.
                    if (valid && total > 0) {
                    LinearLayout zones = newColumn();
                    zones.setPadding(0, dpToPx(12), 0, dpToPx(4));
                    addDivider(zones);
                    zones.addView(createTextView("心率区间 · 次/分钟", 13.0f, 0xFFFFFFFF, true));
                    if (!TextUtils.isEmpty(lock.note)) {
                        TextView rule = createTextView(lock.note, 10.5f, 0xFFA8A8A8, false);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                        params.topMargin = dpToPx(5);
                        zones.addView(rule, params);
                    }
                    for (int index = 0; index < 5; index++) {
                        LinearLayout item = newColumn();
                        item.setPadding(0, dpToPx(10), 0, 0);
                        item.addView(createTextView(zoneLabels[index] + "  " + min[index] + "–" + max[index]
                            + " bpm · " + formatDuration(seconds[index]), 12.0f, 0xFFA8A8A8, false));
                        // The bar fills by share of total time; 300 s out of 1200 s gives 0.25,
                        // and the description says 25%.
                        ProgressBarView track = new ProgressBarView(getContext(), seconds[index] / total, zoneColors[index]);
                        // The accessibility text joins the zone label, its duration and the
                        // rounded percentage of total zone time.
                        track.setContentDescription(zoneLabels[index] + "，" + formatDuration(seconds[index])
                            + LanguageStrings.localize(LanguageText.APP, "，有效心率时长的 ") + Math.round(seconds[index] / total * 100) + "%");
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dpToPx(5));
                        params.topMargin = dpToPx(4);
                        item.addView(track, params);
                        zones.addView(item, new LinearLayout.LayoutParams(-1, -2));
                    }
                    addView(zones, new LinearLayout.LayoutParams(-1, -2));
                    }
                }
            }
            addSeriesSection(recap.speedSeries, 0xFFFF5A1F);
            addSeriesSection(recap.altitudeSeries, 0xFF7DB4E6);
        }
        // With no child added, an empty or fully rejected recap takes no space at all.
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
        requestLayout();
        invalidate();
    }

    /**
     * xs, ys and gaps must have equal lengths; a mismatch yields empty GlassesData and no section.
     * Otherwise points are split into runs and min/max bounds are taken over every kept point.
     */
    public final void addSeriesSection(MapChartSeries series, int color) {
        if (series == null) {
            return;
        }
        double[] rawDisplacement = series.xs.clone();
        double[] rawValues = series.ys.clone();
        boolean[] rawGaps = series.gaps.clone();
        ArrayList<double[][]> segments = new ArrayList<>();
        GlassesData graphData;
        if (rawDisplacement.length != rawValues.length || rawDisplacement.length != rawGaps.length) {
            graphData = new GlassesData(segments, 0, 0, 0, 0);
        } else {
            ArrayList<double[]> points = new ArrayList<>();
            // A new segment starts at invalid points, marked gaps and where x stops increasing.
            for (int index = 0; index < rawDisplacement.length; index++) {
                // Non-finite values or a negative x drop the point and close the run in progress.
                if (!Double.isFinite(rawDisplacement[index])
                    || !Double.isFinite(rawValues[index])
                    || rawDisplacement[index] < 0) {
                    GlassesData.addSegment(segments, points);
                    continue;
                }
                // A marked gap or an x no greater than the previous one closes the run before this
                // point is added; x values 0, 1, 1, 2 split before the second 1.
                if (rawGaps[index] || (!points.isEmpty() && rawDisplacement[index] <= points.get(points.size() - 1)[0])) {
                    GlassesData.addSegment(segments, points);
                }
                points.add(new double[]{rawDisplacement[index], rawValues[index]});
            }
            // Flushes the last run, which no later point would close.
            GlassesData.addSegment(segments, points);
            // Bounds start at the infinities so the first kept point sets them.
            double minX = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (double[][] segment : segments) {
                for (double[] point : segment) {
                    minX = Math.min(minX, point[0]);
                    maxX = Math.max(maxX, point[0]);
                    minY = Math.min(minY, point[1]);
                    maxY = Math.max(maxY, point[1]);
                }
            }
            graphData = new GlassesData(segments, minX, maxX, minY, maxY);
        }
        // When no run was collected, nothing is added, not even the divider or title.
        if (graphData.segments.isEmpty()) {
            return;
        }
        LinearLayout section = newColumn();
        section.setPadding(0, dpToPx(12), 0, dpToPx(4));
        addDivider(section);
        String suffix = series.yUnit;
        // This one unit string is swapped for a different label before the title is built.
        if ("秒/公里".equals(suffix)) {
            suffix = "分:秒/公里";
        }
        // The " · unit" suffix is appended only when a unit is present.
        String unit = TextUtils.isEmpty(suffix) ? "" : " · " + suffix;
        String title = series.title + unit;
        section.addView(createTextView(title, 13.0f, 0xFFFFFFFF, true));
        if (!TextUtils.isEmpty(series.summary)) {
            TextView source = createTextView(series.summary, 12.0f, 0xFFA8A8A8, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dpToPx(5);
            section.addView(source, params);
        }
        // The graph receives this view, the cleaned data, the original series and the line colour.
        RecapGraphView graph = new RecapGraphView(this, getContext(), graphData, series, color);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dpToPx(8);
        section.addView(graph, params);
        addView(section, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Values within 0.001 of a whole number print with no decimals, others with one: 3.0004 gives
     * "3", 3.26 gives "3.3"; Locale.ROOT keeps '.' as the decimal separator.
     */
    public static String formatNumber(double value) {
        return Math.abs(value - Math.rint(value)) < 0.001
            ? String.format(Locale.ROOT, "%.0f", value)
            : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Rounds to whole seconds and clamps negatives to zero; 125 gives "2:05" and 3725 gives
     * "1:02:05".
     */
    public static String formatDuration(double value) {
        long seconds = Math.max(0, Math.round(value));
        if (seconds >= 3600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    public final LinearLayout newColumn() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        return layout;
    }

    /**
     * A full-width 1dp line with 8dp below it, in the same colour as the grid's vertical dividers.
     */
    public final void addDivider(LinearLayout parent) {
        View divider = new View(getContext());
        divider.setBackgroundColor(0x24FFFFFF);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dpToPx(1));
        layout.bottomMargin = dpToPx(8);
        parent.addView(divider, layout);
    }

    public final int dpToPx(float value) {
        // Rounds to the nearest pixel; 12dp at density 2.75 gives 33px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Font padding is turned off so text sits tight against the margins set around it.
     */
    public final TextView createTextView(CharSequence text, float sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setIncludeFontPadding(false);
        return view;
    }
}
