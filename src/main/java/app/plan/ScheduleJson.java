/*
 * Builds scheduling request bodies and validates server JSON for training calendars and candidate
 * schedules, turning it into CalendarItemStyle, RequestCallback and WorkoutSlot values. Every
 * field read goes through readBoundedString or readBoundedLong, which reject wrong types, empty
 * text and out-of-range numbers with one shared contract exception. The public parsers wrap any
 * failure in an IllegalArgumentException carrying a user-facing message. parseSessions serves both
 * calendars and candidates, and its candidateMode flag changes where schedule fields are read from
 * and which checks apply. Time zones are limited to the three in supportedTimeZones.
 */
package app.plan;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.workout.ActivityTypes;

import org.json.JSONArray;
import org.json.JSONObject;

import work.scheduler.TimedCallback;

public abstract class ScheduleJson {

    public static final HashSet<String> supportedTimeZones = new HashSet<>(Arrays.asList(
            "Asia/Singapore", "Asia/Shanghai", "Asia/Hong_Kong"
    ));
    /**
     * These are the only session status values parseSessions accepts; any other value fails the
     * contract.
     */
    public static final HashSet<String> sessionStatuses = new HashSet<>(Arrays.asList(
            "planned", "accepted", "skipped", "completed", "partial"
    ));

    public static JSONObject buildPlanRequest(
            CalendarItemStyle sessions,
            String sportType,
            LocalDate fromDate,
            boolean[] weekdays,
            int startMinuteOfDay,
            int endMinuteOfDay,
            String timezone) {
        // The sport must be an outdoor type according to ActivityTypes; otherwise nothing else is
        // checked.
        if (!ActivityTypes.isOutdoorType(sportType)) {
            throw new IllegalArgumentException("请选择跑步、骑行、徒步或越野跑训练");
        }
        CalendarItemStyle selectedSessions = sessions.filterByType(sportType, fromDate);
        // Minutes must satisfy 0 <= start < end <= 1439. For example, start 360 and end 1260
        // become "06:00" and "21:00". weekdays is indexed Monday=0 through Sunday=6.
        if (weekdays == null || weekdays.length != 7
                || startMinuteOfDay < 0 || endMinuteOfDay > 1439
                || startMinuteOfDay >= endMinuteOfDay) {
            throw new IllegalArgumentException("请选择有效的可用开始和结束时间");
        }
        requireSupportedZone(timezone);
        try {
            JSONArray windows = new JSONArray();
            // This set tracks dates that already have a window, so each date gets at most one.
            Set<LocalDate> scheduledDates = new HashSet<>();
            for (WorkoutSlot session : (List<WorkoutSlot>) selectedSessions.slots) {
                String status = session.status;
                LocalDate date = session.day;
                // Only planned, non-rest sessions on a selected weekday get a window.
                // scheduledDates.add returns false for a date already seen, so two planned
                // sessions on the same Tuesday produce one window.
                if ("planned".equals(status)
                        && !"rest".equals(session.kind)
                        && weekdays[date.getDayOfWeek().getValue() - 1]
                        && scheduledDates.add(date)) {
                    JSONObject window = new JSONObject()
                            .put("date", date.toString())
                            .put("start_time", java.time.LocalTime.of(
                                    startMinuteOfDay / 60,
                                    startMinuteOfDay % 60
                            ).toString())
                            .put("end_time", java.time.LocalTime.of(
                                    endMinuteOfDay / 60,
                                    endMinuteOfDay % 60
                            ).toString());
                    windows.put(window);
                }
            }
            // If no session qualified, the request is refused instead of sending an empty window
            // list.
            if (windows.length() == 0) {
                throw new IllegalArgumentException("所选星期没有待安排课程，请调整可用日或先采用计划");
            }
            // from_date and days start out from the filtered calendar. When fromDate is non-null
            // they are overwritten below with fromDate and a fixed 7 days.
            JSONObject body = new JSONObject()
                    .put("timezone", timezone)
                    .put("from_date", ((LocalDate) selectedSessions.startDate).toString())
                    .put("days", selectedSessions.days)
                    .put("windows", windows);
            body.put("domain", sportType);
            if (fromDate != null) {
                body.put("from_date", fromDate.toString()).put("days", 7);
            }
            return body;
        } catch (org.json.JSONException error) {
            throw new IllegalArgumentException("排程输入未发送", error);
        }
    }

