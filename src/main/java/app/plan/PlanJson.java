/*
 * Turns server JSON for training plans into PlanResponse, PlanSession and JourneyStep values,
 * throwing PlanException at the first field that is missing, of the wrong JSON type, out of range
 * or inconsistent with another. parsePlanResponse walks the envelope and hands each session object
 * to parseSession. parseSession reads scalars through the shared read* helpers and checks target
 * and stage ranges through checkTargetRanges. verifyActionResponse checks the reply to an accept,
 * skip or reschedule action against the PlanAction that was sent. describeTarget and formatMmSs
 * render object targets as display text.
 */
package app.plan;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import app.achievements.WeeklyDraftHolder;
import app.coach.PlanResponse;
import app.workout.ActivityTypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict JSON validation for plan responses and plan action responses. */
public abstract class PlanJson {

    /**
     * Matching against these sets is exact and case-sensitive after trimming, so "Tempo" is
     * rejected while " tempo " is accepted.
     */
    public static final Set<String> sessionStatuses = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("planned", "accepted", "skipped", "completed", "partial")));
    public static final Set<String> sessionTypes = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("free", "easy", "slow_jog", "recovery", "steady", "tempo", "interval",
                    "long", "rest", "free_hike", "free_trail")));
    public static final Set<String> stageTypes = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("warmup", "work", "recovery", "cooldown", "free")));
    /**
     * readIdField requires this shape and a field-specific pattern below at the same time, so the
     * specific patterns cannot widen this character set or the 80-character limit.
     */
    public static final Pattern idPattern = Pattern.compile("^[A-Za-z0-9._:-]{1,80}$");
    /**
     * No leading zero and at most 19 digits, so plan_7 passes and plan_07 fails.
     */
    public static final Pattern planIdPattern = Pattern.compile("^plan_[1-9][0-9]{0,18}$");
    /**
     * Session and stage ids are a prefix plus exactly 24 lowercase hex characters; uppercase hex
     * fails.
     */
    public static final Pattern planSessionIdPattern = Pattern.compile("^ps_[0-9a-f]{24}$");
    public static final Pattern stageIdPattern = Pattern.compile("^stg_[0-9a-f]{24}$");
    public static final Pattern opaqueIdPattern = Pattern.compile("^[A-Za-z0-9._:-]{8,80}$");

    /** Parses and validates the plan endpoint response. */
    public static PlanResponse parsePlanResponse(String body) throws PlanException {
        JSONObject root = parseJsonObject(body, "plan response");
        String launchBlockedReason = null;
        // Absent or JSON null leaves the reason null; any non-string, or a string that is not a
        // lowercase letter followed by up to 63 lowercase letters, digits or underscores, rejects
        // the whole response.
        if (root.has("launch_blocked_reason") && !root.isNull("launch_blocked_reason")) {
            Object value = root.opt("launch_blocked_reason");
            if (!(value instanceof String)) {
                throw new PlanException("launch_blocked_reason must be a string or null");
            }
            launchBlockedReason = (String) value;
            if (!launchBlockedReason.matches("^[a-z][a-z0-9_]{0,63}$")) {
                throw new PlanException("invalid launch_blocked_reason");
            }
        }
        // The suggested draft is read before the plan check, so it is returned even when there is
        // no plan.
        WeeklyDraftHolder suggestedDraft = WeeklyDraftHolder.parseSuggestedDraft(root);
        // org.json's isNull is true for a missing key as well as an explicit null, so both give an
        // empty session list rather than an error.
        if (root.isNull("plan")) {
            return new PlanResponse(Collections.emptyList(), launchBlockedReason,
                    suggestedDraft);
        }
        JSONObject envelope = requireObject("plan", root);
        // Each session repeats plan_id and must equal this value, checked in the loop below.
        String sessionKey = readIdField(envelope, "plan_id", planIdPattern);
        Object sessionsValue = envelope.opt("sessions");
        JSONArray sessions;
        // Sessions may be a bare array or an object wrapping the array under items; any other
        // shape, including a missing key, is rejected.
        if (sessionsValue instanceof JSONArray) {
            sessions = (JSONArray) sessionsValue;
        } else if (sessionsValue instanceof JSONObject) {
            sessions = requireArray("items", (JSONObject) sessionsValue);
        } else {
            throw new PlanException("plan.sessions must be an array or {items: array}");
        }
        // The count is checked before any entry is parsed, so 367 entries fail even if each one is
        // valid.
        if (sessions.length() > 366) {
            throw new PlanException("too many plan sessions");
        }
        List<PlanSession> parsed = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < sessions.length(); i++) {
            Object raw = sessions.opt(i);
            // Non-object entries, including JSON null, are reported with their index.
            if (!(raw instanceof JSONObject)) {
                throw new PlanException("plan session " + i + " must be an object");
            }
            PlanSession session = parseSession((JSONObject) raw);
            // One session with a different plan_id aborts the whole response, not just that
            // session.
            if (!sessionKey.equals(session.sessionKey)) {
                throw new PlanException("plan_id does not match its session envelope");
            }
            // Set.add returns false on a repeat, so the second occurrence throws; no partial list
            // is ever returned.
            if (!ids.add(session.planId)) {
                throw new PlanException("duplicate plan_session_id");
            }
            parsed.add(session);
        }
        return new PlanResponse(parsed, launchBlockedReason, suggestedDraft);
    }

    public static PlanSession parseSession(JSONObject raw) throws PlanException {
        // Absent means version 1; when the key is present, JSON null, a string or any integer
        // other than 1 or 2 is rejected by readLong.
        int schemaVersion = raw.has("schema_version") ? (int) readLong(raw, "schema_version", 1, 2) : 1;
        String sessionKey = readIdField(raw, "plan_id", planIdPattern);
        String planSessionId = readIdField(raw, "plan_session_id", planSessionIdPattern);
        long revision = readLong(raw, "revision", 1, 1_000_000_000L);
        LocalDate scheduled = readScheduledDate(raw);
        String status = readOneOf(raw, "status", sessionStatuses);
        String type = readOneOf(raw, "type", sessionTypes);
        // Sport falls back to domain and then to running; optString also returns the fallback for
        // an explicit null.
        String sportType = raw.optString("sport_type", raw.optString("domain", "running"));
        if (!ActivityTypes.isOutdoorType(sportType)) {
            throw new PlanException("unsupported canonical plan sport");
        }
        // When both keys are given they must agree; with only domain, sportType already equals it.
        if (raw.has("domain") && !sportType.equals(raw.optString("domain"))) {
            throw new PlanException("canonical domain does not match sport");
        }
        // Outdoor sports and their free types are tied both ways: hiking allows only free_hike or
        // rest, trail_running only free_trail or rest, and free_hike and free_trail each demand
        // their own sport. So running with free_hike fails, and hiking with easy fails.
        if (("hiking".equals(sportType) && !"free_hike".equals(type) && !"rest".equals(type))
                || ("trail_running".equals(sportType) && !"free_trail".equals(type)
                && !"rest".equals(type))
                || ("free_hike".equals(type) && !"hiking".equals(sportType))
                || ("free_trail".equals(type) && !"trail_running".equals(sportType))) {
            throw new PlanException("canonical outdoor workout does not match sport");
        }
        String defaultTitle;
        // The default title per type is used only when title is absent, null or blank.
        switch (type) {
            case "slow_jog":
            case "stationary":
                defaultTitle = "超慢跑";
                break;
            case "fartlek":
                defaultTitle = "法特莱克";
                break;
            case "free_trail":
                defaultTitle = "越野走跑课";
                break;
            case "free_hike":
                defaultTitle = "徒步时间课";
                break;
            case "long":
                defaultTitle = "长距离跑";
                break;
            case "easy":
                defaultTitle = "轻松跑";
                break;
            case "rest":
                defaultTitle = "休息";
                break;
            case "tempo":
                defaultTitle = "节奏跑";
                break;
            case "interval":
                defaultTitle = "间歇跑";
                break;
            default:
                defaultTitle = "今日训练";
                break;
        }
        String title = readOptionalText("title", 80, defaultTitle, raw);
        String rationale = readOptionalText("rationale", 500, "", raw);
        // locale takes the day field: trimmed, at most 24 characters, empty when absent or blank.
        String locale = readOptionalText("day", 24, "", raw);
        Object targetValue = raw.opt("target");
        // A dash stands for no target; it is also kept when a string target is blank.
        String targetText = "—";
        PlanSource target = null;
        // A missing target and JSON null both leave target null and the text as a dash.
        if (targetValue != null && targetValue != JSONObject.NULL) {
            if (targetValue instanceof String) {
                String text = ((String) targetValue).trim();
                if (text.length() > 180) {
                    throw new PlanException("display target is too long");
                }
                targetText = text.isEmpty() ? targetText : text;
            } else if (targetValue instanceof JSONObject) {
                JSONObject t = (JSONObject) targetValue;
                // Session targets need at least 60 s or 100 m when given, stricter than the 10 s
                // and 20 m floors for stages; neither field is required here.
                Integer duration = readOptionalInt(t, "duration_sec", 60, 86400);
                Integer distance = readOptionalInt(t, "distance_m", 100, 200000);
                // Ordering is validated before the fields are read again for the PlanSource, so a
                // reversed pair throws here.
                checkTargetRanges(t);
                Integer paceMin = readOptionalInt(t, "pace_min_sec_per_km", 120, 3600);
                Integer paceMax = readOptionalInt(t, "pace_max_sec_per_km", 120, 3600);
                Integer heartMin = readOptionalInt(t, "heart_zone_min", 1, 5);
                Integer heartMax = readOptionalInt(t, "heart_zone_max", 1, 5);
                Integer cadenceMin = readOptionalInt(t, "cadence_min_spm", 40, 300);
                Integer cadenceMax = readOptionalInt(t, "cadence_max_spm", 40, 300);
                target = new PlanSource(duration, distance, paceMin, paceMax, heartMin, heartMax,
                        cadenceMin, cadenceMax);
                // With a null context the stored text does not depend on the device language.
                targetText = describeTarget(target, null);
            } else {
                // Numbers, booleans and arrays are rejected rather than converted.
                throw new PlanException("target must be text, object or null");
            }
        }
        List<PlanStage> stages = new ArrayList<>();
        // Absent or null stages leave the list empty, which the schema checks below accept only
        // for version 1.
        if (raw.has("stages") && !raw.isNull("stages")) {
            JSONArray array = requireArray("stages", raw);
            // At most 64 stages, in line with the 0 to 63 range allowed for order.
            if (array.length() > 64) {
                throw new PlanException("too many stages");
            }
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                Object entry = array.opt(i);
                if (!(entry instanceof JSONObject)) {
                    throw new PlanException("stage " + i + " must be an object");
                }
                JSONObject stageRaw = (JSONObject) entry;
                String stageId = readIdField(stageRaw, "stage_id", stageIdPattern);
                // order must equal the array index, so stages arrive sorted: orders 0,1,2 pass,
                // 0,2 fails at index 1, and 1,0 fails at index 0.
                int order = (int) readLong(stageRaw, "order", 0, 63);
                if (order != i) {
                    throw new PlanException("stage order must be contiguous from zero");
                }
                String stageType = readOneOf(stageRaw, "type", stageTypes);
                String defaultStageTitle;
                switch (stageType) {
                    case "recovery":
                        defaultStageTitle = "恢复";
                        break;
                    case "warmup":
                        defaultStageTitle = "热身";
                        break;
                    case "cooldown":
                        defaultStageTitle = "放松";
                        break;
                    case "free":
                        defaultStageTitle = "自由跑";
                        break;
                    default:
                        defaultStageTitle = "训练";
                        break;
                }
                String stageTitle = readOptionalText("title", 80, defaultStageTitle,
                        stageRaw);
                Integer durationSec = readOptionalInt(stageRaw, "duration_sec", 10, 86400);
                Integer distanceM = readOptionalInt(stageRaw, "distance_m", 20, 200000);
                // A stage must be bounded by time or distance; either or both may be given.
                if (durationSec == null && distanceM == null) {
                    throw new PlanException("stage requires duration_sec or distance_m");
                }
                // The same reversed-range check as for session targets, run before the PlanStage
                // reads the values.
                checkTargetRanges(stageRaw);
                PlanStage stage = new PlanStage(stageId, order, stageType, stageTitle,
                        durationSec,
                        distanceM,
                        readOptionalInt(stageRaw, "pace_min_sec_per_km", 120, 3600),
                        readOptionalInt(stageRaw, "pace_max_sec_per_km", 120, 3600),
                        readOptionalInt(stageRaw, "heart_zone_min", 1, 5),
                        readOptionalInt(stageRaw, "heart_zone_max", 1, 5),
                        readOptionalInt(stageRaw, "cadence_min_spm", 40, 300),
                        readOptionalInt(stageRaw, "cadence_max_spm", 40, 300));
                // The duplicate check runs after the stage is fully validated, so a malformed
                // later duplicate reports its format error first.
                if (!ids.add(stageId)) {
                    throw new PlanException("duplicate stage_id");
                }
                stages.add(stage);
            }
        }
        // The schema rules run only after all stages parse: version 1 allows a text or object
        // target but no stages, and version 2 needs an object target and at least one stage.
        if (schemaVersion == 1 && !stages.isEmpty()) {
            throw new PlanException("schema_version 1 cannot carry executable stages");
        }
        if (schemaVersion == 2 && !(targetValue instanceof JSONObject)) {
            throw new PlanException("schema_version 2 requires an object target");
        }
        if (schemaVersion == 2 && stages.isEmpty()) {
            throw new PlanException("schema_version 2 requires stages");
        }
        return new PlanSession(schemaVersion, sessionKey, planSessionId, revision, scheduled,
                status, type, sportType, title, targetText, target, rationale, locale, stages);
    }

    /**
     * Each bound is type- and range-checked on its own, then paired bounds must not be reversed.
     * Equal bounds are allowed, and a missing side skips that pair: pace_min 300 with pace_max 240
     * throws, while 240 with 300 passes.
     */
    public static void checkTargetRanges(JSONObject target) throws PlanException {
        Integer paceMin = readOptionalInt(target, "pace_min_sec_per_km", 120, 3600);
        Integer paceMax = readOptionalInt(target, "pace_max_sec_per_km", 120, 3600);
        Integer heartMin = readOptionalInt(target, "heart_zone_min", 1, 5);
        Integer heartMax = readOptionalInt(target, "heart_zone_max", 1, 5);
        Integer cadenceMin = readOptionalInt(target, "cadence_min_spm", 40, 300);
        Integer cadenceMax = readOptionalInt(target, "cadence_max_spm", 40, 300);
        if (paceMin != null && paceMax != null && paceMin > paceMax) {
            throw new PlanException("pace range is reversed");
        }
        if (heartMin != null && heartMax != null && heartMin > heartMax) {
            throw new PlanException("heart-zone range is reversed");
        }
        if (cadenceMin != null && cadenceMax != null && cadenceMin > cadenceMax) {
            throw new PlanException("cadence range is reversed");
        }
    }

    // ----- strict JSON field validation
    public static JSONObject parseJsonObject(String body, String label) throws PlanException {
        // Whitespace-only bodies count as empty, so the error names the label instead of a parser
        // position.
        if (body == null || body.trim().isEmpty()) {
            throw new PlanException(label + " is empty");
        }
        try {
            // The constructor also throws JSONException when the top level is an array or a
            // scalar, so those are reported as invalid JSON too.
            return new JSONObject(body);
        } catch (JSONException ex) {
            throw new PlanException(label + " is not valid JSON", ex);
        }
    }

    public static JourneyStep verifyActionResponse(JSONObject response, PlanAction request)
            throws PlanException {
        // accepted must be a real JSON boolean; the string "true" is rejected here even though
        // optBoolean would coerce it.
        if (!(response.opt("accepted") instanceof Boolean)) {
            throw new PlanException("accepted must be a boolean");
        }
        // A false value is an error, so a JourneyStep is returned only for accepted actions.
        if (!response.optBoolean("accepted", false)) {
            throw new PlanException("plan action was not accepted");
        }
        // duplicate may be absent, but when present it must be a JSON boolean.
        if (response.has("duplicate") && !(response.opt("duplicate") instanceof Boolean)) {
            throw new PlanException("duplicate must be a boolean");
        }
        // Both ids must equal the request's, so a response for a different plan or session is
        // rejected.
        String responsePlanId = readIdField(response, "plan_id", planIdPattern);
        if (!request.planId.equals(responsePlanId)) {
            throw new PlanException("late or mismatched plan action plan");
        }
        String planSessionId = readIdField(response, "plan_session_id", planSessionIdPattern);
        if (!request.planKey.equals(planSessionId)) {
            throw new PlanException("late or mismatched plan action response");
        }
        // Revision, date and status are read for every action, so a response lacking any of them
        // fails before the action-specific checks.
        long revision = readLong(response, "revision", 1, 1_000_000_000L);
        LocalDate date = readScheduledDate(response);
        String status = readOneOf(response, "status", sessionStatuses);
        // request.action: 1 = accept, 2 = skip, 3 = reschedule
        if (request.action == 1
                && (!"accepted".equals(status) || revision != request.revision
                || !request.planDate.equals(date))) {
            // Accept must report status accepted and echo the request's revision and planDate;
            // accepting revision 4 requires revision 4 back.
            throw new PlanException("accept response does not match request revision");
        }
        if (request.action == 2
                && (!"skipped".equals(status) || revision != request.revision
                || !request.planDate.equals(date))) {
            // Skip follows the same rule as accept, but with status skipped.
            throw new PlanException("skip response does not match request revision");
        }
        if (request.action == 3
                && (!request.scheduledDate.equals(date) || revision <= request.revision)) {
            // A reschedule must land on the requested new date and strictly raise the revision:
            // from revision 4 the response needs 5 or more, and its status is not compared.
            throw new PlanException("reschedule response does not match request");
        }
        // An action value other than 1, 2 or 3 passes without any action-specific check; duplicate
        // defaults to false when absent.
        return new JourneyStep(
                planSessionId, revision, date, status, response.optBoolean("duplicate", false));
    }

    /**
     * Length is checked first, then the generic pattern and the specific pattern must each match.
     */
    public static String readIdField(JSONObject object, String key, Pattern specificPattern)
            throws PlanException {
        Object raw = object.opt(key);
        if (!(raw instanceof String)) {
            throw new PlanException(key + " must be a string");
        }
        String value = (String) raw;
        if (value.isEmpty() || value.length() > 80 || !idPattern.matcher(value).matches()
                || !specificPattern.matcher(value).matches()) {
            throw new PlanException(key + " has an invalid format");
        }
        return value;
    }

    public static String readTrimmedText(JSONObject object, String key, int max)
            throws PlanException {
        Object raw = object.opt(key);
        // A missing key, JSON null and a non-string all fail; unlike readOptionalText there is no
        // fallback, and text that trims to empty is rejected.
        if (!(raw instanceof String)) {
            throw new PlanException(key + " must be a string");
        }
        String value = ((String) raw).trim();
        if (value.isEmpty() || value.length() > max) {
            throw new PlanException(key + " has an invalid length");
        }
        return value;
    }

    public static String readOptionalText(String key, int max, String fallback, JSONObject object)
            throws PlanException {
        // Missing, null and blank values all give the fallback; length is measured after trimming,
        // so surrounding spaces do not count toward max.
        if (!object.has(key) || object.isNull(key)) {
            return fallback;
        }
        Object raw = object.opt(key);
        if (!(raw instanceof String)) {
            throw new PlanException(key + " must be a string");
        }
        String value = ((String) raw).trim();
        if (value.length() > max) {
            throw new PlanException(key + " is too long");
        }
        return value.isEmpty() ? fallback : value;
    }

    public static String readOneOf(JSONObject object, String key, Set allowed)
            throws PlanException {
        // Values are capped at 32 characters before the set lookup.
        String value = readTrimmedText(object, key, 32);
        if (!allowed.contains(value)) {
            throw new PlanException(key + " has an unknown value");
        }
        return value;
    }

    public static long readLong(JSONObject object, String key, long min, long max)
            throws PlanException {
        Object raw = object.opt(key);
        // Integer, Long, BigInteger and BigDecimal are considered; Double and Float are refused
        // even when whole, such as 5.0, while BigDecimal is checked by scale below.
        if (!(raw instanceof Number) || raw instanceof Double || raw instanceof Float) {
            throw new PlanException(key + " must be an integer");
        }
        // longValue is taken before the checks; for an oversized BigInteger it keeps only the low
        // 64 bits, hence the bitLength guard below.
        long value = ((Number) raw).longValue();
        if (raw instanceof BigDecimal) {
            BigDecimal decimal = (BigDecimal) raw;
            // A zero value is treated as scale 0 regardless of how it was written.
            BigDecimal stripped = decimal.signum() == 0 ? BigDecimal.ZERO : decimal.stripTrailingZeros();
            // Trailing zeros are stripped first, so 5.0 and 5.00 count as the integer 5, while 5.5
            // keeps scale 1 and fails.
            if (stripped.scale() > 0) {
                throw new PlanException(key + " must be an integer");
            }
        }
        // Without this guard, 2^64 + 1 would wrap to 1 and could pass a range such as 1 to 2.
        if (raw instanceof BigInteger && ((BigInteger) raw).bitLength() > 63) {
            throw new PlanException(key + " is outside its allowed range");
        }
        // Both bounds are inclusive.
        if (value < min || value > max) {
            throw new PlanException(key + " is outside its allowed range");
        }
        return value;
    }

    public static Integer readOptionalInt(JSONObject object, String key, int min, int max)
            throws PlanException {
        // Absent or null gives null instead of an error; the bounds are ints, so any value that
        // passes readLong fits the int cast exactly.
        return object.has(key) && !object.isNull(key)
                ? (int) readLong(object, key, min, max) : null;
    }

    public static LocalDate readScheduledDate(JSONObject object) throws PlanException {
        // At most 10 characters after trimming, which the yyyy-MM-dd form fills exactly.
        String value = readTrimmedText(object, "scheduled_date", 10);
        try {
            LocalDate date = LocalDate.parse(value);
            // Beyond parsing, the text must equal LocalDate's own toString, so only the canonical
            // spelling passes; this PlanException is not caught by the handler below.
            if (!date.toString().equals(value)) {
                throw new PlanException("scheduled_date must be canonical ISO date");
            }
            return date;
        } catch (DateTimeParseException ex) {
            throw new PlanException("scheduled_date must be an ISO date", ex);
        }
    }

    /**
     * The argument order is (key, parent), the reverse of the read* helpers; a missing key, JSON
     * null or an array all fail.
     */
    public static JSONObject requireObject(String key, JSONObject parent) throws PlanException {
        Object value = parent.opt(key);
        if (!(value instanceof JSONObject)) {
            throw new PlanException(key + " must be an object");
        }
        return (JSONObject) value;
    }

    /**
     * A missing key, JSON null or an object fail; used for stages and for the items wrapper of
     * sessions.
     */
    public static JSONArray requireArray(String key, JSONObject parent) throws PlanException {
        Object value = parent.opt(key);
        if (!(value instanceof JSONArray)) {
            throw new PlanException(key + " must be an array");
        }
        return (JSONArray) value;
    }

    /** Formats whole seconds as m:ss (e.g. 300 → 5:00), or a dash when absent. */
    public static String formatMmSs(Integer seconds) {
        if (seconds == null) {
            return "—";
        }
        // Minutes are not wrapped into hours, so 3725 gives 62:05.
        final int m = seconds / 60;
        final int s = seconds % 60;
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * The display text of an object target: its duration, distance, pace range, heart-rate zones
     * and cadence, joined by " · ". Without a context it is the Chinese text that the session
     * keeps (and its fingerprint covers); with one, it reads in that context's language.
     */
    public static String describeTarget(PlanSource target, android.content.Context language) {
        Integer duration = target.durationSec;
        Integer distance = target.distanceM;
        Integer heartMin = target.heartZoneMin;
        Integer heartMax = target.heartZoneMax;
        List<String> parts = new ArrayList<>();
        if (duration != null) {
            // Whole minutes use the minute template and anything else the seconds template: 1800
            // fills the minute form with 30, and 90 fills the seconds form with 90.
            parts.add(duration % 60 == 0 ? targetPart(language, "%1$d 分钟", duration / 60) : targetPart(language, "%1$d 秒", duration));
        }
        if (distance != null) {
            // Kilometres with one decimal only from 1000 m in steps of 100 m: 1500 gives 1.5 km,
            // while 1050 and 800 stay in metres; this part is never localized.
            parts.add(distance >= 1000 && distance % 100 == 0
                    ? String.format(Locale.US, "%.1f km", distance / 1000.0) : distance + " m");
        }
        if (target.paceMin != null || target.paceMax != null) {
            // A missing bound shows as a dash through formatMmSs, so only pace_max 300 gives
            // —–5:00.
            parts.add(targetPart(language, "配速 %1$s–%2$s/km", formatMmSs(target.paceMin), formatMmSs(target.paceMax)));
        }
        if (heartMin != null || heartMax != null) {
            // Equal bounds collapse to a single zone; otherwise each missing side is a dash.
            parts.add(heartMin != null && heartMin.equals(heartMax) ? targetPart(language, "心率 Z%1$s", heartMin)
                    : targetPart(language, "心率 Z%1$s–%2$s", heartMin == null ? "—" : heartMin, heartMax == null ? "—" : heartMax));
        }
        if (target.cadenceMin != null || target.cadenceMax != null) {
            parts.add(targetPart(language, "步频 %1$s–%2$s spm", target.cadenceMin == null ? "—" : target.cadenceMin,
                    target.cadenceMax == null ? "—" : target.cadenceMax));
        }
        // With no parts at all, a generic label replaces the empty join.
        return parts.isEmpty() ? targetPart(language, "结构化训练") : String.join(" · ", parts);
    }

    /** One part of a target's text, in the language of the context (Chinese without one). */
    private static String targetPart(android.content.Context language, String zh, Object... values) {
        // The Chinese template is the key passed to localize, and the result becomes the format
        // string, so a translation must keep the same %1$ and %2$ placeholders; otherwise
        // String.format fails or drops values.
        return String.format(Locale.ROOT, language == null ? zh : app.i18n.LanguageStrings.localize(language, zh), values);
    }

}
