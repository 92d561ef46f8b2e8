/*
 * Converts between the app's run, ranking, feedback and notification data and the JSON the server
 * exchanges. Every field is checked strictly, and anything outside the expected contract raises
 * JSONException or IllegalArgumentException. The leaderboard and exclusion parsers start with
 * checkLeaderboardScope, so a reply for another sport or period is refused. parseRun is the shared
 * per-run validator that parseRankingRun and parseExclusions build on. The request builders trim
 * and bound user text before producing JSON bodies. mergeRunRecords joins local RunEntity rows
 * with server runs into one sorted, read-only list, matching them through maps keyed by server id
 * and client run id.
 */
package app.ui4;

import app.achievements.AppSupport;
import app.backup.AppUtils;
import app.region.RegionCatalog;
import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.ui.CountdownState;
import leaderboard.Leaderboard;
import app.ble.RegionLabel;
import model.AppealSummary;
import app.route.City;
import app.route.Region;
import app.ranking.RankFetcher;
import app.util.PointComparator;
import app.data.StatsHelper;
import app.upload.RunUploads;
import app.workout.ActivityTypes;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RunDataUtils {
    /**
     * SPORT_TYPES and SPORT_LABELS are parallel arrays: the label at each index names the sport
     * key at the same index.
     */
    public static final String[] SPORT_TYPES = {"running", "cycling", "hiking", "trail_running"};
    public static final String[] SPORT_LABELS = {"跑步", "骑行", "徒步", "越野跑"};
    /**
     * Holds indexes into SPORT_TYPES and SPORT_LABELS, with index 3 (trail_running) placed before
     * 0, 1 and 2.
     */
    public static final int[] SPORT_ORDER = {3, 0, 1, 2};
    public static final String[] FEED_SCOPES = {"all", "training", "social", "system"};
    /**
     * PERIODS is parallel to PERIOD_LABELS. parseLeaderboard also maps each index to a time basis:
     * 0 to rolling_7_days, 1 to rolling_30_days, 3 to shanghai_calendar_day, and anything else to
     * all_time.
     */
    public static final String[] PERIODS = {"week", "month", "all", "day"};
    public static final String[] PERIOD_LABELS = {"近7天", "近30天", "总榜", "今日"};
    /** The period tab order of the leaderboard: today, 7 days, 30 days, all time. */
    public static final int[] PERIOD_ORDER = {3, 0, 1, 2};
    /**
     * FEEDBACK_CATEGORIES is parallel to FEEDBACK_LABELS, and buildFeedbackRequest clamps one
     * index into both.
     */
    public static final String[] FEEDBACK_CATEGORIES = {"records", "ranking", "payment", "device", "other"};
    public static final String[] FEEDBACK_LABELS = {"记录与数据", "榜单与排名", "订阅与支付", "设备连接", "其他"};

    /**
     * The match is exact and case-sensitive against SPORT_TYPES. A null text gives false, because
     * equals with a null argument is false.
     */
    public static boolean isKnownSport(String text) {
        for (String item : SPORT_TYPES) {
            if (item.equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This also accepts "all", which parseNotifications refuses separately for individual items.
     */
    public static boolean isKnownScope(String text) {
        for (String item : FEED_SCOPES) {
            if (item.equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * All four pairs must match. A null sport or null server id never matches, even when both
     * sides are null.
     */
    public static boolean isSameRecord(long firstId, long secondId, long firstStart, long secondStart, String firstSport, String secondSport, String firstServerId, String secondServerId) {
        return firstId == secondId && firstStart == secondStart && firstSport != null && firstSport.equals(secondSport) && firstServerId != null && firstServerId.equals(secondServerId);
    }

    /**
     * The length limit applies to the trimmed text, so a single character padded with spaces is
     * refused. The request id is only checked for blank content and is sent untrimmed, exactly as
     * given.
     */
    public static JSONObject buildAppealRequest(String message, String requestId) throws JSONException {
        String reason = message.trim();
        if (reason.length() < 2 || reason.length() > 500) {
            throw new IllegalArgumentException("申诉说明需为 2–500 字");
        }
        if (requestId.trim().isEmpty()) {
            throw new IllegalArgumentException("申诉标识不能为空");
        }
        return new JSONObject().put("reason", reason).put("request_id", requestId);
    }

    /**
     * Unknown status strings fall through to a generic label instead of failing. A null status
     * throws NullPointerException, as any switch on a null String does.
     */
    public static String appealStatusLabel(String status) {
        return switch (status) {
            case "submitted" -> "待复核";
            case "reviewing" -> "复核中";
            case "approved" -> "已通过";
            case "rejected" -> "未通过";
            default -> "状态待更新";
        };
    }

    /**
     * Out-of-range indexes are clamped, not rejected: -1 gives "week" and 9 gives "day".
     */
    public static String periodKey(int index) {
        return PERIODS[Math.max(0, Math.min(index, PERIODS.length - 1))];
    }

    /**
     * Returns true only when the run is appealable and either has no appeal yet or its appeal
     * status is "rejected".
     */
    public static boolean isRejectedRun(BindingResult summary) {
        if (!summary.appealable) {
            return false;
        }
        return summary.appeal == null || "rejected".equals(summary.appeal.status);
    }

    /**
     * Returns the trimmed text, or null when the text is empty, longer than 80 characters, or
     * contains any ISO control character such as a tab or newline.
     */
    public static String sanitizeText(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.isEmpty() || text.length() > 80) {
            return null;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isISOControl(text.charAt(i))) {
                return null;
            }
        }
        return text;
    }

    /**
     * request.owner is compared as the sport key and request.period as an index into PERIODS. A
     * mismatch is thrown as JSONException, so callers handle it like any other malformed reply.
     */
    public static void checkLeaderboardScope(JSONObject response, RankFetcher request) throws JSONException {
        if (!((String) request.owner).equals(response.getString("sport")) || !periodKey(request.period).equals(response.getString("period"))) {
            throw new JSONException("Other sport or period in leaderboard result");
        }
    }

    /**
     * Validates one run object. With ranking false, which is how exclusion lists call it, included
     * is always false and a reason code plus reason text are always required. With ranking true,
     * both are required only for an excluded run of an opted-in user.
     */
    public static BindingResult parseRun(JSONObject response, boolean ranking, boolean optedIn) throws JSONException {
        long id = response.getLong("run_id");
        if (id <= 0L) {
            throw new JSONException("Invalid server run id");
        }
        // Ranking replies must carry included explicitly; a missing key is not read as false.
        if (ranking && !response.has("included")) {
            throw new JSONException("Missing included flag");
        }
        boolean included = ranking && response.getBoolean("included");
        // isNull is also true for a missing key, so an absent reason and a JSON null reason both
        // become an empty string.
        String reasonCode = response.isNull("reason_code") ? "" : response.optString("reason_code", "").trim();
        String reason = response.isNull("reason") ? "" : response.optString("reason", "").trim();
        // Trace: ranking=true, included=false, optedIn=false skips this check. ranking=true,
        // included=false, optedIn=true with an empty reason throws.
        if ((!ranking || !included && optedIn) && (reasonCode.isEmpty() || reason.isEmpty())) {
            throw new JSONException("Missing server exclusion reason");
        }
        // A reason code on its own is never accepted; it must always come with its explanation.
        if (!reasonCode.isEmpty() && reason.isEmpty()) {
            throw new JSONException("Missing server exclusion explanation");
        }
        AppealSummary appeal = null;
        if (response.has("appeal") && !response.isNull("appeal")) {
            JSONObject object = response.getJSONObject("appeal");
            long appealId = object.getLong("id");
            String status = object.getString("status").trim();
            if (appealId <= 0L || status.isEmpty()) {
                throw new JSONException("Invalid appeal");
            }
            // A missing or null resolution becomes null, which marks an appeal without a recorded
            // outcome.
            String resolution = object.isNull("resolution") ? null : object.optString("resolution").trim();
            appeal = new AppealSummary(status, appealId, resolution);
        }
        Double distance = null;
        // The distance is optional, but when present it must be finite and zero or more, so NaN or
        // -5 is refused.
        if (response.has("distance_m") && !response.isNull("distance_m")) {
            distance = response.getDouble("distance_m");
            if (!Double.isFinite(distance) || distance < 0.0) {
                throw new JSONException("Invalid distance");
            }
        }
        // Because isNull is true for an absent key, both an absent name and a JSON null name give
        // null.
        String name = response.isNull("record_name") ? null : response.optString("record_name", "");
        // started_at is read but not kept
        if (!response.isNull("started_at")) {
            response.optString("started_at", "");
        }
        // getBoolean throws when appealable is missing or not a boolean, so every run reply must
        // state it.
        boolean appealable = response.getBoolean("appealable");
        return new BindingResult(id, name, distance, included, optedIn, reasonCode, reason, appealable, appeal);
    }

    /**
     * The opt-in flag is read from the same object. The parsed run_id must equal the id that was
     * asked for, and deleted defaults to false when absent.
     */
    public static BindingResult parseRankingRun(long id, JSONObject response) throws JSONException {
        BindingResult result = parseRun(response, true, response.getBoolean("privacy_opted_in"));
        if (result.runId != id) {
            throw new JSONException("Other run in ranking result");
        }
        result.deleted = response.optBoolean("deleted");
        return result;
    }

    public static Leaderboard parseLeaderboard(JSONObject response, RankFetcher request) throws JSONException {
        checkLeaderboardScope(response, request);
        // Each period index must come back with its own time basis; index 2 and any other value
        // expect all_time.
        String expectedBasis = switch (request.period) {
            case 0 -> "rolling_7_days";
            case 1 -> "rolling_30_days";
            case 3 -> "shanghai_calendar_day";
            default -> "all_time";
        };
        if (!expectedBasis.equals(response.getString("time_basis"))
                || !"Asia/Shanghai".equals(response.getString("timezone"))) {
            throw new JSONException("Unexpected leaderboard scope or time basis");
        }
        String scope = response.getString("region_scope");
        // request.filter holds the expected region scope string, which must be echoed back
        // exactly.
        if (!((String) request.filter).equals(scope)) {
            throw new JSONException("Unexpected leaderboard scope or time basis");
        }
        // A null label means a national board. The reply must then contain a "region" key set to
        // JSON null; an absent key fails as well.
        RegionLabel label = (RegionLabel) request.region;
        if (label == null) {
            if (!response.has("region") || !response.isNull("region")) {
                throw new JSONException("Unexpected national region");
            }
        } else {
            JSONObject region = response.getJSONObject("region");
            // The province must match first. A city-level label then needs the same city_code.
            boolean matches = label.parentCode.equals(region.getString("province_code"));
            if (matches) {
                // A province-wide label expects an explicit null city_code
                matches = label.childCode == null
                        ? region.has("city_code") && region.isNull("city_code")
                        : label.childCode.equals(region.getString("city_code"));
            }
            if (!matches) {
                throw new JSONException("Other region in leaderboard result");
            }
        }
        if (!periodKey(request.period).equals(response.getString("period")) || !"km".equals(response.getString("metric"))) {
            throw new JSONException("Unexpected leaderboard period or metric");
        }
        JSONArray source = response.getJSONArray("rows");
        ArrayList<LeaderboardRow> rows = new ArrayList<>(source.length());
        // Rows are checked one by one for a positive rank, a non-empty nickname, a finite
        // non-negative value and the unit "km". Their order and rank sequence are not checked.
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.getJSONObject(i);
            int rank = row.getInt("rank");
            String nickname = row.getString("nickname").trim();
            double progress = row.getDouble("value");
            if (rank <= 0 || nickname.isEmpty() || !Double.isFinite(progress) || progress < 0.0 || !"km".equals(row.getString("unit"))) {
                throw new JSONException("Invalid leaderboard row");
            }
            rows.add(new LeaderboardRow(rank, nickname, progress, row.getBoolean("is_me")));
        }
        // eligible is required; a reply without it throws.
        return new Leaderboard(4, rows, response.getBoolean("eligible"));
    }

    /**
     * Parses one page of a user's excluded runs. Each item goes through parseRun in non-ranking
     * mode, so every item must carry a reason.
     */
    public static CountdownState parseExclusions(JSONObject response, RankFetcher request) throws JSONException {
        checkLeaderboardScope(response, request);
        boolean optedIn = response.getBoolean("privacy_opted_in");
        JSONArray source = response.getJSONArray("items");
        ArrayList<BindingResult> items = new ArrayList<>(source.length());
        for (int i = 0; i < source.length(); i++) {
            BindingResult item = parseRun(source.getJSONObject(i), false, optedIn);
            if (item.included) {
                throw new JSONException("Included run in exclusions");
            }
            items.add(item);
        }
        // A missing or null next_cursor is stored as null. A present cursor must be positive, so 0
        // is refused.
        Long next = response.has("next_cursor") && !response.isNull("next_cursor") ? response.getLong("next_cursor") : null;
        if (next != null && next <= 0L) {
            throw new JSONException("Invalid exclusion cursor");
        }
        CountdownState page = new CountdownState();
        page.privacyOptedIn = optedIn;
        // The items list is wrapped read-only before it is handed to the page.
        page.items = Collections.unmodifiableList(items);
        page.nextCursor = next;
        return page;
    }

    public static RegionLabel parseOwnRegion(JSONObject response, RegionCatalog catalog) throws JSONException {
        // The value is discarded; getBoolean here only enforces that the field exists and is a
        // boolean.
        response.getBoolean("privacy_opted_in");
        if (!response.has("region")) {
            throw new JSONException("Missing own region");
        }
        // A present but null region means no region is set, and the result is null instead of an
        // error.
        if (response.isNull("region")) {
            return null;
        }
        JSONObject region = response.getJSONObject("region");
        String province = region.getString("province_code");
        String city = region.isNull("city_code") ? null : region.getString("city_code");
        // The province and city codes are looked up in the catalog. Catalog cities whose scope is
        // "province" are never returned as a city match.
        for (Region candidateProvince : (List<Region>) catalog.regions) {
            if (!candidateProvince.code.equals(province)) {
                continue;
            }
            if (city == null) {
                return new RegionLabel(candidateProvince, null);
            }
            for (City candidateCity : (List<City>) candidateProvince.cities) {
                if (candidateCity.code.equals(city) && !"province".equals(candidateCity.scope)) {
                    return new RegionLabel(candidateProvince, candidateCity);
                }
            }
        }
        // Also reached when the province is found but none of its cities match the city code.
        throw new JSONException("Unrecognized official region code");
    }

    /**
     * Message and contact are trimmed before their limits are checked. An empty contact is
     * allowed, but a null or empty request id is not.
     */
    public static JSONObject buildFeedbackRequest(String message, int category, String contact, String requestId) throws JSONException {
        String text = message.trim();
        String route = contact.trim();
        if (text.length() < 2 || text.length() > 500) {
            throw new IllegalArgumentException("问题描述需为 2–500 字");
        }
        if (route.length() > 60) {
            throw new IllegalArgumentException("联系方式不能超过 60 字");
        }
        if (requestId == null || requestId.isEmpty()) {
            throw new IllegalArgumentException("提交标识不能为空");
        }
        JSONObject body = new JSONObject();
        // The category is clamped: 7 gives index 4, producing the subject "其他反馈" and the category
        // "other"; -2 gives index 0.
        body.put("subject", FEEDBACK_LABELS[Math.max(0, Math.min(category, FEEDBACK_LABELS.length - 1))] + "反馈");
        body.put("body", text);
        body.put("category", FEEDBACK_CATEGORIES[Math.max(0, Math.min(category, FEEDBACK_CATEGORIES.length - 1))]);
        body.put("contact", route);
        body.put("request_id", requestId);
        return body;
    }

    /**
     * Items must arrive with strictly descending ids. For example 9, 7, 3 passes, while 9, 9 or 3,
     * 7 throws.
     */
    public static List<Notification2> parseNotifications(String text) throws JSONException {
        JSONArray source = new JSONArray(text);
        ArrayList<Notification2> items = new ArrayList<>();
        long lastId = Long.MAX_VALUE;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            long id = item.getLong("id");
            String scope = item.getString("category");
            String title = item.getString("title").trim();
            String body = item.getString("body");
            String action = item.optString("action", "");
            String createdAt = item.getString("created_at");
            // The read_at key must exist. A null value means unread, and any other value means
            // read.
            if (!item.has("read_at")) {
                throw new JSONException("missing notification read state");
            }
            boolean read = !item.isNull("read_at");
            // "all" is a valid filter scope but never a valid item category. The id must also be
            // lower than the previous item's id.
            if (id <= 0L || id >= lastId || !isKnownScope(scope) || "all".equals(scope) || title.isEmpty() || createdAt.isEmpty()) {
                throw new JSONException("invalid notification item");
            }
            items.add(new Notification2(id, scope, title, body, action, createdAt, read));
            lastId = id;
        }
        return Collections.unmodifiableList(items);
    }

    /**
     * Validates the whole totals document, then returns the group for the requested sport. If that
     * sport has no group, a zero count with no distance is returned.
     */
    public static StatsHelper.Summary parseObservedTotals(String sport, String json) {
        if (!ActivityTypes.supportedTypes.contains(sport)) {
            throw new IllegalArgumentException("invalid sport");
        }
        try {
            JSONObject root = new JSONObject(json);
            // Only schema_version exactly 2, given as an integer, together with the
            // observed_fields_only scope, is accepted.
            if (parseNonNegativeLong(root.opt("schema_version")) != 2L
                    || !"observed_fields_only".equals(root.optString("totals_scope", ""))) {
                throw new IllegalArgumentException("unsupported totals contract");
            }
            JSONArray groups = root.getJSONArray("sports");
            HashSet<String> seenSports = new HashSet<>();
            StatsHelper.Summary result = observedTotals(0L, null);
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                String sportType = group.getString("sport_type");
                // Because && binds tighter than ||, a group fails when its sport is neither
                // supported nor "unknown", or when its sport already appeared.
                if (!ActivityTypes.supportedTypes.contains(sportType) && !"unknown".equals(sportType)
                        || !seenSports.add(sportType)) {
                    throw new IllegalArgumentException("invalid sport group");
                }
                long count = parseNonNegativeLong(group.opt("count"));
                Object distanceValue = group.opt("distance_m");
                // A non-numeric distance becomes NaN, and observedTotals then rejects it as not
                // finite.
                StatsHelper.Summary totals = observedTotals(count,
                        distanceValue != null && distanceValue != JSONObject.NULL
                        ? Double.valueOf(distanceValue instanceof Number ? ((Number) distanceValue).doubleValue() : Double.NaN)
                        : null);
                // Every group is validated even though only the matching one is kept, so one bad
                // group rejects the whole document.
                if (sport.equals(sportType)) {
                    result = totals;
                }
            }
            return result;
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid activity summary", e);
        }
    }

    /**
     * Floating types are refused outright. The string check catches other Number types: a
     * BigDecimal 5.0 prints "5.0" against "5", and a BigInteger above Long.MAX_VALUE wraps, so its
     * printed form differs.
     */
    public static long parseNonNegativeLong(Object value) {
        if (!(value instanceof Number) || value instanceof Double || value instanceof Float) {
            throw new IllegalArgumentException("invalid integer");
        }
        long parsed = ((Number) value).longValue();
        if (parsed < 0L || !Long.toString(parsed).equals(value.toString())) {
            throw new IllegalArgumentException("invalid integer");
        }
        return parsed;
    }

    public static StatsHelper.Summary observedTotals(long count, Double distance) {
        if (count < 0L || distance != null && (!Double.isFinite(distance) || distance < 0.0)) {
            throw new IllegalArgumentException("invalid observed totals");
        }
        // A count of 0 with distance 0.0 is accepted. A count of 0 with 12.5 metres is refused.
        if (count == 0L && distance != null && distance.doubleValue() != 0.0) {
            throw new IllegalArgumentException("distance without an activity");
        }
        // Math.toIntExact throws when the count exceeds Integer.MAX_VALUE.
        return new StatsHelper.Summary(Math.toIntExact(count), distance);
    }

    /**
     * Works in two passes. The first collects valid local rows and builds the deletion sets and
     * index maps. The second merges server runs by server id, falling back to client run id. The
     * maps point into merged, so merged is never reordered before the final sort.
     */
    public static List<RouteRecord> mergeRunRecords(
            String userKey,
            String sessionKey,
            ArrayList<RunEntity> localRecords,
            JSONArray remoteRuns,
            boolean preferRemote
    ) {
        // When AppSupport.isGuestOrLocalUser rejects userKey, nothing is listed at all.
        if (!AppSupport.isGuestOrLocalUser(userKey)) {
            return Collections.emptyList();
        }
        ArrayList<RouteRecord> merged = new ArrayList<>();
        HashMap<Long, Integer> byServer = new HashMap<>();
        HashMap<String, Integer> byClient = new HashMap<>();
        HashSet<Long> seenLocal = new HashSet<>();
        HashSet<Long> deletedServer = new HashSet<>();
        HashSet<String> deletedClient = new HashSet<>();

        for (RunEntity local : localRecords) {
            // Own runs pending deletion are not listed and hide their remote copies
            if (local != null && "delete_pending".equals(local.getSyncState())
                    && userKey.equals(local.getOwnerNamespace())
                    && local.getLocalId() > 0 && local.getStartedAtEpochMs() > 0) {
                // Only a positive server id can hide a remote run. The client id is always
                // recorded, so a remote copy can be hidden by either key.
                if (local.getServerId() != null && local.getServerId() > 0) {
                    deletedServer.add(local.getServerId());
                }
                deletedClient.add(RunUploads.clientRunId(local.getLocalId(), local.getStartedAtEpochMs()));
                continue;
            }
            // Rows without a positive local id or start time, or still open without an end time,
            // or with a negative duration or invalid distance, are dropped.
            if (local == null || local.getLocalId() <= 0 || local.getStartedAtEpochMs() <= 0) {
                continue;
            }
            if (local.getEndedAtEpochMs() == null
                    || local.getDurationSeconds() < 0
                    || !Double.isFinite(local.getDistanceMeters())
                    || local.getDistanceMeters() < 0) {
                continue;
            }
            String owner = local.getOwnerNamespace();
            if (!userKey.equals(owner) && !"legacy:unclaimed".equals(owner)) {
                continue;
            }
            // When two rows share a local id, the first one seen wins.
            if (!seenLocal.add(local.getLocalId())) {
                continue;
            }
            // A negative server id is treated as 0, meaning not yet uploaded.
            long serverId = local.getServerId() != null
                    ? Math.max(0, local.getServerId()) : 0L;
            String clientId = RunUploads.clientRunId(
                    local.getLocalId(), local.getStartedAtEpochMs());
            // A rowing row whose distance is flagged unknown gets a null distance instead of its
            // stored metres.
            RouteRecord item = new RouteRecord(
                    owner,
                    local.getLocalId(),
                    serverId,
                    clientId,
                    local.getStartedAtEpochMs(),
                    local.getDurationSeconds(),
                    "rowing".equals(local.getSportType())
                            && Boolean.FALSE.equals(local.getRowingDistanceKnown()) ? null
                            : local.getDistanceMeters(),
                    ActivityTypes.normalizeType(local.getSportType()),
                    sanitizeText(local.getRecordName()),
                    local.getSyncState());
            int index = merged.size();
            merged.add(item);
            if (userKey.equals(owner)) {
                if (serverId > 0) {
                    byServer.putIfAbsent(serverId, index);
                }
                byClient.putIfAbsent(clientId, index);
            }
        }

        // Remote runs are merged only when userKey is a user key and matches the session key.
        if (AppSupport.isUserKey(userKey) && userKey.equals(sessionKey) && remoteRuns != null) {
            for (int i = 0; i < remoteRuns.length(); i++) {
                JSONObject remote = remoteRuns.optJSONObject(i);
                if (remote == null) {
                    continue;
                }
                Object idValue = remote.opt("id");
                long serverId = idValue instanceof Number
                        && !(idValue instanceof Float)
                        && !(idValue instanceof Double)
                        ? ((Number) idValue).longValue() : 0L;
                // When idValue is null, serverId is already 0, so the || short-circuits before
                // toString. An id of 42 is accepted, while 42.0 arrives as a Double and is
                // dropped.
                if (serverId <= 0 || !idValue.toString().equals(Long.toString(serverId))) {
                    serverId = 0;
                }
                Instant startedAt = AppUtils.parseInstant(remote.optString("started_at", ""));
                // Runs without a positive id or a parseable start, and runs whose local copy is
                // pending deletion, are skipped.
                if (serverId <= 0 || startedAt == null || startedAt.toEpochMilli() <= 0
                        || deletedServer.contains(serverId)) {
                    continue;
                }
                Long duration = null;
                Object durationValue = remote.opt("duration_s");
                if (durationValue != null && durationValue != JSONObject.NULL
                        && durationValue instanceof Number
                        && !(durationValue instanceof Float)
                        && !(durationValue instanceof Double)) {
                    long parsed = ((Number) durationValue).longValue();
                    if (parsed < 0 || !durationValue.toString().equals(Long.toString(parsed))) {
                        continue;
                    }
                    duration = parsed;
                }
                Double distance = null;
                Object distanceValue = remote.opt("distance_m");
                if (distanceValue != null && distanceValue != JSONObject.NULL
                        && distanceValue instanceof Number) {
                    double parsed = ((Number) distanceValue).doubleValue();
                    if (!Double.isFinite(parsed) || parsed < 0) {
                        continue;
                    }
                    distance = parsed;
                }
                // A duration or distance that is present but could not be parsed, such as a
                // duration of 12.5, drops the whole run instead of listing it without that field.
                if ((remote.has("duration_s") && !remote.isNull("duration_s") && duration == null)
                        || (remote.has("distance_m") && !remote.isNull("distance_m")
                        && distance == null)) {
                    continue;
                }
                String sportType = ActivityTypes.normalizeType(
                        remote.optString("sport_type", ""));
                JSONObject raw = remote.optJSONObject("raw_payload");
                // This mirrors the local rule: a rowing distance marked unknown is cleared.
                if ("rowing".equals(sportType) && raw != null
                        && Boolean.FALSE.equals(raw.opt("rowing_distance_known"))) {
                    distance = null;
                }
                String clientId = remote.optString("client_run_id", "");
                // A client id outside 8 to 80 of the allowed characters is discarded, so it cannot
                // match a local row or a deletion.
                if (!clientId.matches("[A-Za-z0-9._:-]{8,80}")) {
                    clientId = null;
                }
                if (clientId != null && deletedClient.contains(clientId)) {
                    continue;
                }
                RouteRecord normalized = new RouteRecord(
                        userKey,
                        0L,
                        serverId,
                        clientId,
                        startedAt.toEpochMilli(),
                        duration,
                        distance,
                        sportType,
                        remote.isNull("record_name")
                                ? null : sanitizeText(remote.optString("record_name", "")),
                        "synced");
                // The server id is tried first, and the client id only when no row is indexed
                // under that server id.
                Integer index = byServer.get(serverId);
                if (index == null && clientId != null) {
                    index = byClient.get(clientId);
                }
                if (index != null) {
                    RouteRecord current = merged.get(index);
                    // The remote version replaces the current row only when the caller prefers
                    // remote data and the row is already synced. In every other case, a matched
                    // row that fits neither branch leaves the remote run unused.
                    if (current.hasPositiveStart() && preferRemote
                            && "synced".equals(current.operationKey)) {
                        merged.set(index, normalized);
                        byServer.put(serverId, index);
                    } else if (!"server_deleted".equals(current.operationKey)
                            && current.endTime == 0) {
                        // Keep the local record and attach the server id
                        merged.set(index, new RouteRecord(
                                current.name, current.startTime, serverId,
                                current.note, current.steps, current.goalMl,
                                current.weightKg, current.label, current.unit,
                                current.operationKey));
                        // The row is indexed under the server id, so a later remote entry with the
                        // same id finds this row.
                        byServer.put(serverId, index);
                    }
                } else {
                    // An unmatched remote run is appended and indexed. A duplicate server id later
                    // in the array then takes the matched path.
                    int index2 = merged.size();
                    merged.add(normalized);
                    byServer.put(serverId, index2);
                    if (clientId != null) {
                        byClient.putIfAbsent(clientId, index2);
                    }
                }
            }
        }

        // The list is sorted with PointComparator(6) only after all index-based updates, then
        // returned read-only.
        merged.sort(new PointComparator(6));
        return Collections.unmodifiableList(merged);
    }
}