    /**
     * Only Integer or Long values are accepted, so JSON decimals and numeric strings fail. The
     * range is 1 to max inclusive: with max 63, 63 passes and 0 or 64 fail. A missing key throws
     * JSONException from get.
     */
    public static long readBoundedLong(long max, String name, JSONObject session) throws org.json.JSONException {
        Object raw = session.get(name);
        if (!(raw instanceof Integer || raw instanceof Long)) throw invalidContract();
        long value = ((Number) raw).longValue();
        if (value < 1 || value > max) {
            throw invalidContract();
        }
        return value;
    }

    /**
     * This returns the exception instead of throwing it, so callers write throw invalidContract()
     * and the compiler sees the branch end.
     */
    public static IllegalArgumentException invalidContract() {
        return new IllegalArgumentException("invalid schedule contract");
    }

    /**
     * Returns true only when every candidate slot matches some planned, non-rest slot of the
     * current calendar, filtered by sport and fromDate. A match compares key, sequence, day, kind,
     * label and position, and also requires the candidate's note to equal sportType. A null input
     * gives false, and an empty candidate list gives true.
     */
    public static boolean matchesPlan(
            RequestCallback candidate,
            CalendarItemStyle current,
            String sportType,
            LocalDate fromDate) {
        if (candidate == null || current == null) return false;
        CalendarItemStyle expected = current.filterByType(sportType, fromDate);
        SEARCH:
        for (WorkoutSlot item : (List<WorkoutSlot>) candidate.value) {
            for (WorkoutSlot session : (List<WorkoutSlot>) expected.slots) {
                if (item.key.equals(session.key) && item.sequence == session.sequence
                        && item.day.equals(session.day) && sportType.equals(item.note)
                        && item.kind.equals(session.kind)
                        && item.label.equals(session.label)
                        && Objects.equals(item.position, session.position)
                        && "planned".equals(session.status) && !"rest".equals(session.kind)) {
                    // A match moves straight on to the next candidate slot. Leaving the inner loop
                    // without a match makes the whole check fail.
                    continue SEARCH;
                }
            }
            return false;
        }
        return true;
    }

    public static JSONObject combineSportPlans(
            LinkedHashMap<String, JSONObject> sportPlans,
            LocalDate fromDate) {
        // Exactly four sport responses are required, keyed by the names in order below.
        if (sportPlans == null || sportPlans.size() != 4) {
            throw invalidContract();
        }
        // The fixed order means sessions are appended running, cycling, hiking, then
        // trail_running, whatever order the map was filled in.
        String[] order = {"running", "cycling", "hiking", "trail_running"};
        try {
            JSONObject combined = null;
            JSONArray sessions = new JSONArray();
            String timezone = null;
            for (String sportType : order) {
                JSONObject response = sportPlans.get(sportType);
                // Each response is fully validated on its own first. A missing sport key gives
                // null here, which fails inside parseTrainingCalendar.
                CalendarItemStyle parsed = parseTrainingCalendar(response, fromDate);
                // domain is optional, but when present it must name the sport it was filed under.
                if (response.has("domain")
                        && !sportType.equals(response.optString("domain"))) {
                    throw invalidContract();
                }
                // Every response must report the same time zone as the first one.
                if (timezone != null && !timezone.equals((String) parsed.timezone)) {
                    throw invalidContract();
                }
                timezone = (String) parsed.timezone;
                for (WorkoutSlot session : (List<WorkoutSlot>) parsed.slots) {
                    if (!sportType.equals(session.note)) throw invalidContract();
                }
                if (combined == null) {
                    // The first response is deep-copied through its text form, so its from_date,
                    // days, timezone and memory become the combined result's.
                    combined = new JSONObject(response.toString());
                }
                JSONArray own = response.getJSONArray("sessions");
                for (int i = 0; i < own.length(); i++) {
                    sessions.put(own.getJSONObject(i));
                }
            }
            // domain is removed because the result covers all four sports, and the merged array
            // replaces the first response's sessions.
            combined.remove("domain");
            combined.put("sessions", sessions);
            // Re-parsing checks the merged calendar as a whole, for example plan_session_id
            // uniqueness across sports and the 252-session cap.
            parseTrainingCalendar(combined, fromDate);
            return combined;
        } catch (Exception error) {
            throw new IllegalArgumentException("完整四专项训练日历响应未通过校验", error);
        }
    }

