/*
 * One class serves several roles chosen by kind. parseRoom builds kind 0, a validated, read-only
 * room snapshot. The token constructor builds kind 2, an editable route draft with a mutable point
 * list, a revision counter and savedRevision. The remaining kinds are callbacks that hold an
 * activity, fragment or coach in points and post results to its UI thread. Draft edits are
 * synchronized and bump revision on every change. mergeStroke compares revision with the caller's
 * expected value to reject strokes drawn over a stale draft. Points are grouped by segmentIndex,
 * and findRunStart finds the last group for loop closing and trimming.
 */
package app.intercom;

import app.plan.PlanException;
import app.plan.PlanJson;
import app.plan.PlanSlot;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.TextView;

import com.example.relay_apk.ui.AiuiBindingActivity;
import com.example.relay_apk.ui.DeferredUiTask3;
import com.example.relay_apk.ui.DispatchRunnable;
import com.example.relay_apk.ui.TaskRunnable;

import app.route.Route;
import app.route.RoutePoint;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.workout.ResultCallback2;
import app.workout.VoiceCoach;

import app.ui4.CoachChatFragment;
import app.ui4.CoachPlanFragment;
import app.ui4.TrainingFailureRunnable;

import app.session.JsonCallback2;
import app.session.TokenCallback;

