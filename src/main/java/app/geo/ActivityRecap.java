/*
 * Builds a summary of one recorded activity from its JSON record: headline stat rows, heart-rate,
 * altitude and speed or pace charts, and time per heart-rate zone. fromJson bounds each top-level
 * field into a MapSettings. It takes share_context values only when that block passes every shape
 * check. It then parses the point list into GeoPoint2 values, may re-sort them, and passes both to
 * the constructor. The constructor derives every result from those two inputs, using buildSeries,
 * kmSplitSeries and buildChart, which share isContiguous and segmentDistance to decide where chart
 * lines break.
 */
package app.geo;

import app.achievements.AppSupport;
import app.chart.MapChartSeries;
import app.plan.RequestCallback;
import app.relay.Utils;
import app.util.PointComparator;
import app.workout.HeartRatePolicy;
import app.workout.HeartRateTracker;
import app.zones.HeartRateLockZone;

import aiui.util.BindingSupport;

import com.example.relay_apk.ui.RunShareHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityRecap {
    /**
     * Exact key set a share_context object must carry; hasExactKeys compares against it, so adding
     * or removing a key here changes which contexts fromJson accepts.
     */
    public static final Set<String> SHARE_CONTEXT_KEYS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("version", "physiological_max_hr_bpm",
                    "heart_rate_policy_source", "training_thresholds_snapshot",
                    "device_names")));
    /**
     * Exact key set required of training_thresholds_snapshot whenever that value is not JSON null.
     */
    public static final Set<String> SNAPSHOT_KEYS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("ftp_w", "threshold_pace_s_per_km",
                    "wheel_circumference_mm", "revision", "source", "effective_at")));

    /**
     * Rows appear in a fixed order, and only for inputs that passed validation, so the list can be
     * empty.
     */
    public final List<StatItem> stats;
    public final Double kcal;
    public final String deviceNames;
    /**
     * Each chart field is null when its builder finds too little drawable data.
     */
    public final MapChartSeries heartRateSeries;
    public final MapChartSeries speedSeries;
    public final MapChartSeries altitudeSeries;
    /**
     * Null unless fromJson supplied a trusted maximum heart rate and the timed samples add up to
     * at least one whole second.
     */
    public final HeartRateLockZone heartRateLock;

    /**
     * Mutates the caller's list: entries with repeated or backward timestamps are replaced in
     * place by unreadable copies.
     */
    public ActivityRecap(MapSettings map, ArrayList<GeoPoint2> points) {
        // Points whose timestamp does not advance are marked as not readable.
        long last = 0;
        for (int i = 0; i < points.size(); i++) {
            GeoPoint2 point = points.get(i);
            long time = point.timeMillis;
            // Example: times 1000, 2000, 2000, 1500 flag the third and fourth points; zero
            // timestamps are never flagged and never move last.
            if (time > 0L && time <= last) {
                points.set(i, new GeoPoint2(time, point.accuracyLevel, false,
                        point.latitude, point.longitude, point.altitude, point.speed));
            }
            // last is the running maximum, so a point earlier than any previous point is flagged,
            // not only one earlier than its neighbour.
            if (time > last) last = time;
        }
        ArrayList<StatItem> values = new ArrayList<>();
        // minLatitude carries duration_s as set by fromJson, an integral second count.
        if (map.minLatitude != null) {
            long seconds = map.minLatitude.longValue();
            // Example: 3725 s gives 1:02:05 and 125 s gives 02:05.
            String duration = seconds >= 3600L
                    ? String.format(Locale.CHINA, "%d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L)
                    : String.format(Locale.CHINA, "%02d:%02d", seconds / 60L, seconds % 60L);
            values.add(new StatItem("用时", duration, ""));
        }
        // offlineEnabled is set by fromJson for running sports; pace is rounded to whole seconds,
        // so 305.4 gives 5:05.
        if (map.offlineEnabled && map.minLongitude != null) {
            long seconds = Math.round(map.minLongitude.doubleValue());
            values.add(new StatItem("平均配速", String.format(Locale.CHINA, "%d:%02d", seconds / 60L, seconds % 60L), "/km"));
        }
        // Both distance and duration must be positive, which keeps the division below away from
        // zero.
        if (map.maxLatitude != null && map.maxLatitude > 0.0 && map.minLatitude != null && map.minLatitude > 0.0) {
            // Metres per second times 3.6 gives km/h; 10000 m in 3600 s gives 10.0.
            double kmh = map.maxLatitude * 3.6 / map.minLatitude;
            // A computed speed above 150 km/h drops the row entirely.
            if (Double.isFinite(kmh) && kmh <= 150.0) {
                values.add(new StatItem("平均速度", formatDecimal(1, kmh), "km/h"));
            }
        }
        if (map.centerLatitude != null) {
            values.add(new StatItem("记录消耗", formatDecimal(0, map.centerLatitude), "kcal"));
        }
        if (map.maxLongitude != null) {
            values.add(new StatItem("平均心率", formatDecimal(0, map.maxLongitude), "bpm"));
        }
        if (map.centerLongitude != null) {
            values.add(new StatItem("爬升", formatDecimal(0, map.centerLongitude), "m"));
        }
        stats = Collections.unmodifiableList(values);
        kcal = map.centerLatitude;
        deviceNames = map.styleUrl;
        heartRateSeries = buildSeries(points, false);
        // followUser, set by fromJson for indoor or stationary records, turns off altitude and
        // speed charts; the heart-rate chart is always attempted. Passing false reads each point's
        // altitude field, which fromJson fills from hr; true reads the speed field, filled from
        // alt.
        altitudeSeries = map.followUser ? null : buildSeries(points, true);
        MapChartSeries speeds = null;
        if (!map.followUser) {
            if (map.offlineEnabled) {
                // Running uses 1 km splits capped at 15 m/s; cycling uses 5 km splits capped at
                // 150 km/h, expressed as about 41.67 m/s.
                speeds = kmSplitSeries(points, 1, 15.0);
            } else if (map.tileCacheEnabled) {
                speeds = kmSplitSeries(points, 5, 150000.0 / 3600.0);
            } else {
                // Any other sport plots instantaneous speed between neighbouring samples.
                double[] xs = new double[points.size()];
                double[] ys = new double[points.size()];
                boolean[] gaps = new boolean[points.size()];
                long start = firstTimestamp(points);
                int count = 0;
                double peak = 0.0;
                for (int i = 0; i < points.size(); i++) {
                    GeoPoint2 point = points.get(i);
                    // x is seconds since the first readable timestamp, NaN when either time is
                    // missing.
                    xs[i] = point.timeMillis > 0L && start > 0L
                            ? (point.timeMillis - start) / 1000.0 : Double.NaN;
                    double metres = i == 0
                            ? Double.NaN
                            : segmentDistance(points.get(i - 1), point, 150000.0 / 3600.0);
                    // A finite distance implies a strictly positive time delta; metres per
                    // millisecond times 3600 is km/h, so 10 m over 2000 ms gives 18.0.
                    ys[i] = Double.isFinite(metres)
                            ? metres * 3600.0 / (point.timeMillis - points.get(i - 1).timeMillis)
                            : Double.NaN;
                    // A new line starts at the first point and wherever this or the previous speed
                    // is missing.
                    gaps[i] = i == 0 || !Double.isFinite(ys[i]) || !Double.isFinite(ys[i - 1]);
                    if (Double.isFinite(ys[i])) {
                        count++;
                        peak = Math.max(peak, ys[i]);
                    }
                }
                // Fewer than three finite speeds leave speedSeries null.
                if (count >= 3) {
                    speeds = buildChart("速度", "最高 " + formatDecimal(1, peak)
                            + " km/h · 有效 GPS 相邻采样", "km/h", "秒",
                            xs, ys, gaps);
                }
            }
        }
        speedSeries = speeds;
        HeartRateLockZone zones = null;
        // fromJson sets zoomLevel and styleName only from a share_context that passed every check
        // and names a trusted source.
        Integer maxHeartRate = map.zoomLevel;
        String source = map.styleName;
        if (maxHeartRate != null && HeartRatePolicy.isTrustedSource(source)) {
            long[] milliseconds = new long[5];
            int altitudes = 0;
            for (GeoPoint2 point : points) {
                // Counts readable, timed samples carrying the altitude field (filled from hr); at
                // least three are required.
                if (point.hasAltitude && point.timeMillis > 0L && point.altitude != null) altitudes++;
            }
            if (altitudes >= 3) {
                for (int i = 1; i < points.size(); i++) {
                    GeoPoint2 previous = points.get(i - 1), current = points.get(i);
                    if (previous.altitude != null && current.altitude != null
                            && isContiguous(previous, current)) {
                        // Each contiguous interval is credited wholly to the zone of its earlier
                        // sample; zoneOf is treated as 1-based and results outside 1..5 are
                        // ignored. Intervals over 15 s or across segments add nothing.
                        int zone = HeartRateTracker.zoneOf(previous.altitude.intValue(), maxHeartRate) - 1;
                        if (zone >= 0 && zone < milliseconds.length) {
                            milliseconds[zone] += current.timeMillis - previous.timeMillis;
                        }
                    }
                }
                long[] seconds = new long[milliseconds.length];
                long total = 0L;
                // Each zone is truncated to whole seconds on its own, so many sub-second credits
                // can total zero and leave heartRateLock null.
                for (int i = 0; i < seconds.length; i++) total += seconds[i] = milliseconds[i] / 1000L;
                if (total != 0L) {
                    int[] minimum = new int[5];
                    int[] maximum = new int[5];
                    minimum[0] = 30;
                    maximum[4] = 240;
                    for (int zone = 1; zone < minimum.length; zone++) {
                        // Zones 2 to 5 start at the ceiling of 60, 70, 80 and 90 percent of the
                        // maximum, and each lower zone ends one below. For 190 bpm: minima 30,
                        // 114, 133, 152, 171 and maxima 113, 132, 151, 170, 240.
                        minimum[zone] = (int) Math.ceil(maxHeartRate * (zone + 5) / 10.0);
                        maximum[zone - 1] = minimum[zone] - 1;
                    }
                    zones = new HeartRateLockZone(maxHeartRate,
                            "当次冻结最大心率 · "
                                    + ("user_explicit".equals(source) ? "用户确认" : "Garmin 资料")
                                    + " · 仅连续有效采样时长", seconds, minimum, maximum);
                }
            }
        }
        heartRateLock = zones;
    }

    /**
     * Returns null or a time-based chart; the flag selects both which GeoPoint2 field is plotted
     * and the chart's titles and units.
     */
    public static MapChartSeries buildSeries(ArrayList<GeoPoint2> points, boolean altitude) {
        int count = points.size();
        double[] xs = new double[count];
        double[] ys = new double[count];
        boolean[] gaps = new boolean[count];
        long start = firstTimestamp(points);
        double sum = 0.0;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        int valid = 0;
        GeoPoint2 previousPoint = null;
        Double previousValue = null;
        for (int i = 0; i < count; i++) {
            GeoPoint2 point = points.get(i);
            Double value = altitude ? point.speed : point.altitude;
            // Points without a usable value stay in the arrays as NaN so indexes keep matching the
            // input list.
            if (!point.hasAltitude || point.timeMillis <= 0L || start <= 0L) value = null;
            xs[i] = point.timeMillis > 0L && start > 0L
                    ? (point.timeMillis - start) / 1000.0 : Double.NaN;
            ys[i] = value != null ? value : Double.NaN;
            // A point starts a new line when it or its predecessor has no value, or the pair fails
            // isContiguous.
            gaps[i] = value == null || previousValue == null
                    || !isContiguous(previousPoint, point);
            if (value != null) {
                sum += value;
                min = Math.min(min, value);
                max = Math.max(max, value);
                valid++;
            }
            previousPoint = point;
            previousValue = value;
        }
        // Needs three values; the altitude variant is also null when its span is under 1, e.g.
        // values between 12.0 and 12.6.
        if (valid < 3 || (altitude && max - min < 1.0)) return null;
        String title = altitude ? "海拔" : "心率";
        String summary = altitude
                ? ("最低 " + formatDecimal(0, min) + " · 最高 " + formatDecimal(0, max) + " m")
                : ("采样平均 " + formatDecimal(0, sum / valid) + " · 最高 " + formatDecimal(0, max) + " bpm");
        return buildChart(title, summary, altitude ? "m" : "bpm", "秒", xs, ys, gaps);
    }

    /**
     * Plots complete splits of targetKm: x is cumulative counted distance in km, y is seconds per
     * km. Any partial split is dropped when a break occurs.
     */
    public static MapChartSeries kmSplitSeries(ArrayList<GeoPoint2> points, int targetKm,
                                               double maximumMetresPerSecond) {
        ArrayList<Double> distances = new ArrayList<>();
        ArrayList<Double> paces = new ArrayList<>();
        ArrayList<Boolean> boundaries = new ArrayList<>();
        double target = targetKm * 1000.0;
        double accumulated = 0.0;
        double totalMetres = 0.0;
        double elapsed = 0.0;
        boolean freshSplit = true;
        for (int i = 1; i < points.size(); i++) {
            GeoPoint2 previous = points.get(i - 1);
            GeoPoint2 current = points.get(i);
            double distance = segmentDistance(previous, current, maximumMetresPerSecond);
            // A break discards the partial split and marks the next completed split as starting a
            // new line.
            if (!Double.isFinite(distance)) {
                accumulated = 0.0;
                elapsed = 0.0;
                freshSplit = true;
                continue;
            }
            double duration = current.timeMillis - previous.timeMillis;
            // A stationary interval still adds its time to the current split, slowing its pace.
            if (distance <= 0.0) {
                elapsed += duration;
                continue;
            }
            // Split the segment across split boundaries, interpolating its duration.
            double remaining = distance;
            while (remaining > 0.000001) {
                // Example with a 1000 m target: accumulated 900, segment 250 m over 50 s. The
                // first pass takes 100 m and 20 s and closes the split; the second carries 150 m
                // and 30 s into the next.
                double portion = Math.min(remaining, target - accumulated);
                double interpolatedDuration = duration * portion / remaining;
                accumulated += portion;
                elapsed += interpolatedDuration;
                // totalMetres is never reset, so x also grows over partial distance that was later
                // discarded.
                totalMetres += portion;
                duration -= interpolatedDuration;
                remaining -= portion;
                // The small tolerance absorbs floating-point error so a split is not missed by a
                // rounding residue.
                if (accumulated >= target - 0.000001) {
                    distances.add(totalMetres / 1000.0);
                    // Elapsed milliseconds over 1000 over targetKm: a 5 km split taking 1,500,000
                    // ms gives 300 s/km.
                    paces.add(elapsed / 1000.0 / targetKm);
                    // These flags become buildChart's gap array, so the first split after the
                    // start or a break begins a new line.
                    boundaries.add(freshSplit);
                    freshSplit = false;
                    accumulated = 0.0;
                    elapsed = 0.0;
                }
            }
        }
        // Fewer than three complete splits give no chart.
        if (paces.size() < 3) return null;
        // The fastest pace is the smallest value; 287.6 rounds to 288 and shows as 4:48.
        double fastest = Collections.min(paces);
        String title = targetKm == 5 ? "每5公里配速" : "公里配速";
        String summary = "最快 " + String.format(Locale.CHINA, "%d:%02d",
                Math.round(fastest) / 60L, Math.round(fastest) % 60L)
                + "/km · 完整连续" + targetKm + "公里段，暂停和缺口后重新分段";
        double[] distanceKm = new double[distances.size()];
        for (int i = 0; i < distanceKm.length; i++) distanceKm[i] = distances.get(i);
        double[] paceValues = new double[paces.size()];
        for (int i = 0; i < paceValues.length; i++) paceValues[i] = paces.get(i);
        boolean[] freshFlags = new boolean[boundaries.size()];
        for (int i = 0; i < freshFlags.length; i++) freshFlags[i] = boundaries.get(i);
        return buildChart(title, summary, "秒/公里", "公里",
                distanceKm, paceValues, freshFlags);
    }

    /**
     * Haversine metres between two points, or NaN when they are not contiguous, either fails
     * isValid, or the implied speed exceeds the cap; 50 m in 3 s is 16.7 m/s, over running's 15.
     */
    public static double segmentDistance(GeoPoint2 previous, GeoPoint2 current,
                                         double maximumMetresPerSecond) {
        if (!isContiguous(previous, current) || !previous.isValid() || !current.isValid()) return Double.NaN;
        double distance = AppSupport.haversineDistance(
                new double[]{previous.latitude, previous.longitude},
                new double[]{current.latitude, current.longitude});
        // isContiguous has already ensured a positive interval of at most 15 s here.
        double elapsedSeconds = (current.timeMillis - previous.timeMillis) / 1000.0;
        return Double.isFinite(distance) && distance / elapsedSeconds <= maximumMetresPerSecond
                ? distance : Double.NaN;
    }

    /**
     * Returns null unless at least one line segment can be drawn; above 512 points it downsamples
     * or gives up.
     */
    public static MapChartSeries buildChart(String title, String summary, String yUnit,
                                            String xUnit, double[] xs, double[] ys, boolean[] gap) {
        boolean drawable = false;
        for (int i = 1; i < ys.length; i++) {
            // Drawable needs one pair with no gap flag, four finite coordinates and strictly
            // increasing x.
            if (!gap[i] && bothFinite(xs[i], ys[i]) && bothFinite(xs[i - 1], ys[i - 1])
                    && xs[i] > xs[i - 1]) {
                drawable = true;
                break;
            }
        }
        if (!drawable) return null;
        if (xs.length <= 512) {
            return new MapChartSeries(title, summary, yUnit, xUnit, xs, ys, gap);
        }
        // Downsample to at most 512 points, keeping the ends and extremes of each continuous run.
        java.util.TreeSet<Integer> selected = new java.util.TreeSet<>();
        int runStart = -1, runMin = -1, runMax = -1;
        // The loop runs one step past the end so the final run is flushed.
        for (int i = 0; i <= xs.length; i++) {
            boolean valid = i < xs.length && bothFinite(xs[i], ys[i]);
            // A run ends at an invalid point, a gap flag, or an x that does not increase.
            boolean break_ = !valid || i > 0 && (gap[i] || xs[i] <= xs[i-1]);
            if (runStart >= 0 && break_) {
                // Each run contributes up to four indices; the TreeSet removes duplicates and
                // keeps them in ascending order.
                selected.add(runStart);
                selected.add(i - 1);
                selected.add(runMin);
                selected.add(runMax);
                runStart = -1;
            }
            if (valid) {
                if (runStart < 0) runMin = runMax = runStart = i;
                if (ys[i] < ys[runMin]) runMin = i;
                if (ys[i] > ys[runMax]) runMax = i;
            }
        }
        // Too many runs to keep their ends and extremes returns null; 200 runs of four or more
        // points give 800 indices.
        if (selected.size() > 512) return null;
        // Remaining room is filled with evenly spaced indices, first 512 slots, then doubling
        // while budget stays within twice the length, until 512 are held.
        for (int budget = 512; selected.size() < 512
                && budget <= xs.length * 2; budget *= 2) {
            for (int i = 0; i < budget && selected.size() < 512; i++) {
                // The long product avoids int overflow; with 1000 points and budget 512, slots 1
                // and 2 map to indices 1 and 3.
                int index = (int) ((long) i * (xs.length - 1)
                        / Math.max(1, budget - 1));
                if (bothFinite(xs[index], ys[index])) selected.add(index);
            }
        }
        double[] sampledX = new double[selected.size()];
        double[] sampledY = new double[sampledX.length];
        boolean[] sampledGap = new boolean[sampledX.length];
        int offset = 0, previous = -1;
        for (int index : selected) {
            // A sampled point starts a gap if any skipped point in between broke continuity.
            boolean hidden = previous < 0;
            // The scan includes the kept point itself, so any break among skipped points or at
            // this point marks a gap.
            for (int i = Math.max(0, previous + 1); !hidden && i <= index; i++) {
                if (gap[i] || !bothFinite(xs[i], ys[i]) || i > 0 && xs[i] <= xs[i - 1]) {
                    hidden = true;
                }
            }
            sampledX[offset] = xs[index];
            sampledY[offset] = ys[index];
            sampledGap[offset] = hidden;
            previous = index;
            offset++;
        }
        return new MapChartSeries(title, summary, yUnit, xUnit,
                sampledX, sampledY, sampledGap);
    }

    /**
     * Returns 0 when no readable point has a positive time; callers then leave every x as NaN.
     */
    public static long firstTimestamp(ArrayList<GeoPoint2> points) {
        for (GeoPoint2 point : points) {
            if (point.hasAltitude && point.timeMillis > 0L) return point.timeMillis;
        }
        return 0L;
    }

    /**
     * Contiguous means both readable, same non-negative segment, time strictly advancing, and at
     * most 15 s apart.
     */
    public static boolean isContiguous(GeoPoint2 first, GeoPoint2 second) {
        return first != null && second != null && first.hasAltitude && second.hasAltitude
                && first.accuracyLevel >= 0 && first.accuracyLevel == second.accuracyLevel
                && first.timeMillis > 0L && second.timeMillis > first.timeMillis
                && second.timeMillis - first.timeMillis <= 15_000L;
    }

    /**
     * Case-sensitive match against a fixed list; null gives false.
     */
    public static boolean isPreciseSource(String source) {
        return "gps".equals(source) || "barometer".equals(source)
                || "gpx_reported".equals(source) || "gpx".equals(source)
                || "fit".equals(source) || "tcx".equals(source)
                || "recorded".equals(source);
    }

    /**
     * Null and empty count as accepted, and the comparisons ignore case, unlike isPreciseSource.
     */
    public static boolean isAcceptedValidity(String validity) {
        return validity == null || validity.isEmpty()
                || "accepted".equalsIgnoreCase(validity)
                || "unknown".equalsIgnoreCase(validity)
                || "legacy".equalsIgnoreCase(validity);
    }

    /**
     * device_reported qualifies only with a specific import provenance or any provenance starting
     * with import_.
     */
    public static boolean usesReportedAltitude(String altitudeSource, String provenance) {
        return isPreciseSource(altitudeSource) || "gps_filtered".equals(altitudeSource)
                || "gpx_raw_delta".equals(altitudeSource)
                || ("device_reported".equals(altitudeSource)
                && ("garmin_fit_import".equals(provenance)
                || provenance != null && provenance.startsWith("import_")));
    }

    public static Double integerBetween(Object value, double minimum, double maximum) {
        Double number = boundedDouble(value, minimum, maximum);
        // Rejects fractional values: 150.0 passes, 150.5 gives null.
        return number == null || number != Math.rint(number) ? null : number;
    }

    public static Double boundedDouble(Object value, double minimum, double maximum) {
        // Only Number instances pass, so numeric strings are rejected; NaN, infinities and
        // out-of-range values also give null, with inclusive bounds.
        if (!(value instanceof Number)) return null;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= minimum && number <= maximum
                ? Double.valueOf(number) : null;
    }

    public static boolean isIntInRange(Object value, long minimum, long maximum) {
        // Only boxed Integer or Long pass, so a Double such as 1.0 fails even when in range.
        return (value instanceof Integer || value instanceof Long)
                && ((Number) value).longValue() >= minimum
                && ((Number) value).longValue() <= maximum;
    }

    public static boolean hasExactKeys(JSONObject object, Set<String> expected) {
        // Equal sizes plus every expected key present means the key sets match exactly.
        if (object.length() != expected.size()) return false;
        for (String key : expected) if (!object.has(key)) return false;
        return true;
    }

    public static boolean bothFinite(double x, double y) {
        return Double.isFinite(x) && Double.isFinite(y);
    }

    public static String formatDecimal(int fractionDigits, double value) {
        // The format pattern comes from Utils.concatIntStrings with the digit count; formatting
        // uses Locale.CHINA.
        return String.format(Locale.CHINA, Utils.concatIntStrings(fractionDigits, "%.", "f"), value);
    }

    /**
     * Parses one run record, rejecting each field that fails its type or range check. Throws
     * IllegalArgumentException when the point list has more than 100,000 entries.
     */
    public static ActivityRecap fromJson(JSONObject run) {
        MapSettings map = new MapSettings();
        Object sport = run.opt("sport_type");
        String sportType = sport instanceof String ? (String) sport : null;
        map.offlineEnabled = "running".equals(sportType) || "trail_running".equals(sportType);
        map.tileCacheEnabled = "cycling".equals(run.opt("sport_type"));
        // indoor must be the boolean true; the string "true" does not count.
        map.followUser = Boolean.TRUE.equals(run.opt("indoor"))
                || "stationary".equals(run.opt("source"));
        // Duration must be an integral second count up to 31,536,000.
        map.minLatitude = integerBetween(run.opt("duration_s"), 0.0, 31_536_000.0);
        map.maxLatitude = boundedDouble(run.opt("distance_m"), 0.0, 10_000_000.0);
        map.minLongitude = integerBetween(run.opt("avg_pace_s"), 1.0, 86_400.0);
        map.maxLongitude = integerBetween(run.opt("avg_hr"), 30.0, 240.0);
        map.centerLatitude = integerBetween(run.opt("kcal"), 0.0, 20_000.0);
        String altitudeSource = run.opt("elevation_source") instanceof String
                ? (String) run.opt("elevation_source") : null;
        String provenance = run.opt("source") instanceof String
                ? (String) run.opt("source") : null;
        // Ascent is used only when usesReportedAltitude accepts the elevation source and
        // provenance.
        map.centerLongitude = usesReportedAltitude(altitudeSource, provenance)
                ? boundedDouble(run.opt("ascent_m"), 0.0, 100_000.0) : null;

        Object shareContext = run.opt("share_context");
        if (shareContext instanceof JSONObject) {
            JSONObject context = (JSONObject) shareContext;
            // version must be an Integer or Long equal to 1.
            boolean trustedContext = hasExactKeys(context, SHARE_CONTEXT_KEYS)
                    && isIntInRange(context.opt("version"), 1L, 1L);
            // A JSON null snapshot is allowed; anything else must be an object passing every check
            // below.
            if (trustedContext && context.opt("training_thresholds_snapshot") != JSONObject.NULL) {
                trustedContext = context.opt("training_thresholds_snapshot") instanceof JSONObject;
                if (trustedContext) {
                    JSONObject snapshot = (JSONObject) context.opt("training_thresholds_snapshot");
                    trustedContext = hasExactKeys(snapshot, SNAPSHOT_KEYS)
                            && isIntInRange(snapshot.opt("revision"), 0L, Integer.MAX_VALUE)
                            && (snapshot.opt("effective_at") == JSONObject.NULL
                            || snapshot.opt("effective_at") instanceof String
                            && ((String) snapshot.opt("effective_at")).length() <= 64);
                    // RequestCallback.fromJson serves only as a check; its result is discarded and
                    // any exception rejects the context.
                    try {
                        if (trustedContext) RequestCallback.fromJson(snapshot);
                    } catch (Exception ignored) {
                        trustedContext = false;
                    }
                }
            }
            // Once false, trustedContext stays false for every later step.
            trustedContext = trustedContext
                    && context.opt("device_names") instanceof JSONArray;
            if (trustedContext) {
                JSONArray devices = (JSONArray) context.opt("device_names");
                // At most six names; each must be a string that parseDeviceList returns as exactly
                // itself, and any duplicate rejects the context.
                trustedContext = devices.length() <= 6;
                HashSet<String> seen = new HashSet<>();
                for (int i = 0; trustedContext && i < devices.length(); i++) {
                    Object device = devices.opt(i);
                    ArrayList<String> normalized = device instanceof String
                            ? RunShareHelper.parseDeviceList(
                            new JSONArray().put(device).toString()) : null;
                    trustedContext = normalized != null && normalized.size() == 1
                            && device.equals(normalized.get(0))
                            && seen.add((String) device);
                }
                // Both heart-rate fields set to JSON null means the context carries no heart-rate
                // policy.
                boolean absentHeartRateContext = context.opt("physiological_max_hr_bpm") == JSONObject.NULL
                        && context.opt("heart_rate_policy_source") == JSONObject.NULL;
                if (absentHeartRateContext) {
                    if (trustedContext) map.styleUrl = RunShareHelper
                            .firstNormalizedDevice(devices.toString());
                } else {
                    // If just one field is JSON null, this check fails, since that null is neither
                    // an Integer nor a String.
                    trustedContext = trustedContext
                            && isIntInRange(context.opt("physiological_max_hr_bpm"), 120L, 230L)
                            && context.opt("heart_rate_policy_source") instanceof String
                            && (HeartRatePolicy.isTrustedSource((String) context.opt("heart_rate_policy_source"))
                            || "age_estimate".equals(context.opt("heart_rate_policy_source"))
                            || "conservative_default".equals(context.opt("heart_rate_policy_source")));
                    if (trustedContext) {
                        String source = (String) context.opt("heart_rate_policy_source");
                        // age_estimate and conservative_default pass validation but set no
                        // maximum, so they never yield a zone lock.
                        if (HeartRatePolicy.isTrustedSource(source)) {
                            map.zoomLevel = ((Number) context.opt("physiological_max_hr_bpm")).intValue();
                            map.styleName = source;
                        }
                        map.styleUrl = RunShareHelper.firstNormalizedDevice(devices.toString());
                    }
                }
            }
        }

        // A raw_payload object is preferred over the run itself, and points over raw_points.
        JSONObject raw = run.optJSONObject("raw_payload");
        if (raw == null) raw = run;
        JSONArray pointArray = raw.optJSONArray("points");
        if (pointArray == null) pointArray = raw.optJSONArray("raw_points");
        // Oversized lists throw rather than being truncated.
        if (pointArray != null && pointArray.length() > 100_000) {
            throw new IllegalArgumentException("recap point limit exceeded");
        }
        ArrayList<GeoPoint2> points = new ArrayList<>();
        if (pointArray != null) {
            for (int i = 0; i < pointArray.length(); i++) {
                JSONObject item = pointArray.optJSONObject(i);
                if (item == null) {
                    // A non-object entry still gets a placeholder so list indexes stay aligned
                    // with pointArray for the sort check below.
                    points.add(new GeoPoint2(0L, -1, false,
                            Double.NaN, Double.NaN, null, null));
                    continue;
                }
                Integer segment = BindingSupport.parseSegmentId(item);
                Object validity = item.opt("validity");
                // Readable needs a segment id and a validity that is absent, null, or an accepted
                // string; a numeric validity makes the point unreadable.
                boolean readable = segment != null && (validity == null
                        || validity == JSONObject.NULL
                        || validity instanceof String && isAcceptedValidity((String) validity));
                boolean carriesProvenance = item.has("altitude_source");
                boolean preciseAltitude;
                // A per-point altitude_source overrides the run-level rule; a null or non-string
                // value there makes altitude not precise.
                if (carriesProvenance) {
                    Object pointSource = item.opt("altitude_source");
                    preciseAltitude = isPreciseSource(pointSource instanceof String ? (String) pointSource : null);
                } else {
                    preciseAltitude = "garmin_gpx_import".equals(provenance)
                            || "garmin_tcx_import".equals(provenance)
                            || "garmin_fit_import".equals(provenance)
                            || provenance != null && provenance.startsWith("import_")
                            && ("device_reported".equals(altitudeSource)
                            || "gpx_raw_delta".equals(altitudeSource));
                }
                Double parsedLatitude = boundedDouble(item.opt("lat"), -90.0, 90.0);
                // Missing or out-of-range coordinates become NaN.
                double latitude = parsedLatitude == null ? Double.NaN : parsedLatitude;
                Double parsedLongitude = boundedDouble(item.opt("lng"), -180.0, 180.0);
                double longitude = parsedLongitude == null ? Double.NaN : parsedLongitude;
                // Argument order: time, segment, readable flag, lat, lng, then hr into the
                // altitude field and alt into the speed field.
                GeoPoint2 point = new GeoPoint2(BindingSupport.parseTimestamp(item),
                        segment == null ? -1 : segment.intValue(),
                        readable, latitude, longitude,
                        integerBetween(item.opt("hr"), 30.0, 240.0),
                        preciseAltitude ? boundedDouble(item.opt("alt"), -500.0, 10_000.0) : null);
                points.add(point);
            }
        }
        // Sort only when every point is fully valid and a segment reappears after being left.
        if (pointArray != null && points.size() >= 3) {
            // If any point carries hr or alt, every point must carry it for the list to be sorted.
            boolean altitudeIndex = false;
            boolean speedIndex = false;
            for (GeoPoint2 point : points) {
                altitudeIndex |= point.altitude != null;
                speedIndex |= point.speed != null;
            }
            int previousSegment = -1;
            long previousTime = 0L;
            boolean reordered = false;
            java.util.HashSet<Integer> closedSegments = new java.util.HashSet<>();
            for (int index = 0; index < points.size(); index++) {
                GeoPoint2 point = points.get(index);
                JSONObject raw_item = pointArray.optJSONObject(index);
                // Timestamps must also never decrease; one failing point cancels sorting for the
                // whole list.
                if (raw_item == null
                        || !raw_item.has("segment_id")
                        || !point.hasAltitude || point.timeMillis <= 0L
                        || point.accuracyLevel < 0
                        || altitudeIndex && point.altitude == null
                        || speedIndex && point.speed == null
                        || point.timeMillis < previousTime
                        || (map.followUser ? point.altitude == null
                                : !point.isValid())) {
                    reordered = false;
                    break;
                }
                // Example: segments 1, 1, 2, 2, 1. At the change from 2 to 1 the closed set is {1,
                // 2}, which contains 1, so reordered becomes true.
                if (previousSegment >= 0 && previousSegment != point.accuracyLevel) {
                    closedSegments.add(previousSegment);
                    if (closedSegments.contains(point.accuracyLevel)) reordered = true;
                }
                previousSegment = point.accuracyLevel;
                previousTime = point.timeMillis;
            }
            // The sort runs before the constructor, which then flags any timestamps that still
            // repeat or go backward.
            if (reordered) points.sort(new PointComparator(4));
        }
        return new ActivityRecap(map, points);
    }
}
