/*
 * Turns a run's GPS track into a compact thumbnail shape. fromRunJson validates the run JSON,
 * picks its point array and converts it to sorted speed points; simplify splits those into
 * segments, scales them into a unit square that keeps the aspect ratio, and reduces each segment
 * with Douglas-Peucker, raising the tolerance until the total fits 1024 points. Every rejection
 * returns the shared EMPTY instance rather than null. matchesRun separately checks a stored run
 * record's identity, owner and sync state.
 */
package com.example.relay_apk.ui;

import com.example.relay_apk.db.RunEntity;

import app.achievements.AppSupport;
import app.backup.AppUtils;
import app.workout.ActivityTypes;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SimplifiedRoute {

    /**
     * Shared result for every rejected input: no points and zero ratios.
     */
    public static final SimplifiedRoute EMPTY = new SimplifiedRoute(new double[0], new boolean[0], 0.0, 0.0);

    /** 归一化坐标，按 x、y 交替排列（x 向右，y 向下）。 */
    public final double[] points;
    /** 每段起点处为 true。 */
    public final boolean[] kept;
    /** 归一化后的宽度（相对外包方盒边长）。 */
    public final double widthRatio;
    /** 归一化后的高度（相对外包方盒边长）。 */
    public final double heightRatio;

    /**
     * Arrays are stored as given, not copied.
     */
    public SimplifiedRoute(double[] points, boolean[] kept, double widthRatio, double heightRatio) {
        this.points = points;
        this.kept = kept;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
    }

    // ─── simplify ───

    /**
     * 把连续点序列简化为缩略图。总是返回一个有效对象。
     */
    public static SimplifiedRoute simplify(ArrayList<double[]> speedPoints) {
        // 按 seg 切段：同段连续、去连续重复点；单点段丢弃
        ArrayList<List<double[]>> segments = new ArrayList<>();
        List<double[]> current = new ArrayList<>();
        // NaN never equals anything, so the first point always opens a new segment.
        double lastSeg = Double.NaN;
        for (double[] point : speedPoints) {
            // Index 2 is the segment id; index 0 is read as latitude and index 1 as longitude
            // below.
            if (point[2] != lastSeg) {
                // A segment with fewer than two distinct points is dropped; e.g. ids 1, 1, 2 with
                // distinct coordinates keep only segment 1.
                if (current.size() >= 2) {
                    segments.add(current);
                }
                current = new ArrayList<>();
                lastSeg = point[2];
            }
            // Only consecutive duplicates are skipped; a point revisited later in the segment is
            // kept.
            if (current.isEmpty()
                    || point[0] != current.get(current.size() - 1)[0]
                    || point[1] != current.get(current.size() - 1)[1]) {
                current.add(point);
            }
        }
        if (current.size() >= 2) {
            segments.add(current);
        }
        // Douglas-Peucker always keeps both endpoints, so each segment yields at least two points
        // and more than 512 segments could never fit the 1024-point budget.
        if (segments.isEmpty() || segments.size() * 2 > 1024) {
            return EMPTY;
        }

        // 按全部点算包围盒 + 跨度
        double minLat = Double.POSITIVE_INFINITY;
        double maxLat = Double.NEGATIVE_INFINITY;
        double minLng = Double.POSITIVE_INFINITY;
        double maxLng = Double.NEGATIVE_INFINITY;
        for (List<double[]> segment : segments) {
            for (double[] point : segment) {
                minLat = Math.min(minLat, point[0]);
                maxLat = Math.max(maxLat, point[0]);
                minLng = Math.min(minLng, point[1]);
                maxLng = Math.max(maxLng, point[1]);
            }
        }
        double lngSpan = maxLng - minLng;
        // A longitude span over 180 degrees, as a track crossing the antimeridian would produce,
        // is rejected.
        if (lngSpan > 180.0) {
            return EMPTY;
        }
        // Longitude degrees shrink by the cosine of latitude; the 1e-6 floor avoids zero near the
        // poles. E.g. mid-latitude 60° gives cosLat 0.5, so 0.02° of longitude spans like 0.01° of
        // latitude.
        double cosLat = Math.max(1e-6, Math.cos(Math.toRadians((minLat + maxLat) / 2.0)));
        double spanX = lngSpan * cosLat; // 按纬度余弦缩放的东西跨度
        double spanY = maxLat - minLat;
        // The larger span maps to 1, keeping the shape's aspect; a track at a single location
        // gives scale 0 and EMPTY.
        double scale = Math.max(spanX, spanY);
        if (scale <= 0 || !Double.isFinite(scale)) {
            return EMPTY;
        }

        // 归一化到同比例方盒 1×1（y 向下）
        ArrayList<List<double[]>> normalized = new ArrayList<>(segments.size());
        for (List<double[]> segment : segments) {
            ArrayList<double[]> points = new ArrayList<>(segment.size());
            for (double[] point : segment) {
                double x = (point[1] - minLng) * cosLat / scale;
                // Measuring from maxLat puts the northernmost point at y 0.
                double y = (maxLat - point[0]) / scale;
                points.add(new double[] {x, y});
            }
            normalized.add(points);
        }

        // 分段 Douglas-Peucker；总点数超预算就翻倍容差重算
        for (double epsilon = 0.0005; epsilon <= 2.0; epsilon *= 2.0) {
            ArrayList<List<double[]>> simplified = new ArrayList<>(normalized.size());
            int total = 0;
            for (List<double[]> points : normalized) {
                List<double[]> simplifiedPoints = douglasPeucker(points, epsilon);
                // null means the step limit or thread interruption was hit, which aborts the whole
                // thumbnail.
                if (simplifiedPoints == null) {
                    return EMPTY;
                }
                simplified.add(simplifiedPoints);
                total += simplifiedPoints.size();
            }
            if (total <= 1024) {
                double[] outPoints = new double[total * 2];
                boolean[] kept = new boolean[total];
                int index = 0;
                for (List<double[]> points : simplified) {
                    // Only each segment's first index is true; all other entries stay false.
                    kept[index] = true; // 标记每段起点
                    for (double[] point : points) {
                        outPoints[index * 2] = point[0];
                        outPoints[index * 2 + 1] = point[1];
                        index++;
                    }
                }
                // E.g. spanX 0.01 and spanY 0.02 give scale 0.02, so width 0.5 and height 1.0.
                return new SimplifiedRoute(outPoints, kept, spanX / scale, spanY / scale);
            }
        }
        return EMPTY;
    }

    /** 迭代式 Douglas-Peucker：返回保留点；遍历步数超限或线程被中断时返回 null。 */
    private static List<double[]> douglasPeucker(List<double[]> points, double epsilon) {
        // Needs at least two points, which simplify guarantees; both endpoints are always kept.
        boolean[] keep = new boolean[points.size()];
        keep[0] = true;
        keep[points.size() - 1] = true;
        ArrayList<int[]> stack = new ArrayList<>();
        // An explicit stack of index ranges replaces recursion, so long tracks cannot overflow the
        // call stack.
        stack.add(new int[] {0, points.size() - 1});
        long steps = 0;
        while (!stack.isEmpty()) {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            int[] range = stack.remove(stack.size() - 1);
            int maxIndex = -1;
            // Starting the maximum at epsilon squared means only points farther than epsilon split
            // a range; squared distances avoid a square root.
            double maxDistSq = epsilon * epsilon;
            for (int i = range[0] + 1; i < range[1]; i++) {
                // The counter spans every range in the call, capping total work at two million
                // distance checks.
                if (++steps > 2000000L) {
                    return null;
                }
                double[] point = points.get(i);
                double[] a = points.get(range[0]);
                double[] b = points.get(range[1]);
                double dx = b[0] - a[0];
                double dy = b[1] - a[1];
                double lenSq = dx * dx + dy * dy;
                double distSq;
                // When both ends coincide, the distance is simply to that point.
                if (lenSq <= 0) {
                    double px = point[0] - a[0];
                    double py = point[1] - a[1];
                    distSq = px * px + py * py;
                } else {
                    double t = ((point[0] - a[0]) * dx + (point[1] - a[1]) * dy) / lenSq;
                    // Clamping t measures distance to the segment, not the infinite line; e.g. a =
                    // (0,0), b = (1,0), point (2,0) gives t = 2 clamped to 1 and distance 1.
                    t = Math.max(0.0, Math.min(1.0, t));
                    double px = point[0] - (a[0] + t * dx);
                    double py = point[1] - (a[1] + t * dy);
                    distSq = px * px + py * py;
                }
                if (distSq > maxDistSq) {
                    maxDistSq = distSq;
                    maxIndex = i;
                }
            }
            // If no point lies beyond epsilon, the range collapses to its two endpoints.
            if (maxIndex >= 0) {
                keep[maxIndex] = true;
                stack.add(new int[] {range[0], maxIndex});
                stack.add(new int[] {maxIndex, range[1]});
            }
        }
        ArrayList<double[]> result = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (keep[i]) {
                result.add(points.get(i));
            }
        }
        return result;
    }

    // ─── run JSON → 缩略图 ───

    /**
     * 从 run 详情 JSON 中提取轨迹并简化为缩略图。
     */
    public static SimplifiedRoute fromRunJson(long localId, long startedAtEpochMs, JSONObject source) {
        // The JSON id must be an integral type equal to localId; toLong returns Long.MIN_VALUE for
        // strings, doubles or a missing id, which never equals a positive id.
        if (localId <= 0 || startedAtEpochMs <= 0 || toLong(source.opt("id")) != localId) {
            return EMPTY;
        }
        Instant startedAt = AppUtils.parseInstant(source.optString("started_at", ""));
        // A missing or JSON-null ended_at marks the run as ongoing.
        boolean ongoing = !source.has("ended_at") || source.isNull("ended_at");
        Instant endedAt = ongoing ? null : AppUtils.parseInstant(source.optString("ended_at", ""));
        String sportType = ActivityTypes.resolveType(
                source.optString("sport_type", ""),
                source.optString("workout_type", ""));
        // Rejects an unparseable or mismatched start, an ongoing run without positive duration_s,
        // a finished run with an unparseable end or one before its start, indoor or stationary
        // runs, and unsupported sport types.
        if (startedAt == null
                || startedAt.toEpochMilli() != startedAtEpochMs
                || (ongoing
                        ? toLong(source.opt("duration_s")) <= 0
                        : endedAt == null || endedAt.toEpochMilli() < startedAtEpochMs)
                || source.optBoolean("indoor", false)
                || "stationary".equals(source.optString("source", ""))
                || !ActivityTypes.supportedTypes.contains(sportType)) {
            return EMPTY;
        }
        // Points come from raw_payload when present, else from the top-level object, and "points"
        // is preferred over "raw_points".
        JSONObject details = source.optJSONObject("raw_payload");
        if (details == null) {
            details = source;
        }
        JSONArray rawPoints = details.optJSONArray("points");
        if (rawPoints == null) {
            rawPoints = details.optJSONArray("raw_points");
        }
        // More than 100000 raw points returns EMPTY before any conversion.
        if (rawPoints == null || rawPoints.length() > 100000) {
            return EMPTY;
        }
        // Points are sorted before conversion; simplify then reads index 2 of each as the segment
        // id.
        ArrayList<double[]> points = RunShareHelper.buildSpeedPoints(
                sportType, RunShareHelper.sortTrackPoints(rawPoints));
        return simplify(points);
    }

    // ─── run 记录匹配 ───

    /** run 记录身份 + 拥有者匹配。 */
    public static boolean matchesRun(RunEntity run, String ownerNamespace, long localId, long startedMs) {
        // Every check must pass, so only a finished run (end present and not before start) that is
        // not pending or confirmed deletion matches; e.g. startedMs 0 fails even if the run's
        // start is also 0.
        return run != null
                && AppSupport.isUnclaimedOrLocal(ownerNamespace)
                && ownerNamespace.equals(run.getOwnerNamespace())
                && localId > 0
                && run.getLocalId() == localId
                && startedMs > 0
                && run.getStartedAtEpochMs() == startedMs
                && run.getEndedAtEpochMs() != null
                && run.getEndedAtEpochMs() >= startedMs
                && !"delete_pending".equals(run.getSyncState())
                && !"server_deleted".equals(run.getSyncState());
    }

    /**
     * Only boxed integral types convert; Long.MIN_VALUE stands for anything else, including null.
     */
    public static long toLong(Object value) {
        return value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long
                ? ((Number) value).longValue() : Long.MIN_VALUE;
    }
}