import app.coach.PlanResponse;
import app.ble2.GattTask;
import app.journey.BackgroundTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RouteDraft implements JsonCallback2, ResultCallback2, TokenCallback {
    /**
     * Cap checked by addPoint, mergeStroke and loadRoute.
     */
    static final int MAX_POINTS = 2_000;
    /** Role of this instance: 0 parsed room, 2 route draft, other values callbacks. */
    public final int kind;
    /**
     * For drafts and rooms the point or member list; for callback kinds the object that results
     * are posted to.
     */
    public final Object points;
    /**
     * For drafts the account token that toRoute compares against, for rooms the room id, and for
     * callbacks a stored argument.
     */
    public final Object userId;
    public Object name;
    /**
     * For drafts, incremented on every successful edit and compared by mergeStroke against the
     * caller's expected value.
     */
    public long revision;
    /**
     * For drafts, set equal to revision by loadRoute, so the two differ once the loaded draft is
     * edited.
     */
    public long savedRevision;
    /** The room role's id, code and floor holder under the names the room screen reads them by. */
    public Object id;
    public Object code;
    /** The room id (id) under the name the room readers use. */
    public Object roomId;
    public long floorHolder;

    /**
     * Stores callback context positionally; which field holds what depends on kind, as the casts
     * in the callback methods show.
     */
    public RouteDraft(int kind, long revision, long savedRevision, Object points, Object userId, Object name) {
        this.kind = kind;
        this.points = points;
        this.revision = revision;
        this.savedRevision = savedRevision;
        this.userId = userId;
        this.name = name;
    }

    @Override
    public void onSuccess() {}

    public RouteDraft(String token) {
        kind = 2;
        // Accepts only the local guest token or a user token with a positive id and no leading
        // zero, e.g. user:42 but not user:042 or user:0; null is rejected too.
        if (token == null || !token.matches("guest:local|user:[1-9][0-9]*")) throw new IllegalArgumentException("请先选择游客或登录账号");
        userId = token;
        // Drafts own a mutable ArrayList, which every draft method casts points to.
        points = new ArrayList<>();
        name = "";
    }

    public RouteDraft(String userId, String name, ArrayList saved, long revision, long savedRevision) {
        kind = 0;
        this.userId = userId;
        this.name = name;
        // Members are exposed read-only, and the wrapper is not an ArrayList, so the draft editing
        // methods do not apply to a room.
        points = Collections.unmodifiableList(saved);
        this.revision = revision;
        this.savedRevision = savedRevision;
        this.id = userId;
        this.roomId = userId;
        this.code = name;
        this.floorHolder = revision;
    }

    public RouteDraft(CoachPlanFragment fragment, long revision, PlanSlot slot, LocalDate date, long savedRevision) {
        // Kind 5 is the plan callback; onToken and the default branch of onError cast points to
        // CoachPlanFragment.
        kind = 5;
        this.points = fragment;
        this.revision = revision;
        this.userId = slot;
        this.name = date;
        this.savedRevision = savedRevision;
    }

    @Override
    public void onSuccess(JSONObject object) {
        // Kind 1 posts to an AiuiBindingActivity's UI thread; every other kind is treated as the
        // chat callback, whose points is a CoachChatFragment.
        switch (kind) {
            case 1: {
                String userId = (String) this.userId;
                String name = (String) this.name;
                long revision = this.revision;
                long savedRevision = this.savedRevision;
                DeferredUiTask3 task = new DeferredUiTask3(this, revision, savedRevision, object, userId, name);
                ((AiuiBindingActivity) points).runOnUiThread(task);
                return;
            }
            default: {
                TextView label = (TextView) this.userId;
                AlertDialog dialog = (AlertDialog) this.name;
                long savedRevision = this.savedRevision;
                DispatchRunnable task = new DispatchRunnable(this, savedRevision, label, dialog, 10);
                ((CoachChatFragment) points).runOnUi(task, this.revision);
                return;
            }
        }
    }

    @Override
    public void onError2(String code) {
        // The two listed codes are ignored; any other code is posted to the VoiceCoach main
        // handler together with the stored user, name and revisions.
        if (!code.equals("intercom_busy") && !code.equals("stale_request")) {
            VoiceCoach coach = (VoiceCoach) this.points;
            Handler handler = coach.mainHandler;
            String userId = (String) this.userId;
            String name = (String) this.name;
            long revision = this.revision;
            long savedRevision = this.savedRevision;
            handler.post(new BackgroundTask(revision, coach, savedRevision, code, userId, name));
        }
    }

    @Override
    public void onToken(String body) {
        CoachPlanFragment fragment = (CoachPlanFragment) this.points;
        PlanResponse plan;
        try {
            // A parse failure posts a failure task and returns, so only a parsed plan reaches the
            // success task.
            plan = PlanJson.parsePlanResponse(body);
        } catch (PlanException error) {
            long revision = this.revision;
            fragment.runOnUi(new TrainingFailureRunnable(this, revision, 1));
            return;
        }
        LocalDate date = (LocalDate) this.name;
        long savedRevision = this.savedRevision;
        long revision = this.revision;
        PlanSlot slot = (PlanSlot) this.userId;
        fragment.runOnUi(new DeferredUiTask3(this, revision, slot, date, plan, savedRevision));
    }

    @Override
    public void onError(String message) {
        switch (kind) {
            case 1: {
                long revision = this.revision;
                long savedRevision = this.savedRevision;
                GattTask task = new GattTask(this, revision, savedRevision, message, 4);
                ((AiuiBindingActivity) points).runOnUiThread(task);
                return;
            }
            case 4: {
                AlertDialog dialog = (AlertDialog) this.name;
                long savedRevision = this.savedRevision;
                DeferredUiTask3 task = new DeferredUiTask3(this, savedRevision, dialog, 26);
                ((CoachChatFragment) points).runOnUi(task, this.revision);
                return;
            }
            default: {
                long revision = this.revision;
                TrainingFailureRunnable task = new TrainingFailureRunnable(this, revision, 0);
                ((CoachPlanFragment) points).runOnUi(task);
                return;
            }
        }
    }

    /** Parses a room snapshot; floor holder and lease land in revision and savedRevision. */
    public static RouteDraft parseRoom(long ownerId, JSONObject object) throws JSONException {
        // Only contract version 1 with capacity 4 and a 15-second talk limit is accepted; the
        // member-count and expiry checks below rely on these values.
        if (object.getInt("version") != 1 || object.getInt("capacity") != 4 || object.getInt("max_talk_seconds") != 15) {
            throw new JSONException("unsupported room contract");
        }
        String roomId = object.getString("room_id");
        try {
            // The round trip rejects any id not already canonical, such as uppercase hex, which
            // fromString accepts but toString lowercases; the parse's own exception becomes the
            // same JSONException.
            if (!UUID.fromString(roomId).toString().equals(roomId)) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException e) {
            throw new JSONException("invalid room id");
        }
        String code = object.getString("code");
        // Exactly six ASCII digits, leading zeros allowed, e.g. 012345.
        if (!code.matches("[0-9]{6}")) {
            throw new JSONException("invalid room code");
        }
        JSONArray memberArray = object.getJSONArray("members");
        // One to four members, matching the capacity checked above.
        if (memberArray.length() == 0 || memberArray.length() > 4) {
            throw new JSONException("invalid member count");
        }
        ArrayList<RoomMember> members = new ArrayList<>();
        boolean ownerFound = false;
        for (int index = 0; index < memberArray.length(); index++) {
            JSONObject member = memberArray.getJSONObject(index);
            long memberId = member.getLong("user_id");
            String displayName = member.getString("display_name");
            // The display name must be 1 to 80 UTF-16 units long, and the user id must be
            // positive.
            if (memberId <= 0L || displayName.isEmpty() || displayName.length() > 80) {
                throw new JSONException("invalid member");
            }
            // A linear scan is enough with at most four members; a repeated user_id rejects the
            // whole snapshot.
            for (RoomMember existing : members) {
                if (existing.userId == memberId) {
                    throw new JSONException("duplicate member");
                }
            }
            members.add(new RoomMember(memberId, displayName, member.optBoolean("online", false)));
            // The session owner must appear among the members, or the snapshot is rejected.
            ownerFound |= memberId == ownerId;
        }
        if (!ownerFound) {
            throw new JSONException("owner is not a member");
        }
        // A missing floor object means nobody holds the floor, encoded as holder 0 and lease 0.
        JSONObject floor = object.optJSONObject("floor");
        long leaseId;
        long floorUserId;
        if (floor != null) {
            floorUserId = floor.getLong("user_id");
            leaseId = floor.getLong("lease_id");
            int expiresInMs = floor.getInt("expires_in_ms");
            boolean holderIsMember = false;
            for (RoomMember member : members) {
                holderIsMember |= member.userId == floorUserId;
            }
            // The lease must be positive and fit in an unsigned 32-bit value, the width of the
            // audio frame header, and the expiry must lie within the 15-second talk limit.
            if (!holderIsMember || leaseId <= 0L || leaseId > 4294967295L || expiresInMs < 0 || expiresInMs > 15000) {
                throw new JSONException("invalid floor");
            }
        } else {
            floorUserId = 0L;
            leaseId = 0L;
        }
        // The floor holder goes into revision and the lease into savedRevision; handleAudioFrame
        // compares these with the owner id and the frame's lease.
        return new RouteDraft(roomId, code, members, floorUserId, leaseId);
    }

    public synchronized int pointCount() { return ((ArrayList) points).size(); }

    public synchronized RoutePoint currentPoint() {
        ArrayList<RoutePoint> points = (ArrayList<RoutePoint>) this.points;
        // Returns the first point of the last segment, or null for an empty draft.
        return points.isEmpty() ? null : points.get(findRunStart(points));
    }

    public synchronized void addPoint(double latitude, double longitude) {
        ArrayList<RoutePoint> points = (ArrayList<RoutePoint>) this.points;
        if (points.size() >= MAX_POINTS) throw new IllegalArgumentException(
                "最多添加 " + MAX_POINTS + " 个点");
        // A single added point continues the last point's segment.
        int segment = points.isEmpty() ? 0 : points.get(points.size() - 1).segmentIndex;
        RoutePoint candidate = new RoutePoint(latitude, longitude, Double.NaN, segment, "");
        if (!points.isEmpty()) {
            RoutePoint previous = points.get(points.size() - 1);
            // A point within 0.2 m of the previous one is rejected, leaving the list and revision
            // unchanged.
            if (Route.distanceMeters(previous.latitude, previous.longitude,
                    latitude, longitude) < 0.2) {
                throw new IllegalArgumentException("此点与上一点过近，请选择不同位置");
            }
        }
        points.add(candidate);
        revision++;
    }

    public synchronized int mergeStroke(
            long expectedRevision,
            List<double[]> stroke,
            boolean closeLoop) {
        // A caller that captured revision 7 before drawing gets this exception if another edit has
        // moved revision to 8.
        if (revision != expectedRevision) {
            throw new IllegalStateException("草稿已改变，请重新绘制这一笔");
        }
        // Fewer than two coordinates change nothing and do not bump the revision.
        if (stroke == null || stroke.size() < 2) {
            return 0;
        }
        ArrayList<RoutePoint> points = (ArrayList<RoutePoint>) this.points;
        // Works on a copy, so an invalid coordinate or the size cap leaves the draft untouched.
        ArrayList<RoutePoint> next = new ArrayList<>(points);
        RoutePoint previous = next.isEmpty() ? null : next.get(next.size() - 1);
        double[] first = stroke.get(0);
        validatePoint(first);
        // A stroke starting within 0.2 m of the last point continues that segment; otherwise it
        // opens the next one, e.g. last segment 2 gives segment 3.
        boolean connectsPrevious = previous != null && Route.distanceMeters(
                previous.latitude,
                previous.longitude,
                first[0],
                first[1]
        ) < 0.2;
        int segment = previous == null
                ? 0
                : (connectsPrevious ? previous.segmentIndex : previous.segmentIndex + 1);

        for (double[] coordinate : stroke) {
            validatePoint(coordinate);
            RoutePoint candidate = new RoutePoint(
                    coordinate[0],
                    coordinate[1],
                    Double.NaN,
                    segment,
                    "");
            // A coordinate within 0.2 m of the last kept point in the same segment is dropped. The
            // first point of a new segment is always kept, while a connected stroke's first point
            // is dropped as a duplicate of the old end.
            if (next.isEmpty() || next.get(next.size() - 1).segmentIndex != segment
                    || !(Route.distanceMeters(
                    next.get(next.size() - 1).latitude,
                    next.get(next.size() - 1).longitude,
                    candidate.latitude,
                    candidate.longitude) < 0.2)) {
                next.add(candidate);
            }
        }
        int runStart = findRunStart(next);
        // Closing needs at least four points in the last segment; the end point is replaced by the
        // start coordinates rather than appended, so the count does not grow.
        if (closeLoop && next.size() - runStart >= 4) {
            RoutePoint startPoint = next.get(runStart);
            RoutePoint endPoint = next.get(next.size() - 1);
            if (startPoint.latitude != endPoint.latitude || startPoint.longitude != endPoint.longitude) {
                next.set(next.size() - 1, new RoutePoint(
                        startPoint.latitude,
                        startPoint.longitude,
                        Double.NaN,
                        segment,
                        ""));
            }
        }
        // Net number of new points; since closing replaces the last point, it does not change this
        // count.
        int added = next.size() - points.size();
        if (next.size() > MAX_POINTS) {
            throw new IllegalArgumentException("最多添加 " + MAX_POINTS + " 个点；这一笔未保存");
        }
        // A disconnected stroke must keep at least two points to form a line, while a connected
        // stroke may add just one.
        if (added < 2 && !connectsPrevious) {
            return 0;
        }
        if (added <= 0) {
            return 0;
        }
        // The existing list object is updated in place rather than replaced.
        points.clear();
        points.addAll(next);
        revision++;
        return added;
    }

    public synchronized boolean trimTail() {
        ArrayList<RoutePoint> points = (ArrayList<RoutePoint>) this.points;
        if (points.isEmpty()) return false;
        int startIndex = findRunStart(points);
        // At least three points in the last segment are needed before closing makes sense.
        if (points.size() - startIndex < 3) return false;
        RoutePoint start = points.get(startIndex);
        RoutePoint end = points.get(points.size() - 1);
        // Already closed exactly, so nothing changes.
        if (start.latitude == end.latitude && start.longitude == end.longitude) return false;
        // An end within 0.2 m of the start is snapped onto it. Otherwise the start is appended via
        // addPoint, whose nearness check passes since the end is at least 0.2 m away, but which
        // can still throw at the size cap.
        if (Route.distanceMeters(start.latitude, start.longitude, end.latitude, end.longitude) < 0.2) {
            points.set(points.size() - 1, new RoutePoint(start.latitude, start.longitude, Double.NaN, end.segmentIndex, ""));
            revision++;
            return true;
        }
        addPoint(start.latitude, start.longitude);
        return true;
    }

    public synchronized void loadRoute(Route route) {
        // An oversized route is refused before the list is cleared, so the current points survive.
        if (route.points.size() > MAX_POINTS) {
            throw new IllegalArgumentException(
                    "点绘编辑最多 " + MAX_POINTS + " 点；原 GPX 保留完整，可正常查看与导出");
        }
        ArrayList<RoutePoint> points = (ArrayList<RoutePoint>) this.points;
        points.clear();
        points.addAll(route.points);
        name = route.name;
        revision++;
        // Marks the freshly loaded state as saved.
        savedRevision = revision;
    }

    public synchronized Route toRoute(String tokenAtSave) {
        // Refuses to save under a different account token than the one the draft was created for;
        // a null token at save also fails.
        if (!((String) userId).equals(tokenAtSave)) {
            throw new IllegalStateException("账号已改变，草稿不会保存到其他账号");
        }
        if (((String) name).trim().isEmpty()) {
            throw new IllegalArgumentException("请输入路线名称");
        }
        // Counts points only; it requires two, not two distinct ones.
        if (((ArrayList) points).size() < 2) {
            throw new IllegalArgumentException("至少添加两个不同的点");
        }
        return new Route((String) name, (ArrayList) points);
    }

    public static void validatePoint(double[] point) {
        if (point == null || point.length < 2) {
            throw new IllegalArgumentException("invalid_route_point");
        }
        // The RoutePoint is built only for whatever checks its constructor performs and is then
        // discarded.
        new RoutePoint(point[0], point[1], Double.NaN, 0, "");
    }

    /** Index of the first point of the last segment. */
    public static int findRunStart(ArrayList<RoutePoint> trace) {
        // Walks back while segmentIndex matches the last point's, e.g. segments 0, 0, 1, 1, 1 give
        // 2; callers must pass a non-empty list.
        int start = trace.size() - 1;
        int segment = trace.get(start).segmentIndex;
        while (start > 0 && trace.get(start - 1).segmentIndex == segment) start--;
        return start;
    }

}
