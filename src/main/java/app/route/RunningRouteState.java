/*
 * Tracks one running session against a reference route and decides whether that route is a usable
 * single closed loop. Accepted location fixes flow through onLocation. There they update the
 * matched progress and extend a capped breadcrumb trail, and on loops they drive lap detection.
 * Route commands arrive through applyCommand and are deduplicated by command id. Accepted commands
 * bump a revision that callers must echo back. serialize and restore move the whole state through
 * JSON, and restore checks every field before changing anything. buildProgress turns the current
 * state into a snapshot with a prompt. The public methods that touch shared state are
 * synchronized.
 */
package app.route;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Route-following state for one running session: matched progress, lap counting,
 * return along the recorded breadcrumbs, and idempotent route commands.
 */
public final class RunningRouteState {
    /**
     * Limits for lap detection in updateReturnDetection. A matched progress that falls back more
     * than 25 m between fixes breaks the lap attempt. So does a jump forward of more than 40 m, or
     * more than twice the movement plus 20 m when that is larger.
     */
    private static final double SAME_SEGMENT_RETREAT_M = 25.0;
    private static final double SAME_SEGMENT_FORWARD_JUMP_M = 40.0;

    public final String owner;
    public final String session;
    public final String routeId;
    /**
     * Lowercase hex SHA-256 over the reference points. restore compares it so that a saved state
     * only loads onto the same point list.
     */
    public final String fingerprint;
    public final Route referenceRoute;
    public final double referenceLength;
    /**
     * True only when the reference passes every closed-loop test in the constructor. Laps can be
     * changed only on a loop, and a restored state on a route that is not a loop must have a
     * target of 1 lap and 0 completed laps.
     */
    public final boolean closedLoop;

    /**
     * Either referenceRoute or a return route built from the breadcrumbs. tracker is always
     * rebuilt to match whenever this changes.
     */
    public Route activeRoute;
    public RouteProgress tracker;
    /**
     * Starts at 1 and goes up only when a command is accepted. Callers pass the value they last
     * saw, and restore bounds it to 1..1,000,000,000.
     */
    public long revision = 1L;
    public int targetLaps = 1;
    public int completedLaps;
    public boolean returning;
    /**
     * Becomes false once 2000 breadcrumbs are held. After that no point is added and RETURN is
     * refused. Only restore can set it again.
     */
    public boolean breadcrumbsOpen = true;
    public ArrayList<RoutePoint> breadcrumbs = new ArrayList<>();
    /**
     * Numbers the continuous runs of breadcrumbs. It goes up by one after each break, so a trail's
     * segment indexes start at 0 and never skip a value.
     */
    public int breadcrumbSegment;
    /**
     * Break marker. Resets, invalid matches, long gaps and restore set it. The next breadcrumb
     * then starts a new segment, even if it lies within 3 m of the last one.
     */
    public boolean stateChanged;
    /**
     * Command id to its stored payload and result, kept in insertion order so that serialize
     * writes them in the order they arrived. It is capped at 64 entries.
     */
    public LinkedHashMap<String, RouteEntry> commands = new LinkedHashMap<>();
    public double progress;
    public MatchResult lastMatch;
    /**
     * Elapsed time of the last accepted fix. -1 means there is none, so the next fix is taken
     * whatever its time.
     */
    public long lastTimestamp = -1L;
    /**
     * NaN until a fix is accepted, and again after restore. In that state the movement for the
     * first fix is 0.
     */
    public double lastLat = Double.NaN;
    public double lastLon = Double.NaN;
    /**
     * The lap-detection state from here through lastAlong is cleared together by
     * resetSegmentState.
     */
    public boolean onTrack;
    public boolean pastTurnaround;
    public boolean nearStart;
    /**
     * Sum of the positive progress steps since the lap attempt was armed at the start. A lap needs
     * at least 85% of the reference length.
     */
    public double forwardDistance;
    public double lastAlong = Double.NaN;

