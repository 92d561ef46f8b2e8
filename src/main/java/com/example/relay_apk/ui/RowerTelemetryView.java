/*
 * Shows the rower's own cumulative and average readings as a rounded card with a title, a status
 * line and one label/value row per telemetry key. The constructor builds the rows and records each
 * value view in valueViews by key. render filters a JSON payload through readFields and decides
 * from source, status, profile and sample age whether values may be shown. It then updates the
 * status text and writes each value as formatted text or a dash. TELEMETRY_KEYS, LABELS,
 * MIN_VALUES, MAX_VALUES and INTEGER_ONLY are parallel arrays of eleven entries read by the same
 * index, so adding an entry to one requires adding it to all.
 */
package com.example.relay_apk.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.l_2;

import app.i18n.LanguageStrings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class RowerTelemetryView extends LinearLayout {

    /**
     * These metadata keys are copied from the payload and used to judge the sample's origin and
     * freshness; they get no row of their own.
     */
    public static final String[] META_KEYS = {
            "source", "status", "observedAtElapsedMs", "ageMs", "profile", "warning"
    };
    public static final String[] TELEMETRY_KEYS = {
            "deviceStrokeCount", "deviceElapsedSeconds", "resistanceRaw",
            "averageStrokeRateSpm", "averagePaceSecondsPer500m", "averagePowerWatts",
            "totalEnergyKcal", "energyPerHourKcal", "energyPerMinuteKcal",
            "metabolicEquivalent", "remainingSeconds"
    };
    public static final String[][] LABELS = {
            {"设备累计桨次", "Device total strokes"}, {"设备累计时间", "Device elapsed time"}, {"阻力原始档位", "Raw resistance level"},
            {"设备平均桨频 · spm", "Device average stroke rate · spm"}, {"设备平均配速 · /500m", "Device average pace · /500m"},
            {"设备平均功率", "Device average power"}, {"设备累计能量", "Device total energy"},
            {"设备每小时能量", "Device energy per hour"}, {"设备每分钟能量", "Device energy per minute"},
            {"设备代谢当量", "Device metabolic equivalent"}, {"设备剩余时间", "Device remaining time"}
    };
    /**
     * The bounds are inclusive for each key. For example, averagePowerWatts accepts -32768 to
     * 32767 and resistanceRaw accepts 0 to 255, and a value outside its bounds shows as a dash.
     */
    public static final double[] MIN_VALUES = {
            0.0, 0.0, 0.0, 0.0, 0.0, -32768.0, 0.0, 0.0, 0.0, 0.0, 0.0
    };
    public static final double[] MAX_VALUES = {
            65535.0, 65535.0, 255.0, 127.5, 65535.0, 32767.0,
            65534.0, 65534.0, 254.0, 25.5, 65535.0
    };
    /**
     * Where the flag is true, a value with a fractional part is rejected, so 12.5 strokes shows a
     * dash while 12.0 shows 12.
     */
    public static final boolean[] INTEGER_ONLY = {
            true, true, true, false, false, false, true, true, true, false, true
    };

    public final LinkedHashMap<String, TextView> valueViews = new LinkedHashMap<>();
    public final TextView statusView;

    public RowerTelemetryView(l_2 context) {
        super(context);
        setTag("rower_telemetry144");
        setOrientation(VERTICAL);
        setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x30081420);
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), 0x447ea7c6);
        setBackground(background);
        addView(createLabel(16, LanguageStrings.translate("设备累计与平均数据", "Device totals and averages")));
        statusView = createLabel(12, "");
        statusView.setTag("rower_telemetry144_status");
        addView(statusView);
        for (int index = 0; index < TELEMETRY_KEYS.length; index++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(5), 0, dp(5));
            row.addView(createLabel(12, LanguageStrings.translate(LABELS[index][0], LABELS[index][1])),
                    new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
            TextView value = createLabel(14, "—");
            value.setGravity(Gravity.END);
            value.setTag("rower_detail144_" + TELEMETRY_KEYS[index]);
            row.addView(value, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            valueViews.put(TELEMETRY_KEYS[index], value);
            addView(row);
        }
        // The first render has no payload, so every value starts as a dash and the status shows
        // the waiting message, because neither stale nor disconnected is set.
        render(0, null);
    }

    /**
     * Returns an empty map for a null payload. Otherwise the unmodifiable result holds metadata
     * keys first and telemetry keys second, and only the keys present in the payload.
     */
    public static Map<String, Object> readFields(JSONObject payload) {
        if (payload == null) {
            return Collections.emptyMap();
        }
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (String key : META_KEYS) {
            copyField(values, payload, key);
        }
        for (String key : TELEMETRY_KEYS) {
            copyField(values, payload, key);
        }
        return Collections.unmodifiableMap(values);
    }

    public static void copyField(LinkedHashMap<String, Object> values, JSONObject payload, String key) {
        if (!payload.has(key)) {
            return;
        }
        // A JSON null is kept as a null entry, and strings, booleans and finite numbers are kept
        // as they are. Non-finite numbers and any other type, such as a nested object or array,
        // leave the key absent.
        Object value = payload.opt(key);
        if (value == null || value == JSONObject.NULL) {
            values.put(key, null);
        } else if (value instanceof String || value instanceof Boolean) {
            values.put(key, value);
        } else if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())) {
            values.put(key, value);
        }
    }

    public static Double validatedNumber(
            Object value, double minimum, double maximum, boolean integer) {
        if (!(value instanceof Number)) {
            return null;
        }
        double number = ((Number) value).doubleValue();
        // Non-numbers, NaN and infinities give null. When integer is set, the value must also
        // equal its nearest whole number.
        if (!Double.isFinite(number) || number < minimum || number > maximum
                || (integer && number != Math.rint(number))) {
            return null;
        }
        return Double.valueOf(number);
    }

    public final int dp(int value) {
        // Rounds the scaled size; with a density of 2.75, dp(14) is 38.5 and rounds to 39 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void render(long nowMs, JSONObject payload) {
        Map<String, Object> fields = readFields(payload);
        // The observation time must be a whole, non-negative number no later than nowMs. With
        // nowMs at 10000, a sample at 6000 is 4000 ms old and usable. A sample at 5000 is exactly
        // 5000 ms old and is rejected, and one at 11000 lies in the future and is also rejected.
        Double observed = validatedNumber(
                fields.get("observedAtElapsedMs"), 0.0, Long.MAX_VALUE, false);
        // Because && binds tighter than ||, the profile passes only as one of two exact pairs: the
        // standard FTMS profile with an empty warning, or the named compatibility profile with its
        // matching warning.
        boolean profileOk = "ftms_standard".equals(fields.get("profile"))
                && "".equals(fields.get("warning"))
                || "ks_wmx_ultra_u16_resistance_20260823".equals(fields.get("profile"))
                && "KS_WMX_U16_RESISTANCE_COMPAT".equals(fields.get("warning"));
        // Values are only shown for a fresh sample observed within the last five seconds
        boolean usable = "rower_ftms".equals(fields.get("source"))
                && "fresh".equals(fields.get("status"))
                && profileOk
                && observed != null
                && observed == Math.rint(observed)
                && observed <= nowMs
                && nowMs - observed < 5_000;
        String status;
        // A usable sample takes priority. Otherwise stale and disconnected get their own messages,
        // and anything else shows the waiting message, including a fresh status that failed
        // another check.
        if (usable) {
            status = LanguageStrings.translate("设备原值 · 不替代本场统计", "Device values · Separate from session totals");
        } else if ("stale".equals(fields.get("status"))) {
            status = LanguageStrings.translate("设备数据已过期 · 数值未知", "Device data expired · Values unknown");
        } else if ("disconnected".equals(fields.get("status"))) {
            status = LanguageStrings.translate("划船机未连接 · 数值未知", "Rower disconnected · Values unknown");
        } else {
            status = LanguageStrings.translate("等待划船机数据 · 数值未知", "Waiting for rower data · Values unknown");
        }
        // The text is set only when it differs, so repeated renders in the same state leave the
        // view untouched.
        if (!status.contentEquals(statusView.getText())) {
            statusView.setText(status);
        }

        for (int index = 0; index < TELEMETRY_KEYS.length; index++) {
            // Values are validated only for a usable sample, so an unusable sample shows a dash in
            // every row.
            Double value = usable ? validatedNumber(
                    fields.get(TELEMETRY_KEYS[index]), MIN_VALUES[index], MAX_VALUES[index],
                    INTEGER_ONLY[index]) : null;
            String text;
            if (value == null) {
                text = "—";
            } else if ("deviceElapsedSeconds".equals(TELEMETRY_KEYS[index])
                    || "remainingSeconds".equals(TELEMETRY_KEYS[index])
                    || "averagePaceSecondsPer500m".equals(TELEMETRY_KEYS[index])) {
                // Durations are shown as h:mm:ss or m:ss
                long seconds = Math.round(value);
                // Values are rounded to whole seconds first; for example, 3725 seconds becomes
                // 1:02:05 and 125 seconds becomes 2:05.
                text = seconds >= 3600
                        ? String.format(Locale.ROOT, "%d:%02d:%02d",
                        seconds / 3600, seconds / 60 % 60, seconds % 60)
                        : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
            } else {
                // Stroke rate and metabolic equivalent always show one decimal. Other values drop
                // the decimals when whole, so 250 watts reads 250 W while 7 MET reads 7.0 MET.
                text = "averageStrokeRateSpm".equals(TELEMETRY_KEYS[index])
                        || "metabolicEquivalent".equals(TELEMETRY_KEYS[index])
                        ? String.format(Locale.ROOT, "%.1f", value)
                        : value == Math.rint(value)
                        ? String.format(Locale.ROOT, "%.0f", value)
                        : String.format(Locale.ROOT, "%.1f", value);
                if ("averagePowerWatts".equals(TELEMETRY_KEYS[index])) {
                    text += " W";
                } else if ("totalEnergyKcal".equals(TELEMETRY_KEYS[index])) {
                    text += " kcal";
                } else if ("energyPerHourKcal".equals(TELEMETRY_KEYS[index])) {
                    text += " kcal/h";
                } else if ("energyPerMinuteKcal".equals(TELEMETRY_KEYS[index])) {
                    text += " kcal/min";
                } else if ("metabolicEquivalent".equals(TELEMETRY_KEYS[index])) {
                    text += " MET";
                }
            }
            TextView view = valueViews.get(TELEMETRY_KEYS[index]);
            if (!text.contentEquals(view.getText())) {
                view.setText(text);
            }
        }
    }

    /**
     * All labels share one text colour and a small drop shadow scaled through dp; the size
     * argument is in sp.
     */
    public final TextView createLabel(int sp, String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(0xffe6f2f5);
        view.setShadowLayer(dp(2), 0f, dp(1), 0xc0000000);
        return view;
    }
}