    public static CalendarItemStyle parseTrainingCalendar(
            JSONObject json,
            LocalDate fromDate) {
        try {
            LocalDate startDate = LocalDate.parse(
                    readBoundedString(json, "from_date", 10)
            );
            // days is read with a cap of 63 and must then equal 63 exactly, and from_date must
            // equal the caller's fromDate; a null fromDate therefore always fails.
            int days = (int) readBoundedLong(63, "days", json);
            if (!startDate.equals(fromDate) || days != 63) throw invalidContract();
            String timezone = json.getString("timezone");
            requireSupportedZone(timezone);

            JSONArray sessionArray = json.getJSONArray("sessions");
            ArrayList<WorkoutSlot> sessions = parseSessions(sessionArray, false);
            // Session days must fall in [startDate, startDate + days): with 63 days, offsets 0
            // through 62 pass and offset 63 fails.
            for (WorkoutSlot session : sessions) {
                if (session.day.isBefore(startDate)
                        || !session.day.isBefore(startDate.plusDays(days))) {
                    throw invalidContract();
                }
            }
            JSONObject memory = json.getJSONObject("memory");
            String memoryStatus = memory.getString("state");
            if (!Arrays.asList("not_selected", "unavailable", "available").contains(memoryStatus)) {
                throw invalidContract();
            }
            JSONArray memoryHints = memory.getJSONArray("hints");
            // At most 40 hints are allowed, and each of their four fields must be a non-empty
            // string within its length cap.
            if (memoryHints.length() > 40) throw invalidContract();
            ArrayList<String> parsedHints = new ArrayList<>();
            for (int index = 0; index < memoryHints.length(); index++) {
                JSONObject hint = memoryHints.getJSONObject(index);
                String value = readBoundedString(hint, "value", 1200);
                String source = readBoundedString(hint, "source", 120);
                String assertion = readBoundedString(hint, "assertion", 80);
                String freshness = readBoundedString(hint, "freshness", 80);
                // The source prefix picks which of two source labels is shown, and assertion and
                // freshness choose the wording that follows.
                String label = source.startsWith("everme") ? "EverMe 长期记忆" : "授权记忆服务";
                String inference = "inferred".equals(assertion) || "inference".equals(assertion)
                        ? "推断，待本人确认" : "待本人核对";
                String fresh = "unknown".equals(freshness) ? "记录时间不明" : "记忆时效需核对";
                // Each hint becomes display text: the value, then a source line joined with " · ",
                // then a fixed closing line saying the hint needs the user's confirmation.
                parsedHints.add(value + "\n来源：" + label + " · " + inference
                        + " · " + fresh + "\n记忆提示，需本人确认，不作为身体事实");
            }
            return new CalendarItemStyle(
                    startDate,
                    days,
                    timezone,
                    memoryStatus,
                    sessions,
                    parsedHints
            );
        } catch (Exception error) {
            throw new IllegalArgumentException("训练日历响应未通过校验", error);
        }
    }