    /**
     * Rejects a missing or empty owner, session or route id. It then derives the fingerprint, the
     * length and the loop flag from the reference points.
     */
    public RunningRouteState(String owner, String session, String routeId, Route route) {
        if (owner == null || owner.isEmpty() || session == null || session.isEmpty()
                || routeId == null || routeId.isEmpty()) {
            throw new IllegalArgumentException("missing_running_route_identity");
        }
        List<RoutePoint> points = route.points;
        this.owner = owner;
        this.session = session;
        this.routeId = routeId;
        this.referenceRoute = route;
        this.activeRoute = route;
        this.tracker = new RouteProgress(route);
        this.referenceLength = route.computeLength();
        try {
            // Each point adds its exact hex-encoded latitude and longitude plus its segment index.
            // Any change to a coordinate or a segment therefore changes the fingerprint.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (RoutePoint point : points) {
                digest.update((Double.toHexString(point.latitude) + ":"
                        + Double.toHexString(point.longitude) + ":" + point.segmentIndex + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff stops negative bytes from sign-extending, so every byte gives
            // exactly two hex digits and the result is 64 characters.
            for (byte value : digest.digest()) hex.append(String.format(Locale.US, "%02x", value & 0xff));
            fingerprint = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // A loop needs a length of at least 200 m and at least 4 points. Its first and last points
        // must be within 25 m, and the projected polygon must pass projectClosedLoop.
        closedLoop = !(route.computeLength() < 200.0) && points.size() >= 4
                && !(Route.distanceMeters(points.get(0).latitude, points.get(0).longitude,
                    points.get(points.size() - 1).latitude, points.get(points.size() - 1).longitude) > 25.0)
                && projectClosedLoop(route, points);
    }

    /**
     * Takes one fix. It drops stale fixes and breaks the state after a gap, matches the fix on the
     * tracker, records a breadcrumb, and on a loop that is not returning runs lap detection.
     */
    public final synchronized void onLocation(double latitude, double longitude, float accuracyMeters,
                                              long fixElapsedMs, long receivedElapsedMs) {
        // Ignore fixes that are not newer than the last accepted one.
        if (fixElapsedMs <= lastTimestamp && lastTimestamp > 0L) return;
        // Example: with the last fix at 20,000 ms, a fix at 31,000 ms is 11 s later. The off-route
        // timer and the lap attempt are cleared, and the next breadcrumb opens a new segment.
        if (lastTimestamp > 0L && fixElapsedMs - lastTimestamp > 10_000L) {
            // More than 10 s between fixes: clear the off-route timer and the lap segment state.
            tracker.offRouteSinceMs = -1L;
            tracker.offRoute = false;
            resetSegmentState();
            stateChanged = true;
        }

        MatchResult result = tracker.update(latitude, longitude, accuracyMeters,
                fixElapsedMs, receivedElapsedMs);
        // An unmatched fix sets lastTimestamp to -1, so the next fix is accepted whatever its
        // time. buildProgress reports the state as invalid until a valid match arrives.
        if (!result.valid) {
            lastMatch = result;
            lastTimestamp = -1L;
            resetSegmentState();
            stateChanged = true;
            return;
        }

        // Distance from the previous accepted fix. Lap detection uses it to scale the largest
        // forward jump it will allow.
        double movement = Double.isFinite(lastLat)
                ? Route.distanceMeters(lastLat, lastLon, latitude, longitude) : 0.0;
        addBreadcrumb(latitude, longitude);
        lastLat = latitude;
        lastLon = longitude;
        lastTimestamp = fixElapsedMs;
        lastMatch = result;
        progress = result.progressMeters;
        if (!returning && closedLoop) {
            updateReturnDetection(latitude, longitude, accuracyMeters, result, movement);
        }
    }

    /**
     * Appends the position to the return trail unless the trail is closed. The break marker is
     * read and cleared on every call, so it affects only the first call after a break.
     */
    public final void addBreadcrumb(double latitude, double longitude) {
        if (!breadcrumbsOpen) return;
        RoutePoint previous = breadcrumbs.isEmpty()
                ? null : breadcrumbs.get(breadcrumbs.size() - 1);
        boolean wasChanged = stateChanged;
        // The first breadcrumb keeps segment 0. Later breaks raise the counter before the point is
        // added.
        if (wasChanged && previous != null) breadcrumbSegment++;
        stateChanged = false;
        // Without a break, a point within 3 m of the last breadcrumb is skipped, which keeps a
        // standing runner from filling the 2000-point cap.
        if (previous != null
                && !wasChanged
                && Route.distanceMeters(previous.latitude, previous.longitude,
                latitude, longitude) < 3.0) return;
        if (breadcrumbs.size() == 2000) {
            // Breadcrumb capacity reached: stop collecting return-route points.
            breadcrumbsOpen = false;
            return;
        }
        // The NaN and empty values stand for fields this state does not use. pointsToJson writes
        // only latitude, longitude and segment.
        breadcrumbs.add(new RoutePoint(latitude, longitude, Double.NaN, breadcrumbSegment, ""));
    }

    /**
     * Clears the off-route timer, the last fix time and the lap attempt. It marks a break so the
     * trail starts a new segment.
     */
    public final synchronized void reset() {
        tracker.offRouteSinceMs = -1L;
        tracker.offRoute = false;
        lastTimestamp = -1L;
        resetSegmentState();
        stateChanged = true;
    }

    public final void resetSegmentState() {
        onTrack = false;
        pastTurnaround = false;
        nearStart = false;
        forwardDistance = 0.0;
        lastAlong = Double.NaN;
    }

    /**
     * Runs one route command at most once per command id. Identity mismatches, malformed ids and a
     * full command map return a refusal without storing anything. Every other outcome, accepted or
     * refused, is stored under the id and returned.
     */
    public final synchronized RouteFileInfo applyCommand(String expectedOwner,
                                                         String expectedSession,
                                                         String expectedRoute,
                                                         long expectedRevision,
                                                         String commandId,
                                                         String command,
                                                         int requestedLaps) {
        if (!owner.equals(expectedOwner) || !session.equals(expectedSession)
                || !routeId.equals(expectedRoute)) {
            return commandResult("当前运动或路线已变化，请重新操作", false);
        }
        // Ids must be 1 to 128 characters from letters, digits, underscore, colon, hyphen and dot.
        // restore applies the same pattern.
        if (!commandId.matches("[A-Za-z0-9_:\\-.]{1,128}")) {
            return commandResult("路线指令缺少有效编号", false);
        }
        // Payload key, for example "3:ADD_LAPS:2". A resent id is compared against it to tell a
        // retry from a different command.
        String command_name = expectedRevision + ":" + command + ":" + requestedLaps;
        RouteEntry previous = commands.get(commandId);
        // A retry with the same payload gets the stored accepted flag, message and revision again,
        // rebuilt with true as the fourth argument, and the state is not changed. The same id with
        // a different payload is refused.
        if (previous != null) {
            return previous.name.equals(command_name)
                    ? new RouteFileInfo(previous.info.complete, previous.info.path,
                    previous.info.sizeBytes, true)
                    : commandResult("同一指令编号内容不同，请重新操作", false);
        }
        // Once 64 ids are stored, new ids are refused without being recorded. Known ids can still
        // be replayed above.
        if (commands.size() >= 64) return commandResult("本场路线指令已达容量上限，运动记录继续保存", false);
        RouteFileInfo result;
        if (expectedRevision != revision) {
            result = commandResult("路线目标已更新，请按当前目标重试", false);
        } else if (revision >= 1_000_000_000L) {
            result = commandResult("路线变更次数已达上限", false);
        } else if ("ADD_LAPS".equals(command) || "SET_TOTAL_LAPS".equals(command)) {
            // Computed as a long so that a large requestedLaps cannot wrap around before the range
            // check. Example: with a target of 3, ADD_LAPS 2 gives 5 and SET_TOTAL_LAPS 2 gives 2.
            long target = "ADD_LAPS".equals(command)
                    ? (long) targetLaps + requestedLaps : requestedLaps;
            if (!closedLoop) {
                result = commandResult("这条参考线不是连续单环，可继续记录或选择原路返回", false);
            } else if (returning) {
                result = commandResult("当前正在返回，请先选择继续参考路线", false);
            } else if (requestedLaps < 1 || target > 100 || target < completedLaps) {
                result = commandResult("总圈数须为 1—100，且不能少于已完成圈数", false);
            } else {
                targetLaps = (int) target;
                // Increments before commandResult, so an accepted result carries the new revision
                // that callers must send next.
                revision++;
                result = commandResult(String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, "已改为总共 %1$d 圈"), targetLaps), true);
            }
        } else if ("RETURN".equals(command) && requestedLaps == 0) {
            if (returning) {
                result = commandResult("当前已在返回，请先选择继续参考路线再改变方向", false);
            } else if (!breadcrumbsOpen) {
                result = commandResult("本次返程参考轨迹已超出容量，完整运动记录仍在保存", false);
            } else if (breadcrumbs.size() < 2) {
                result = commandResult("有效实走轨迹不足，继续采集定位后再试", false);
            } else {
                try {
                    // The return route is built from the recorded breadcrumbs, segment numbers
                    // included. The Route constructor may reject the trail, and that exception is
                    // turned into a refusal below.
                    activeRoute = new Route("返回本次运动起点", breadcrumbs).reversed();
                    tracker = new RouteProgress(activeRoute);
                    returning = true;
                    progress = 0.0;
                    lastMatch = null;
                    resetSegmentState();
                    revision++;
                    result = commandResult("已按本次实走轨迹返回，定位断段保留", true);
                } catch (IllegalArgumentException insufficientRoute) {
                    result = commandResult("尚无连续有效的回程轨迹", false);
                }
            }
        } else if ("RESUME".equals(command) && requestedLaps == 0) {
            if (!returning) {
                result = commandResult("当前已在跟随参考路线", false);
            } else {
                // Resuming always restarts progress at 0 on the reference, with a fresh tracker
                // and no lap attempt in progress.
                activeRoute = referenceRoute;
                tracker = new RouteProgress(activeRoute);
                returning = false;
                progress = 0.0;
                lastMatch = null;
                resetSegmentState();
                revision++;
                result = commandResult("已恢复参考路线，完整运动记录继续保存", true);
            }
        } else {
            result = commandResult("无法识别这条路线指令", false);
        }
        commands.put(commandId, new RouteEntry(command_name, result));
        return result;
    }

    /**
     * Writes the whole state as a version 1 JSON object. Points are written as [lat, lon, segment]
     * triples, and return_route is empty unless returning. Stored results are written with their
     * accepted flag, message and revision. Output over 524,288 UTF-8 bytes, the size restore
     * accepts, throws instead.
     */
    public final synchronized String serialize() {
        try {
            JSONObject root = new JSONObject()
                    .put("v", 1).put("owner", owner).put("session", session).put("route", routeId)
                    .put("fingerprint", fingerprint).put("revision", revision)
                    .put("target", targetLaps).put("completed", completedLaps)
                    .put("returning", returning).put("progress", progress)
                    .put("breadcrumbs_complete", breadcrumbsOpen)
                    .put("breadcrumb_segment", breadcrumbSegment)
                    .put("breadcrumbs", pointsToJson(breadcrumbs))
                    .put("return_route", returning ? pointsToJson(activeRoute.points) : new JSONArray());
            JSONArray persistedCommands = new JSONArray();
            for (Map.Entry<String, RouteEntry> entry : commands.entrySet()) {
                RouteEntry command = entry.getValue();
                persistedCommands.put(new JSONObject()
                        .put("id", entry.getKey()).put("payload", command.name)
                        .put("accepted", command.info.complete)
                        .put("message", command.info.path)
                        .put("revision", command.info.sizeBytes));
            }
            root.put("commands", persistedCommands);
            String encoded = root.toString();
            if (encoded.getBytes(StandardCharsets.UTF_8).length > 524288) {
                throw new IllegalStateException("route_state_too_large");
            }
            return encoded;
        } catch (JSONException e) {
            throw new IllegalStateException("route_state_unavailable", e);
        }
    }

    /**
     * Loads a serialized state only if it matches this owner, session, route id and fingerprint
     * and passes every check. All values are built in locals first, and the fields are assigned
     * only after the last check. A false return or any exception therefore leaves the current
     * state untouched.
     */
    public final synchronized boolean restore(String encoded) {
        if (encoded == null
                || encoded.getBytes(StandardCharsets.UTF_8).length > 524288) {
            return false;
        }
        try {
            JSONObject root = new JSONObject(encoded);
            if (requireInteger(root.get("v")) != 1L || !owner.equals(root.getString("owner"))
                    || !session.equals(root.getString("session"))
                    || !routeId.equals(root.getString("route"))
                    || !fingerprint.equals(root.getString("fingerprint"))) return false;
            long restoredRevision = requireInteger(root.get("revision"));
            long restoredTarget = requireInteger(root.get("target"));
            long restoredCompleted = requireInteger(root.get("completed"));
            long restoredSegment = requireInteger(root.get("breadcrumb_segment"));
            // Completed laps are bounded by 1,000,000, the same limit lap detection stops counting
            // at. The segment counter is bounded by 2000.
            if (restoredTarget < 1L || restoredTarget > 100L
                    || restoredCompleted < 0L || restoredCompleted > 1_000_000L
                    || restoredSegment < 0L || restoredSegment > 2000L) return false;
            int restoredTargetInt = (int) restoredTarget;
            int restoredCompletedInt = (int) restoredCompleted;
            int restoredSegmentInt = (int) restoredSegment;
            boolean restoredReturning = requireBoolean(root.get("returning"));
            boolean restoredOpen = requireBoolean(root.get("breadcrumbs_complete"));
            if (restoredRevision < 1L || restoredRevision > 1_000_000_000L
                    || restoredTargetInt < 1 || restoredTargetInt > 100
                    || restoredCompletedInt < 0 || restoredCompletedInt > 1_000_000
                    || restoredSegmentInt < 0
                    || restoredSegmentInt > 2000
                    || !closedLoop
                    && (restoredTargetInt != 1 || restoredCompletedInt != 0)) return false;
            ArrayList<RoutePoint> restoredBreadcrumbs =
                    pointsFromJson(root.getJSONArray("breadcrumbs"));
            ArrayList<RoutePoint> restoredReturn =
                    pointsFromJson(root.getJSONArray("return_route"));
            // The last breadcrumb's segment may not be above the counter, and an empty trail needs
            // a counter of 0. A closed trail must hold exactly 2000 points, because that is the
            // only way addBreadcrumb closes it.
            if (!restoredBreadcrumbs.isEmpty() && restoredBreadcrumbs.get(
                    restoredBreadcrumbs.size() - 1).segmentIndex > restoredSegmentInt
                    || restoredBreadcrumbs.isEmpty()
                    && restoredSegmentInt != 0
                    || !restoredOpen
                    && restoredBreadcrumbs.size() != 2000) return false;
            // A return route may be present only while returning, and then it must equal the first
            // breadcrumbs reversed with their segments renumbered.
            if (!restoredReturning && !restoredReturn.isEmpty()
                    || restoredReturning && !matchesReturnPath(restoredBreadcrumbs, restoredReturn))
                return false;
            Route restoredRoute = restoredReturning
                    ? new Route("返回本次运动起点", restoredReturn) : referenceRoute;
            // Progress must lie between 0 and the active route's length, with 0.001 m of slack for
            // rounding.
            double restoredProgress = requireNumber(root.get("progress"));
            if (restoredProgress < 0.0
                    || restoredProgress > restoredRoute.computeLength() + 0.001) return false;
            JSONArray persistedCommands = root.getJSONArray("commands");
            if (persistedCommands.length() > 64) return false;
            LinkedHashMap<String, RouteEntry> restoredCommands = new LinkedHashMap<>();
            for (int i = 0; i < persistedCommands.length(); i++) {
                JSONObject command = persistedCommands.getJSONObject(i);
                String id = command.getString("id");
                String name = command.getString("payload");
                String message = command.getString("message");
                long commandRevision = requireInteger(command.get("revision"));
                // Each stored command must have a valid id that is not repeated and a payload and
                // message of at most 200 characters. Its revision must be at least 1 and not later
                // than the restored revision.
                if (!id.matches("[A-Za-z0-9_:\\-.]{1,128}") || restoredCommands.containsKey(id)
                        || name.length() > 200 || message.length() > 200
                        || commandRevision < 1L
                        || commandRevision > restoredRevision) return false;
                restoredCommands.put(id, new RouteEntry(name, new RouteFileInfo(
                        requireBoolean(command.get("accepted")), message, commandRevision, false)));
            }
            // The tracker is positioned at the saved progress before any field is assigned.
            RouteProgress restoredTracker = new RouteProgress(restoredRoute);
            restoredTracker.seekToProgress(restoredProgress);
            revision = restoredRevision;
            targetLaps = restoredTargetInt;
            completedLaps = restoredCompletedInt;
            returning = restoredReturning;
            breadcrumbsOpen = restoredOpen;
            breadcrumbs = restoredBreadcrumbs;
            breadcrumbSegment = restoredSegmentInt;
            // A restored trail continues with a break, so the next fix opens a new breadcrumb
            // segment. With no last fix, that fix is accepted whatever its time.
            stateChanged = true;
            commands = restoredCommands;
            activeRoute = restoredRoute;
            tracker = restoredTracker;
            progress = restoredProgress;
            lastMatch = null;
            lastTimestamp = -1L;
            lastLon = Double.NaN;
            lastLat = Double.NaN;
            resetSegmentState();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Localizes the message and stamps it with the current revision. Accepted branches call it
     * after incrementing, so the new revision is what gets stamped.
     */
    public final RouteFileInfo commandResult(String message, boolean accepted) {
        return new RouteFileInfo(accepted, LanguageStrings.localize(LanguageText.app, message), revision, false);
    }

    /**
     * Accepts only a JSON boolean. Strings such as "true" throw, which makes restore return false.
     */
    public static boolean requireBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        throw new IllegalArgumentException("route_state_boolean");
    }

    /**
     * The return route is the oldest breadcrumbs in reverse order, with their
     * segments renumbered from 0 in that order.
     */
    public static boolean matchesReturnPath(ArrayList<RoutePoint> crumbs,
                                            ArrayList<RoutePoint> returnPoints) {
        // Walks the return points together with crumbs[size-1-i]. expectedSegment goes up each
        // time the source segment changes. Example: source segments 0,0,1 read backwards as 1,0,0
        // must be stored as 0,1,1.
        if (returnPoints.size() < 2 || returnPoints.size() > crumbs.size()) return false;
        int previousSegment = -1;
        int expectedSegment = 0;
        for (int i = 0; i < returnPoints.size(); i++) {
            RoutePoint source = crumbs.get(returnPoints.size() - 1 - i);
            RoutePoint copied = returnPoints.get(i);
            if (i > 0 && source.segmentIndex != previousSegment) expectedSegment++;
            previousSegment = source.segmentIndex;
            if (source.latitude != copied.latitude || source.longitude != copied.longitude
                    || expectedSegment != copied.segmentIndex) return false;
        }
        return true;
    }

    /**
     * Accepts any finite Number whose double and long values agree. For example 3.0 gives 3, while
     * 2.5 is rejected because its long value is 2.
     */
    public static long requireInteger(Object value) {
        if (!(value instanceof Number)) throw new IllegalArgumentException("route_state_integer");
        double number = ((Number) value).doubleValue();
        long integer = ((Number) value).longValue();
        if (!Double.isFinite(number) || number != integer) {
            throw new IllegalArgumentException("route_state_integer");
        }
        return integer;
    }

    /**
     * Rejects non-numbers, NaN and infinities, so a corrupted number can never become a progress
     * value or coordinate.
     */
    public static double requireNumber(Object value) {
        if (!(value instanceof Number)) throw new IllegalArgumentException("route_state_number");
        double result = ((Number) value).doubleValue();
        if (!Double.isFinite(result)) throw new IllegalArgumentException("route_state_number");
        return result;
    }

    /**
     * Encodes only latitude, longitude and segment index per point, in list order.
     */
    public static JSONArray pointsToJson(List<RoutePoint> points) throws JSONException {
        JSONArray encoded = new JSONArray();
        for (RoutePoint point : points) {
            encoded.put(new JSONArray().put(point.latitude).put(point.longitude)
                    .put(point.segmentIndex));
        }
        return encoded;
    }

    /**
     * Decodes at most 2000 triples. Segments must start at 0, never decrease and rise by at most
     * one between points. For example 0,0,1,1,2 is accepted, while 0,2 or a first segment of 1
     * throws.
     */
    public static ArrayList<RoutePoint> pointsFromJson(JSONArray encoded)
            throws JSONException {
        if (encoded.length() > 2000) {
            throw new IllegalArgumentException("route_state_points");
        }
        ArrayList<RoutePoint> result = new ArrayList<>();
        int previousSegment = -1;
        for (int i = 0; i < encoded.length(); i++) {
            JSONArray point = encoded.getJSONArray(i);
            if (point.length() != 3) throw new IllegalArgumentException("route_state_point");
            long segmentValue = requireInteger(point.get(2));
            if (segmentValue < 0L || segmentValue > 2000L) {
                throw new IllegalArgumentException("route_state_segment");
            }
            int segment = (int) segmentValue;
            if (segment < previousSegment || i == 0 && segment != 0
                    || segment > previousSegment + 1) {
                throw new IllegalArgumentException("route_state_segment");
            }
            result.add(new RoutePoint(requireNumber(point.get(0)), requireNumber(point.get(1)),
                    Double.NaN, segment, ""));
            previousSegment = segment;
        }
        return result;
    }

    /**
     * Counts laps on a closed loop. The attempt is armed near the start, progress steps are
     * accumulated, the runner must go well away from the start, and a lap is counted on coming
     * back near the start at the end of the loop. Any implausible fix clears the attempt instead.
     */
    public final void updateReturnDetection(double latitude, double longitude, float accuracy,
                                            MatchResult result, double movement) {
        // Start radius is 1.5 times accuracy, clamped to 12..25 m. For example, accuracy 5 m gives
        // 12, 10 m gives 15, and 20 m gives 25.
        double startProgressWindow = Math.min(25.0, Math.max(12.0, 1.5 * accuracy));
        RoutePoint start = referenceRoute.points.get(0);
        double distanceFromStart = Route.distanceMeters(start.latitude, start.longitude,
                latitude, longitude);
        // Off-route fixes, or fixes farther from the line than the larger of 25 m and 1.8 times
        // accuracy, end the attempt. The runner must arm again at the start.
        if (result.offRoute || result.offsetMeters > Math.max(25.0, accuracy * 1.8)) {
            resetSegmentState();
            return;
        }
        double length = referenceLength;
        // Arms only within the start radius and when the match lies within 25 m of either end of
        // the loop. Start and finish coincide, so a match near the end also counts as the start.
        // Progress is then snapped to 0.
        if (!onTrack) {
            if (distanceFromStart <= startProgressWindow
                    && (result.progressMeters <= 25.0
                    || result.progressMeters >= length - 25.0)) {
                onTrack = true;
                nearStart = true;
                lastAlong = 0.0;
                tracker.seekToProgress(0.0);
                progress = 0.0;
                lastMatch = new MatchResult(true, false, 0.0,
                        result.offsetMeters, result.alongMeters);
            }
            return;
        }
        // Near the start the match can jump to the end of the loop, for example 980 m of 1000.
        // While nearStart holds, such a match is pinned to 0 so it does not count as a lap.
        if (nearStart && result.progressMeters > length * 0.5) {
            // Still at the start but matched to the far half of the loop: hold progress at zero.
            tracker.seekToProgress(0.0);
            progress = 0.0;
            lastAlong = 0.0;
            forwardDistance = 0.0;
            lastMatch = new MatchResult(true, false, 0.0,
                    result.offsetMeters, result.alongMeters);
            return;
        }
        // Once more than 35 m from the start, the pin above no longer applies.
        if (nearStart && distanceFromStart > 35.0) nearStart = false;
        // Example: with movement 15 m, the largest jump is max(40, 50) = 50 m. A step from 100 to
        // 160 m resets, and a step back from 100 to 70 m also resets.
        double delta = result.progressMeters - lastAlong;
        if (delta < -SAME_SEGMENT_RETREAT_M
                || delta > Math.max(SAME_SEGMENT_FORWARD_JUMP_M, movement * 2.0 + 20.0)) {
            resetSegmentState();
            return;
        }
        if (delta > 0.0) forwardDistance += delta;
        lastAlong = result.progressMeters;
        // Turnaround is reached at more than max(35 m, twice the start radius) from the start,
        // which is 35 m for radii up to 17.5 m.
        if (distanceFromStart > Math.max(35.0, startProgressWindow * 2.0)) pastTurnaround = true;
        // Example with a 1000 m loop: at least 850 m accumulated forward, matched progress of at
        // least 975 m, back within the start radius, and the turnaround already reached.
        if (pastTurnaround && forwardDistance >= length * 0.85
                && result.progressMeters >= length - 25.0
                && distanceFromStart <= startProgressWindow
                && completedLaps < 1_000_000) {
            completedLaps++;
            resetSegmentState();
            // A fresh tracker at 0 on the reference, and re-armed at the start, lets the next lap
            // begin at once without passing the arming test again.
            tracker = new RouteProgress(referenceRoute);
            tracker.seekToProgress(0.0);
            progress = 0.0;
            lastMatch = new MatchResult(true, false, 0.0,
                    result.offsetMeters, result.alongMeters);
            onTrack = true;
            nearStart = true;
            lastAlong = 0.0;
        }
    }

    /**
     * Projects the points onto a flat plane in metres around the first point. The shape must be
     * one segment, enclose enough area and not cross itself. Any failed test, or running out of
     * the work budget, gives false.
     */
    private static boolean projectClosedLoop(Route route, List<RoutePoint> points) {
        RoutePoint origin = points.get(0);
        // Metres per degree of latitude. Longitude degrees are shrunk by the cosine of the origin
        // latitude.
        double latScale = 111_195.0;
        double lonScale = latScale * Math.cos(Math.toRadians(origin.latitude));
        ArrayList<double[]> vertices = new ArrayList<>();
        double minX = 0.0, maxX = 0.0, minY = 0.0, maxY = 0.0;
        for (RoutePoint point : points) {
            // A route whose points span more than one segment index is never treated as a loop.
            if (point.segmentIndex != origin.segmentIndex) return false;
            double x = Route.wrapLongitude(point.longitude - origin.longitude) * lonScale;
            double y = (point.latitude - origin.latitude) * latScale;
            if (!vertices.isEmpty()) {
                double[] tail = vertices.get(vertices.size() - 1);
                // Vertices within 0.1 m of the previous kept vertex are dropped, so repeated
                // points cannot make zero-length edges.
                if (Math.hypot(x - tail[0], y - tail[1]) < 0.1) continue;
            }
            vertices.add(new double[]{x, y});
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        if (vertices.size() > 1) {
            // Drop a closing vertex that repeats the origin.
            double[] last = vertices.get(vertices.size() - 1);
            if (Math.hypot(last[0], last[1]) < 0.1) {
                vertices.remove(vertices.size() - 1);
            }
        }
        int n = vertices.size();
        // After dropping the closing vertex, at least three distinct corners are needed to form a
        // polygon.
        if (n < 3) return false;
        // Shoelace sum, which equals twice the enclosed area in square metres.
        double signedArea = 0.0;
        for (int i = 0; i < n; i++) {
            double[] a = vertices.get(i), b = vertices.get((i + 1) % n);
            signedArea += a[0] * b[1] - b[0] * a[1];
        }
        double areaMeters = Math.abs(signedArea);
        // Example: a 1000 m route needs max(100, 1000·1000·0.0004) = 400, which rejects thin
        // out-and-back shapes.
        if (areaMeters < Math.max(100.0, route.computeLength()
                * route.computeLength() * 0.0004)) return false;
        // Sparse-grid self-intersection test, bounded to 1,000,000 inspections.
        double cell = Math.max(25.0, Math.max(maxX - minX, maxY - minY) / 128.0);
        // Buckets edges into square cells of at least 25 m, or 1/128 of the larger extent. Each
        // edge is tested only against earlier edges that share a cell with it.
        HashMap<Long, List<Integer>> grid = new HashMap<>();
        int inspected = 0;
        for (int i = 0; i < n; i++) {
            double[] a = vertices.get(i), b = vertices.get((i + 1) % n);
            HashSet<Integer> seen = new HashSet<>();
            // The cell range covers the edge's bounding box widened by 0.1 m, matching the
            // touching tolerance in onSegment.
            int startX = (int) Math.floor((Math.min(a[0], b[0]) - 0.1) / cell);
            int endX = (int) Math.floor((Math.max(a[0], b[0]) + 0.1) / cell);
            int startY = (int) Math.floor((Math.min(a[1], b[1]) - 0.1) / cell);
            int endY = (int) Math.floor((Math.max(a[1], b[1]) + 0.1) / cell);
            for (int x = startX; x <= endX; x++) for (int y = startY; y <= endY; y++) {
                if (++inspected > 1_000_000) return false;
                // Packs the cell x into the high 32 bits and y into the low 32 bits, so each pair
                // of cell coordinates gets its own key.
                long key = ((long) x << 32) ^ (y & 0xffffffffL);
                List<Integer> candidates = grid.get(key);
                if (candidates == null) {
                    candidates = new ArrayList<>();
                    grid.put(key, candidates);
                }
                for (int candidateIndex : candidates) {
                    // An earlier edge can sit in several of this edge's cells. seen makes sure it
                    // is compared only once.
                    if (!seen.add(candidateIndex)) continue;
                    // Edges that share a corner with this one are skipped: the previous edge, and
                    // for the closing edge, edge 0 at the origin.
                    if (candidateIndex == i - 1 || i == n - 1 && candidateIndex == 0) continue;
                    if (++inspected > 1_000_000) return false;
                    double[] candidateStart = vertices.get(candidateIndex);
                    double[] candidateEnd = vertices.get((candidateIndex + 1) % n);
                    double first = orientation(a, b, candidateStart);
                    double second = orientation(a, b, candidateEnd);
                    double third = orientation(candidateStart, candidateEnd, a);
                    double fourth = orientation(candidateStart, candidateEnd, b);
                    // A proper crossing, where each edge's ends lie on opposite sides of the
                    // other, fails the test. So does any endpoint lying within tolerance on the
                    // other edge.
                    if (((first > 0.0 && second < 0.0) || (first < 0.0 && second > 0.0))
                            && ((third > 0.0 && fourth < 0.0) || (third < 0.0 && fourth > 0.0))
                            || onSegment(a, b, candidateStart) || onSegment(a, b, candidateEnd)
                            || onSegment(candidateStart, candidateEnd, a)
                            || onSegment(candidateStart, candidateEnd, b)) return false;
                }
                // The edge is registered in the cell only after it has been checked, so later
                // edges will test against it.
                candidates.add(i);
            }
        }
        return true;
    }

    /**
     * Twice the signed area of triangle abc. It is positive when c lies to the left of the
     * direction a→b, negative to the right, and 0 when the three are collinear.
     */
    public static double orientation(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    /**
     * True when c lies within about 0.1 m of segment ab. The cross product divided by the length
     * is the perpendicular distance, and c must also be inside ab's bounding box widened by 0.1 m.
     */
    public static boolean onSegment(double[] a, double[] b, double[] c) {
        double cross = orientation(a, b, c);
        // The length is floored at 1 m, so for very short segments the allowed cross product stays
        // at 0.1.
        double length = Math.max(1.0, Math.hypot(b[0] - a[0], b[1] - a[1]));
        return Math.abs(cross) <= length * 0.1
                && c[0] >= Math.min(a[0], b[0]) - 0.1
                && c[0] <= Math.max(a[0], b[0]) + 0.1
                && c[1] >= Math.min(a[1], b[1]) - 0.1
                && c[1] <= Math.max(a[1], b[1]) + 0.1;
    }

    /**
     * Builds a progress snapshot for the given owner and session, or null if they do not match.
     * Laps are folded into the distances, and a prompt is chosen in priority order: paused, no
     * reliable fix, off route, returning, laps done, lap counter, near the end, then default.
     */
    public final synchronized RouteRecord buildProgress(String expectedOwner, String expectedSession,
                                                        long captureElapsedMs, boolean recording) {
        if (!owner.equals(expectedOwner) || !session.equals(expectedSession)) return null;
        // Valid only while recording with a valid match whose fix is no later than the capture
        // time and at most 10 s older than it.
        boolean valid = recording && lastMatch != null && lastMatch.valid
                && lastTimestamp > 0L && captureElapsedMs >= lastTimestamp
                && captureElapsedMs - lastTimestamp <= 10_000L;
        // Example: a 400 m loop with a target of 3 laps, 1 completed and progress 150 gives a
        // length of 1200, a run of 550 and 650 remaining. The remaining distance is clamped at 0
        // once completed laps pass the target.
        double routeLength = returning ? activeRoute.computeLength() : referenceLength * targetLaps;
        double run = returning ? progress : completedLaps * referenceLength + progress;
        double remaining = Math.max(0.0, routeLength - run);
        boolean offRoute = valid && lastMatch.offRoute;
        String prompt;
        if (!recording) prompt = "运动已暂停，路线提示已暂停";
        else if (!valid) prompt = "等待可靠手机定位，路线提示已暂停";
        else if (offRoute) prompt = "已偏离参考 GPX，请核对地图";
        else if (returning) {
            prompt = remaining < 15.0 && lastMatch.offsetMeters < 25.0
                    ? "已接近本次运动起点，记录继续" : "沿本次实走轨迹返回";
        } else if (closedLoop && completedLaps >= targetLaps) {
            prompt = "已完成目标圈数，可继续运动或结束保存";
        } else if (closedLoop && targetLaps > 1) {
            prompt = "第 " + (completedLaps + 1) + " / " + targetLaps + " 圈";
        } else if (remaining < 15.0 && lastMatch.offsetMeters < 25.0) {
            prompt = "已接近 GPX 终点";
        } else {
            prompt = "沿 GPX 参考线前进";
        }
        // The along-track distance is reported only for a valid snapshot and is NaN otherwise,
        // matching the empty guidance text.
        return new RouteRecord(owner, session, routeId, prompt,
                valid, offRoute, run, routeLength, remaining,
                revision, targetLaps, completedLaps, returning, closedLoop,
                valid ? "沿参考轨迹前进" : "", valid ? lastMatch.alongMeters : Double.NaN);
    }
}