    /**
     * Validates a candidate schedule against the current time now. Any failure is reported with a
     * single message saying the candidate expired or the response was incomplete.
     */
    public static RequestCallback parseCandidatePlan(JSONObject json, Instant now) {
        try {
            String candidateId = readBoundedString(json, "candidate_id", 80);
            // Candidate ids are 8 to 80 letters, digits, underscores or hyphens; readBoundedString
            // has already capped the length.
            if (!candidateId.matches("^[A-Za-z0-9_-]{8,80}$")) throw invalidContract();
            long revision = readBoundedLong(1_000_000_000, "revision", json);
            // expires_at must carry an explicit offset and lie strictly after now; an expiry equal
            // to now is rejected.
            Instant expiresAt = OffsetDateTime.parse(json.getString("expires_at")).toInstant();
            if (!expiresAt.isAfter(now)) throw invalidContract();
            JSONArray sessionArray = json.getJSONArray("entries");
            ArrayList<WorkoutSlot> sessions = parseSessions(sessionArray, true);
            // In candidate mode every slot carries a schedule, so the instant taken from each
            // slot's detail is always present. It must be after now, and the slot must still be
            // planned.
            for (WorkoutSlot session : sessions) {
                if (!((Instant) session.detail.getHost()).isAfter(now)
                        || !"planned".equals(session.status)) {
                    throw invalidContract();
                }
            }
            JSONArray unscheduled = json.getJSONArray("unscheduled");
            // At most 112 unscheduled entries are accepted.
            if (unscheduled.length() > 112) throw invalidContract();
            ArrayList<String> gaps = new ArrayList<>();
            for (int i = 0; i < unscheduled.length(); i++) {
                JSONObject gap = unscheduled.getJSONObject(i);
                // Each gap becomes "date · title" on one line and the translated reason on the
                // next.
                String prefix = readBoundedString(gap, "scheduled_date", 10) + " · "
                        + readBoundedString(gap, "title", 160) + "\n"
                        + "未排入：";
                String reasonCode = readBoundedString(gap, "reason", 120);
                // Unrecognised reason codes are shown as received.
                String reason = switch (reasonCode) {
                    case "not_future" -> "课程日期或时段已过去";
                    case "duration_unknown" -> "课程时长尚未确定";
                    case "no_available_window" -> "该日期没有可用时段";
                    case "insufficient_window" -> "可用时段短于课程时长";
                    case "time_conflict" -> "与已有训练时段冲突";
                    case "rest_day" -> "休息日保留恢复安排";
                    case "session_not_planned" -> "课程已接受或已结束，保留原安排";
                    default -> reasonCode;
                };
                gaps.add(prefix + reason);
            }
            // memory_state must be one of the same three values the calendar parser accepts.
            String memoryStatus = json.getString("memory_state");
            if (!Arrays.asList("not_selected", "unavailable", "available")
                    .contains(memoryStatus)) {
                throw invalidContract();
            }
            // The stored JSON is a copy made through text, so later edits to the caller's object
            // do not reach the result.
            return new RequestCallback(
                    candidateId, revision, expiresAt, sessions, gaps, new JSONObject(json.toString())
            );
        } catch (Exception error) {
            throw new IllegalArgumentException("候选安排已过期或响应不完整", error);
        }
    }

    /**
     * Parses and validates one array of sessions. In candidateMode each item carries its own
     * start_at, end_at and timezone, gets the status "candidate" and revision 0, and is capped at
     * 112 items. Calendar items instead read an optional nested schedule object, and the array is
     * capped at 252 items.
     */
    public static ArrayList<WorkoutSlot> parseSessions(
            JSONArray sessionArray,
            boolean candidateMode) throws org.json.JSONException {
        if (sessionArray.length() > (candidateMode ? 112 : 252)) {
            throw invalidContract();
        }
        ArrayList<WorkoutSlot> sessions = new ArrayList<>();
        Set<String> seenIds = new HashSet<>();
        for (int index = 0; index < sessionArray.length(); index++) {
            JSONObject item = sessionArray.getJSONObject(index);
            String identifier = readBoundedString(item, "plan_session_id", 40);
            // Ids must be "ps_" followed by 24 lowercase hex digits, and the same id appearing
            // twice in one array fails.
            if (!identifier.matches("^ps_[0-9a-f]{24}$")
                    || !seenIds.add(identifier)) {
                throw invalidContract();
            }
            long sessionRevision = readBoundedLong(
                    1_000_000_000, "session_revision", item
            );
            LocalDate scheduledDate = LocalDate.parse(
                    readBoundedString(item, "scheduled_date", 10)
            );
            String status = readBoundedString(item, "status", 32);
            if (!sessionStatuses.contains(status)) throw invalidContract();
            String kind = readBoundedString(item, "type", 32);
            String displayTitle = readBoundedString(item, "title", 160);
            // A missing key or an explicit null gives no duration; otherwise the value must be 1
            // to 86400 seconds.
            Integer durationSeconds = item.isNull("duration_seconds")
                    ? null
                    : (int) readBoundedLong(86_400, "duration_seconds", item);

            TimedCallback schedule = null;
            // Candidate items hold schedule fields at top level, so scheduleJson is never null in
            // candidate mode.
            JSONObject scheduleJson = candidateMode
                    ? item
                    : item.optJSONObject("schedule");
            if (scheduleJson != null) {
                String scheduleTimezone = scheduleJson.getString("timezone");
                requireSupportedZone(scheduleTimezone);
                OffsetDateTime start = OffsetDateTime.parse(
                        scheduleJson.getString("start_at")
                );
                OffsetDateTime end = OffsetDateTime.parse(
                        scheduleJson.getString("end_at")
                );
                ZoneId zone = ZoneId.of(scheduleTimezone);
                String scheduleStatus = candidateMode
                        ? "candidate" : scheduleJson.getString("status");
                // Start must precede end, and both must fall on the same local date in the zone.
                // Unless the schedule is stale, that date must equal scheduled_date. Each written
                // offset must match the zone's own offset at that instant, so a Singapore time
                // written with "+09:00" fails.
                if (!start.toInstant().isBefore(end.toInstant())
                        || !start.toInstant().atZone(zone).toLocalDate()
                        .equals(end.toInstant().atZone(zone).toLocalDate())
                        || (!"stale".equals(scheduleStatus)
                        && !start.toInstant().atZone(zone).toLocalDate()
                        .equals(scheduledDate))
                        || !zone.getRules().getOffset(start.toInstant())
                        .equals(start.getOffset())
                        || !zone.getRules().getOffset(end.toInstant())
                        .equals(end.getOffset())) {
                    throw invalidContract();
                }
                // A non-stale schedule must last exactly durationSeconds. For example, 09:00 to
                // 10:30 needs a duration of 5400.
                if (!"stale".equals(scheduleStatus)
                        && (durationSeconds == null
                        || !java.time.Duration.between(
                        start.toInstant(), end.toInstant()
                ).equals(java.time.Duration.ofSeconds(durationSeconds)))) {
                    throw invalidContract();
                }
                // A calendar schedule must be confirmed or stale.
                if (!candidateMode && !"confirmed".equals(scheduleStatus)
                        && !"stale".equals(scheduleStatus)) {
                    throw invalidContract();
                }
                long scheduleRevision = candidateMode
                        ? 0 : readBoundedLong(1_000_000_000, "revision", scheduleJson);
                schedule = new TimedCallback(
                        start.toInstant(),
                        end.toInstant(),
                        scheduleTimezone,
                        scheduleStatus,
                        scheduleRevision
                );
            } else if (item.has("schedule") && !item.isNull("schedule")) {
                throw invalidContract();
            }
            // sport_type is optional, but when present it must be a non-empty string of at most 32
            // characters.
            String sessionSportType = item.has("sport_type")
                    ? readBoundedString(item, "sport_type", 32) : "";
            sessions.add(new WorkoutSlot(
                    identifier,
                    sessionRevision,
                    scheduledDate,
                    status,
                    kind,
                    displayTitle,
                    sessionSportType,
                    durationSeconds,
                    schedule
            ));
        }
        // Ordered by day, then by position within the day (no position last), then by id.
        sessions.sort(java.util.Comparator.comparing((WorkoutSlot slot) -> slot.day)
                .thenComparing(slot -> slot.position == null ? Integer.MAX_VALUE : slot.position)
                .thenComparing(slot -> slot.key));
        return sessions;
    }

    /**
     * The value must be a JSON string, non-empty and at most maxLength UTF-16 units long. Numbers
     * are not converted, and a missing key throws JSONException.
     */
    public static String readBoundedString(JSONObject json, String name, int maxLength)
            throws org.json.JSONException {
        Object value = json.get(name);
        if (!(value instanceof String)) throw invalidContract();
        String text = (String) value;
        if (text.isEmpty() || text.length() > maxLength) throw invalidContract();
        return text;
    }

    /**
     * Converts an instant to the calendar date in the Asia/Singapore zone.
     */
    public static LocalDate toSingaporeDate(java.time.Instant instant) {
        return instant.atZone(ZoneId.of("Asia/Singapore")).toLocalDate();
    }

    /**
     * Zone ids must match one of the three set entries exactly; aliases, offsets and null are
     * refused.
     */
    public static void requireSupportedZone(String timezone) {
        if (!supportedTimeZones.contains(timezone)) {
            throw new IllegalArgumentException("当前仅支持新加坡、中国与香港时区");
        }
    }
}
