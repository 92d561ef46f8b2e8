/*
 * Static helpers that validate coach-service JSON for weekly training drafts, build request bodies
 * for check-ins, coach messages, workouts and schedule actions, and drive queued post-run feedback
 * sync. Draft parsing enters parseTrainingDraft. Drafts whose source is automatic_weekly are
 * checked field by field through requireText, readLong, optionalInt and parseStages; all others
 * get looser legacy checks and are then passed through expandWeeklyPlans, which re-parses each
 * week of a multi-week draft. Draft validation failures surface as PlanException through check,
 * while the request builders throw IllegalArgumentException. Feedback sync shares the static
 * coachClient gate: once syncPendingFeedback holds an allowed claim, it is released directly,
 * through finishSync, or handed to SyncEvent.
 */
package app.plan;

import android.content.Context;
import android.content.SharedPreferences;

import app.achievements.WeeklyDraftHolder;
import app.backup.AppUtils;
import app.coach.PlanResponse;
import app.journey.TextJoiner;
import okhttp3.internal.connection.RealCall;
import app.relay.Utils;
import app.relay.support.RelayHelpers;
import app.session.Account;
import app.session.AgentSessionManager;
import app.session.CoachApiClient;
import app.session.JsonCallback2;
import app.session.SessionManager;
import app.session.TokenCallback;
import app.task.SessionCallback;
import app.text.StringFormat;
import app.upload.CacheEntryState;
import app.workout.ActivityTypes;

import com.example.relay_apk.ui.TimestampGate;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import training.TrackingSample;
import training.TrainingPlan;

public abstract class TrainingPlanUtils {
    /**
     * Index 0 is Monday. The strict and legacy draft checks require week[i].day to equal the code
     * at index i, and validatePlanAnswers accepts only these codes in off_days.
     */
    public static final String[] WEEKDAY_CODES = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    /**
     * Display labels that line up with WEEKDAY_CODES by index, so index 6 is Sunday in both
     * arrays.
     */
    public static final String[] WEEKDAY_LABELS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    /**
     * Shared gate for feedback sync. syncPendingFeedback acquires a claim here and finishSync
     * releases it; when release returns false, finishSync neither records a finish time nor calls
     * back.
     */
    public static final TimestampGate coachClient = new TimestampGate();
    /**
     * fetchSchedule issues one schedule request per entry, in this order, and stops before the
     * next entry once the request is marked active.
     */
    public static final String[] SCHEDULE_DOMAINS = {"running", "cycling", "hiking", "trail_running"};

    /**
     * Exact, case-sensitive match found by a linear scan. A null target returns false, because
     * equals(null) is false for each element.
     */
    public static boolean containsString(String target, String[] array) {
		for (String s : array) {
				if (s.equals(target)) return true;
		}
		return false;
	}

    /**
     * The sport domain travels in the body but is sent as a query parameter. It is checked first,
     * and on failure onError is called and nothing is posted.
     */
    public static void postScheduleAction(SessionManager sm, Account cfg, String path, JSONObject body,
            JsonCallback2 callback) {
        String domain = body.optString("domain", "");
        if (!ActivityTypes.isOutdoorType(domain)) {
            callback.onError("训练运动未通过校验，请重新打开课表");
            return;
        }
        JSONObject payload;
        try {
            // Round-tripping through toString gives a separate object, so removing domain does not
            // change the caller's body, which is still read below for the action id and revision.
            payload = new JSONObject(body.toString());
            payload.remove("domain");
        } catch (Exception error) {
            callback.onError("排程输入未发送");
            return;
        }
        // Any query already on the path is dropped before domain is appended. For example,
        // "/coach/x?a=1" with domain running becomes "/coach/x?domain=running".
        String basePath = path.split("\\?", 2)[0];
        String url = TextJoiner.joinTriple(basePath, "?domain=", domain);
        // 确认与取消走带修订号的动作接口，其余走普通提交
        if (!basePath.endsWith("/confirm") && !basePath.endsWith("/schedule/cancel")) {
            CoachApiClient.getInstance(sm).postToSession(url, payload, cfg.baseUrl, cfg.token, callback);
        } else {
            // Confirm and cancel send a revision taken from the first key present: revision, then
            // expected_revision, then session_revision, else 0.
            CoachApiClient.getInstance(sm).send("POST", url, payload, cfg,
                    body.optString("client_action_id"),
                    body.optLong("revision", body.optLong("expected_revision", body.optLong("session_revision", 0L))),
                    callback);
        }
    }

    public static String buildCoachMessage(String message, String context) {
        // A null message is rejected, but an empty one passes to the length check.
        if (message == null) throw new IllegalArgumentException("empty_coach_message");
        if (context != null && !context.trim().isEmpty()) {
            String prefix = TextJoiner.joinTriple("本次运动参考上下文（用户目标/设备记录，不是医疗诊断）：\n", context, "\n\n我的问题：");
            // startsWith keeps the prefix from being added twice when a message that already
            // carries it is built again. The 2000-character limit is checked afterwards, so the
            // context counts toward it.
            if (!message.startsWith(prefix)) message = TextJoiner.joinPair(prefix, message);
        }
        if (message.length() > 2000) throw new IllegalArgumentException("coach_message_too_long");
        return message;
    }

    public static boolean isObservedToday(JSONObject body, Instant now, ZoneId zone) {
        if (body == null) return false;
        Instant observed = null;
        try { observed = Instant.parse(body.optString("observed_at", "")); } catch (Exception ignored) {}
        // True only when observed_at parses, is not later than now, lies within the last 86,400
        // seconds and falls on the same calendar date in zone. At now 00:30, an observation at
        // 23:50 the day before is within 24 hours but on another date, so the result is false.
        return observed != null && !observed.isAfter(now) && now.minusSeconds(86_400).isBefore(observed)
                && observed.atZone(zone).toLocalDate().equals(now.atZone(zone).toLocalDate());
    }

    public static String formatObservedTime(String raw, ZoneId zone) {
        Instant instant = null;
        // Instant.parse throws on null or malformed text, and the catch turns both into the fixed
        // unknown-time text.
        try { instant = Instant.parse(raw); } catch (Exception ignored) {}
        return instant == null ? "时间未知" : DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA).format(instant.atZone(zone));
    }

    /**
     * SneakyThrows lets the checked JSONException from put escape without a throws clause.
     */
    @SneakyThrows
    public static JSONObject buildDailyCheckin(String clientId, Instant observedAt, String[] values) {
        // The client id must be 8–80 characters from the listed set, and values must hold exactly
        // five entries in the order of keys below.
        if (clientId == null || !clientId.matches("[A-Za-z0-9._:-]{8,80}")
                || observedAt == null || values.length != 5) {
            throw new IllegalArgumentException("请完整填写今日状态");
        }
        JSONObject checkin = new JSONObject()
                .put("client_checkin_id", clientId)
                .put("source", "manual")
                .put("observed_at", observedAt.toString());
        String[] keys = {"sleep_score", "fatigue_score", "soreness_score", "pain_score", "available_minutes"};
        for (int i = 0; i < values.length; i++) {
            // A null or blank entry is rejected, so each of the five fields has to be filled in.
            String raw = values[i] == null ? "" : values[i].trim();
            if (raw.isEmpty()) throw new IllegalArgumentException("每一项都需要你亲自填写");
            double value;
            try { value = Double.parseDouble(raw); }
            catch (Exception error) { throw new IllegalArgumentException("请填写有效数字"); }
            // Scores may be fractional within 0–10, while available minutes must be a whole number
            // within 0–1440. "7.5" passes as a score, but "30.5" minutes is rejected. parseDouble
            // accepts "NaN", so the isFinite test is what rejects it.
            if (!Double.isFinite(value) || value < 0 || value > (i == 4 ? 1440 : 10)
                    || (i == 4 && value != Math.floor(value))) {
                throw new IllegalArgumentException(i == 4 ? "可用时间需为 0–1440 的整分钟" : "感受评分需为 0–10");
            }
            // 可用时间存整数，评分保留小数
            checkin.put(keys[i], i == 4 ? (Object) Integer.valueOf((int) value) : Double.valueOf(value));
        }
        return checkin;
    }

    /**
     * Non-numbers, a null source and NaN or infinite values all give the unknown text. Numbers go
     * through BigDecimal.valueOf so 5.0 prints "5" and 12.50 prints "12.5". Zero is built
     * separately so it prints as plain "0", and toPlainString keeps large values out of exponent
     * form.
     */
    public static String formatNumber(String key, JSONObject source) {
        Object raw = source == null ? null : source.opt(key);
        if (raw instanceof Number) {
            Number number = (Number) raw;
            if (Double.isFinite(number.doubleValue())) {
                BigDecimal decimal = BigDecimal.valueOf(number.doubleValue());
                return (decimal.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : decimal.stripTrailingZeros())
                        .toPlainString();
            }
        }
        return "未知";
    }

    /**
     * Formats minutes and two-digit seconds, so 125 becomes "2:05" and null gives a dash.
     */
    public static String formatClock(Integer seconds) {
        if (seconds == null) return "—";
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Looks for the keys in stage.target first, then in the stage itself, and scales each one to a
     * common unit. Every alias found must give the same scaled value, or PlanException is thrown.
     * duration_min 5 (scale 60) and duration_sec 300 agree at 300. The result is null when no key
     * is present.
     */
    public static Integer resolveStageValue(JSONObject stage, String[] keys, double[] scales, int min, int max) throws PlanException {
        Integer value = null;
        for (JSONObject source : new JSONObject[]{stage.optJSONObject("target"), stage}) {
            if (source == null) continue;
            for (int i = 0; i < keys.length; i++) {
                if (!source.has(keys[i])) continue;
                Integer scaled = scaleStageLimit(source.opt(keys[i]), scales[i], min, max);
                check("阶段数值别名冲突", value == null || value.equals(scaled));
                value = scaled;
            }
        }
        return value;
    }

    /**
     * Shared guard for the draft parsers: a false condition becomes a PlanException carrying the
     * given message.
     */
    public static void check(String message, boolean valid) throws PlanException {
        if (!valid) throw new PlanException(message);
    }

	/**
	 * Turns a day's segments or stages array into SessionLinks. A missing or JSON-null key gives
	 * an empty list; anything else must be an array of at most 64 objects. Each object gets a
	 * normalised type, a title and resolved limits.
	 */
	public static ArrayList<SessionLink> parseStages(String key, JSONObject source) throws PlanException {
		ArrayList<SessionLink> result = new ArrayList<>();
		Object raw = source.opt(key);
		if (raw == null || raw == JSONObject.NULL) return result;
		check("草稿阶段格式无效", raw instanceof JSONArray);
		JSONArray stages = (JSONArray) raw;
		check("草稿阶段过多", stages.length() <= 64);
		for (int i = 0; i < stages.length(); i++) {
			JSONObject stage = stages.optJSONObject(i);
			// Because of short-circuit evaluation, a null element fails this check and throws
			// before stage.has is reached on the next line.
			check("草稿阶段不能携带正式身份", stage != null && !stage.has("stage_id"));
			if (stage.has("order") && !stage.isNull("order"))
				check("草稿阶段顺序无效", readLong(stage, "order", 0, 63) == i);
			// Nesting is not supported, and these keys pass only when they are JSON null, an empty
			// array or an empty object.
			for (String unsupported : new String[]{"repeat", "repeats", "children", "segments"}) {
				if (!stage.has(unsupported)) continue;
				Object value = stage.opt(unsupported);
				check("草稿嵌套阶段无效", value == JSONObject.NULL
						|| value instanceof JSONArray && ((JSONArray) value).length() == 0
						|| value instanceof JSONObject && ((JSONObject) value).length() == 0);
			}
			Object rawType = stage.opt("type");
			String type;
			// A missing or null type means work, and a non-string type becomes null and fails
			// below. Strings are trimmed and lower-cased, so " Warm_Up " maps to warmup and "rest"
			// to recovery.
			if (rawType == null || rawType == JSONObject.NULL) type = "work";
			else if (!(rawType instanceof String)) type = null;
			else {
				String value = ((String) rawType).trim().toLowerCase(Locale.ROOT);
				if ("warmup".equals(value) || "warm_up".equals(value)) type = "warmup";
				else if ("cooldown".equals(value) || "cool_down".equals(value)) type = "cooldown";
				else if (containsString(value, new String[]{"recovery", "rest", "walk"})) type = "recovery";
				else if (containsString(value, new String[]{"work", "easy", "steady", "tempo", "threshold", "interval", "intervals", "long", "long_run"})) type = "work";
				else type = "free".equals(value) ? value : null;
			}
			check("草稿阶段类型无效", type != null);
			// The title comes from title, then name, then a default chosen by type. It is cut to
			// 80 UTF-16 units.
			String title = stage.opt("title") instanceof String ? ((String) stage.opt("title")).trim() : "";
			if (title.isEmpty() && stage.opt("name") instanceof String) title = ((String) stage.opt("name")).trim();
			if (title.isEmpty())
				title = "warmup".equals(type) ? "热身" : "cooldown".equals(type) ? "放松"
						: "recovery".equals(type) ? "恢复" : "free".equals(type) ? "自由跑" : "训练";
			if (title.length() > 80) title = title.substring(0, 80);
			// Durations end in seconds within 10–86,400, where duration_min is multiplied by 60 so
			// 2.5 becomes 150. Distances end in metres within 20–200,000, where distance_km is
			// multiplied by 1000.
			Integer seconds = resolveStageValue(stage, new String[]{"duration_sec", "duration_s", "duration_min"},
					new double[]{1, 1, 60}, 10, 86_400);
			Integer meters = resolveStageValue(stage, new String[]{"distance_m", "distance_km"},
					new double[]{1, 1000}, 20, 200_000);
			// 兼容旧格式 target_kind/target_value
			String legacyKind = null;
			Integer legacyValue = null;
			// target_kind and target_value may appear in target, in the stage, or in both. Each
			// occurrence needs kind time or distance plus a value, and a second occurrence must
			// repeat the same kind and value.
			for (JSONObject target : new JSONObject[]{stage.optJSONObject("target"), stage}) {
				if (target == null || (!target.has("target_kind") && !target.has("target_value"))) continue;
				Object legacyKindValue = target.opt("target_kind");
				check("旧阶段界限不完整", ("time".equals(legacyKindValue) || "distance".equals(legacyKindValue))
						&& target.has("target_value"));
				Integer candidate = scaleStageLimit(target.opt("target_value"), 1,
						"time".equals(legacyKindValue) ? 10 : 20, "time".equals(legacyKindValue) ? 86_400 : 200_000);
				check("旧阶段界限冲突", legacyKind == null || legacyKind.equals(legacyKindValue) && Objects.equals(legacyValue, candidate));
				legacyKind = (String) legacyKindValue;
				legacyValue = candidate;
			}
			// A legacy time limit must agree with any duration already resolved from the newer
			// keys, and then it replaces it. Distance below is handled the same way.
			if ("time".equals(legacyKind)) {
				check("阶段时间别名冲突", seconds == null || seconds.equals(legacyValue));
				seconds = legacyValue;
			}
			if ("distance".equals(legacyKind)) {
				check("阶段距离别名冲突", meters == null || meters.equals(legacyValue));
				meters = legacyValue;
			}
			// Pace is bounded to 120–3600 seconds per km, heart zone to 1–5 and cadence to 40–300,
			// each given as a range or as a single value.
			Integer[] speed = parseStageRange(stage,
					new String[]{"pace_min_sec_per_km"}, new String[]{"pace_max_sec_per_km"},
					new String[]{"pace_s_per_km", "pace_sec_per_km", "pace_s"}, 120, 3_600);
			Integer[] heart = parseStageRange(stage,
					new String[]{"heart_zone_min", "hr_zone_min"}, new String[]{"heart_zone_max", "hr_zone_max"},
					new String[]{"heart_zone", "hr_zone"}, 1, 5);
			Integer[] cadence = parseStageRange(stage,
					new String[]{"cadence_min_spm", "cadence_min"}, new String[]{"cadence_max_spm", "cadence_max"},
					new String[]{"cadence_spm", "cadence"}, 40, 300);
			PlanSource limits = new PlanSource(
					seconds, meters, speed[0], speed[1], heart[0], heart[1], cadence[0], cadence[1]);
			// Every stage needs a duration or a distance, so a stage with only pace or heart-rate
			// targets is rejected.
			check("草稿阶段界限缺失", seconds != null || meters != null);
			result.add(new SessionLink(type, title, limits));
		}
		return result;
	}

	/**
	 * Returns {lower, upper}, either of which may be null. A single value fills the missing ends
	 * and must equal any explicit end: heart_zone 3 alone gives [3, 3], but heart_zone_min 2 with
	 * heart_zone 3 is a conflict.
	 */
	public static Integer[] parseStageRange(JSONObject stage,
											 String[] minimumKeys, String[] maximumKeys, String[] singleKeys,
											 int minimum, int maximum) throws PlanException {
		double[] minimumScales = new double[minimumKeys.length];
		Arrays.fill(minimumScales, 1.0);
		Integer lower = resolveStageValue(stage, minimumKeys, minimumScales, minimum, maximum);
		double[] maximumScales = new double[maximumKeys.length];
		Arrays.fill(maximumScales, 1.0);
		Integer upper = resolveStageValue(stage, maximumKeys, maximumScales, minimum, maximum);
		double[] singleScales = new double[singleKeys.length];
		Arrays.fill(singleScales, 1.0);
		Integer single = resolveStageValue(stage, singleKeys, singleScales, minimum, maximum);
		check("阶段强度别名冲突", single == null || (lower == null || lower.equals(single)) && (upper == null || upper.equals(single)));
		if (lower == null) lower = single;
		if (upper == null) upper = single;
		// An inverted range is rejected, such as pace_min 300 with pace_max 280.
		check("阶段强度范围颠倒", lower == null || upper == null || lower <= upper);
		return new Integer[]{lower, upper};
	}

	public static JSONArray requireArray(String key, JSONObject source) throws PlanException {
		// optJSONArray returns null for a missing key and for a value that is not an array, so
		// both produce the same missing message.
		JSONArray value = source.optJSONArray(key);
		check(key + "缺失", value != null);
		return value;
	}

	/** 展开 1 至 8 周的多周草稿，逐周校验身份、修订、运动和起始日期。 */
	public static List<PlanReply> expandWeeklyPlans(PlanReply plan) throws PlanException {
		// Returns the weeks as separate PlanReply objects. A draft without a weeks array comes
		// back as a one-element list holding the same object.
		if (plan == null) throw new PlanException("缺少训练草稿");
		JSONObject raw = plan.raw;
		// An absent week_count means one week. A present one must be a number equal to its integer
		// value, so 2.5 fails, since optInt gives 2 while optDouble gives 2.5.
		int count = raw.opt("week_count") == null ? 1 : raw.optInt("week_count", 0);
		check("训练周数无效", raw.opt("week_count") == null
				|| raw.opt("week_count") instanceof Number && raw.optDouble("week_count") == count);
		check("训练周数须为1至8周", count >= 1 && count <= 8);
		JSONArray weeks = raw.optJSONArray("weeks");
		if (weeks == null) {
			// The single-week shortcut needs week_count 1 and no weeks key at all. A weeks value
			// that is present but not an array is rejected here.
			check("多周课程缺失", count == 1 && !raw.has("weeks"));
			return Collections.singletonList(plan);
		}
		check("多周课程数量不一致", weeks.length() == count);
		List<PlanReply> result = new ArrayList<>();
		// Domain comes from the top-level draft, then basis, then running. Each week's own domain
		// must equal it.
		String domain = raw.optString("domain", plan.basis.optString("domain", "running"));
		for (int i = 0; i < count; i++) {
			JSONObject rawWeek = weeks.optJSONObject(i);
			// Each week is re-parsed through parseTrainingDraft, and rejecting a nested weeks key
			// keeps that recursion to one level.
			check("训练周数据无效", rawWeek != null && !rawWeek.has("weeks"));
			PlanReply parsed = parseTrainingDraft(rawWeek);
			String parsedDomain = parsed.basis.optString("domain", "running");
			String rawDomain = parsed.raw.optString("domain", parsedDomain);
			// Every week keeps the draft id and revision, and week i must start exactly i weeks
			// after the first, so index 2 starts 14 days after plan.date.
			check("多周身份、修订或运动不一致", plan.planId.equals(parsed.planId)
					&& plan.version == parsed.version
					&& domain.equals(rawDomain)
					&& plan.date.plusWeeks(i).equals(parsed.date));
			if (i == 0)
				check("首周与多周安排不一致", plan.week.toString()
						.equals(parsed.week.toString()) && plan.totalDurationSec == parsed.totalDurationSec);
			result.add(parsed);
		}
		return Collections.unmodifiableList(result);
	}

	/** 校验服务端草稿并构造 PlanReply：自动每周草稿逐项严格校验，其余草稿按旧格式校验。 */
	public static PlanReply parseTrainingDraft(JSONObject source) throws PlanException {
		// Only a source field exactly equal to automatic_weekly selects the strict branch.
		// Everything else, including a null source, goes to the legacy checks below.
		if (source != null && "automatic_weekly".equals(source.opt("source"))) {
			check("自动草稿来源无效", "automatic_weekly".equals(source.opt("source")));
			check("自动草稿缺少采用边界", Boolean.TRUE.equals(source.opt("requires_adoption")));
			check("自动草稿意图来源无效", "system_suggestion".equals(source.opt("intent_source")));
			// requireText caps the length at 100, and the pattern then requires 5–100 letters,
			// digits, underscores or hyphens.
			String draftId = requireText(source, "draft_id", 100);
			check("草稿编号无效", draftId.matches("[A-Za-z0-9_-]{5,100}"));
			// The revision must be a plain integer of at least 1.
			long revision = readLong(source, "revision", 1, Long.MAX_VALUE);
			LocalDate weekStart;
			try {
				// week_start must be an ISO date of at most ten characters that falls on a Monday.
				// A parse error maps to the same message as a wrong weekday.
				weekStart = LocalDate.parse(requireText(source, "week_start", 10));
				check("周起点无效", weekStart.getDayOfWeek().getValue() == DayOfWeek.MONDAY.getValue());
			} catch (DateTimeException ex) {
				throw new PlanException("周起点无效");
			}
			// The draft needs exactly seven day objects, a notes array of strings and a basis
			// object.
			JSONArray week = requireArray("week", source);
			check("草稿不是完整七天安排", week.length() == 7);
			JSONArray notes = requireArray("notes", source);
			requireStringArray("草稿说明无效", notes);
			JSONObject basis = requireObject("basis", source);
			String sportDomain = WeeklyDraftHolder.extractDomain(source);
			// When no domain appears anywhere and basis.source names running records, the domain
			// defaults to running before the server-trust checks.
			if (sportDomain == null && !source.has("domain") && !basis.has("domain")
					&& "server_trusted_running_records".equals(basis.opt("source")))
				sportDomain = "running";
			check("服务端训练依据缺失", ActivityTypes.isOutdoorType(sportDomain)
					&& WeeklyDraftHolder.isServerTrusted(sportDomain, source)
					&& !WeeklyDraftHolder.hasConflictingDomain(sportDomain, source));
			// adopted must be a boolean. When it is true, adopted_plan_id must be non-blank text
			// equal to adopted_plan.plan_id.
			check("采用状态无效", (source.opt("adopted") instanceof Boolean));
			if (Boolean.TRUE.equals(source.opt("adopted"))) {
				JSONObject adoptedPlan = requireObject("adopted_plan", source);
				check("已采用草稿缺少正式计划身份", requireText(source, "adopted_plan_id", 100)
						.equals(adoptedPlan.opt("plan_id")));
			}
			ArrayList<DraftDay> days = new ArrayList<>();
			// Hiking and trail running get the extra outdoor checks inside the day loop and the
			// conflict check after it.
			final boolean recordedDomain = "hiking".equals(sportDomain) || "trail_running".equals(sportDomain);
			int plannedSessions = 0;
			boolean knownDuration = true;
			boolean knownDistance = true;
			// Totals add up only training days. Each known flag turns false on the first training
			// day without a duration or distance.
			long totalSeconds = 0;
			long totalMeters = 0;
			for (int i = 0; i < 7; i++) {
				JSONObject day = week.optJSONObject(i);
				check("草稿日期无效", day != null);
				// Day i must carry the weekday code at index i, so the week runs Monday to Sunday.
				check("草稿日期顺序无效", WEEKDAY_CODES[i].equals(day.opt("day")));
				requireText(day, "title", 240);
				// The type is trimmed and lower-cased before it is matched against the allowed
				// list; rest and off mark a rest day.
				String type = requireText(day, "type", 40).trim().toLowerCase(Locale.ROOT);
				check("训练类型无效", containsString(type, new String[]{
						"free", "easy", "stationary", "slow_jog", "recovery", "rest", "off", "steady", "tempo", "threshold", "interval", "intervals",
						"fartlek", "lsd", "long", "long_run", "free_hike", "free_trail"}));
				final boolean rest = "rest".equals(type) || "off".equals(type);
				JSONArray reasons = requireArray("why", day);
				check("训练依据缺失", reasons.length() > 0);
				requireStringArray("训练依据无效", reasons);
				// optionalInt requires each of these keys to be present on every day. A JSON null
				// means unknown, and a number must be a whole value from 0 up to the given
				// maximum.
				Integer seconds = optionalInt(day, "duration_sec", 86_400);
				Integer meters = optionalInt(day, "distance_m", 200_000);
				Integer wholeMinutes = optionalInt(day, "minutes", 1_440);
				// A rest day needs duration_sec 0 and minutes 0, while distance may be null or 0.
				if (rest) {
					check("休息日界限无效", Objects.equals(seconds, 0)
							&& (meters == null || meters == 0) && Objects.equals(wholeMinutes, 0));
				} else {
					plannedSessions++;
					check("训练秒数无效", seconds == null || seconds >= 60);
					check("训练米数无效", meters == null || meters >= 100);
					// Displayed minutes are seconds rounded up: 3030 seconds must show 51. When
					// seconds are unknown, minutes must be null or 0.
					check("显示分钟与真实秒数不一致", seconds == null
							? wholeMinutes == null || wholeMinutes == 0
							: Objects.equals(wholeMinutes, (seconds + 59) / 60));
					if (seconds == null) knownDuration = false; else totalSeconds += seconds;
					if (meters == null) knownDistance = false; else totalMeters += meters;
				}
				// Both projections are parsed so each is validated. When both exist they must be
				// deep-equal, and segments is the one used.
				List<SessionLink> segments = parseStages("segments", day);
				List<SessionLink> stages = parseStages("stages", day);
				if (day.has("segments") && day.has("stages"))
					check("草稿阶段投影不一致", jsonEquals(day.opt("segments"), day.opt("stages")));
				if (day.has("segments")) stages = segments;
				// Rest days carry no stages, and a training day needs a duration, a distance or at
				// least one stage.
				if (rest) check("休息日不能带训练阶段", stages.isEmpty());
				else check("训练界限缺失", seconds != null || meters != null || !stages.isEmpty());
				// Stage sums are compared only when every stage has that value. Stages of 300,
				// 1800 and 300 seconds require duration_sec 2400.
				if (!stages.isEmpty()) {
					boolean stageSeconds = true;
					long subDurationTotal = 0;
					long subDistanceTotal = 0;
					boolean subDistance = true;
					for (SessionLink stage : stages) {
						if (stage.target.durationSec == null) stageSeconds = false;
						else subDurationTotal += stage.target.durationSec;
						if (stage.target.distanceM == null) subDistance = false;
						else subDistanceTotal += stage.target.distanceM;
					}
					check("草稿阶段秒数总和不一致", seconds == null || !stageSeconds || seconds == subDurationTotal);
					check("草稿阶段米数总和不一致", meters == null || !subDistance || meters == subDistanceTotal);
				}
				if (recordedDomain) {
					// For outdoor domains, day i's date and scheduled_date, when present, must
					// equal week_start plus i days. domain and sport_type must name the draft's
					// sport.
					LocalDate scheduled = weekStart.plusDays(i);
					check("户外课程项目身份不一致", sportDomain.equals(day.opt("domain"))
							&& sportDomain.equals(day.opt("sport_type")));
					for (String authoritativeDate : new String[]{"date", "scheduled_date"})
						if (day.has(authoritativeDate)) check("户外课程日期不一致",
								scheduled.toString().equals(day.opt(authoritativeDate)));
					// Outdoor days must be rest, or free_hike for hiking and free_trail for trail
					// running.
					check("户外课程类型不一致", (rest ? "rest" : "hiking".equals(sportDomain)
							? "free_hike" : "free_trail").equals(type));
					if (!rest) {
						// An outdoor session lasts 1200–5400 seconds in whole minutes, with no
						// distance and a distance_status of unknown.
						check("户外时间或未知里程无效", seconds != null && seconds >= 1_200 && seconds <= 5_400
								&& seconds % 60 == 0 && meters == null && "unknown".equals(day.opt("distance_status")));
						// An outdoor session is exactly warmup 300 s, work for the rest, then
						// cooldown 300 s; 3600 seconds splits into 300, 3000 and 300.
						check("户外完整时间阶段无效", stages.size() == 3
								&& "warmup".equals(stages.get(0).type) && "work".equals(stages.get(1).type)
								&& "cooldown".equals(stages.get(2).type)
								&& Integer.valueOf(300).equals(stages.get(0).target.durationSec)
								&& Integer.valueOf(seconds - 600).equals(stages.get(1).target.durationSec)
								&& Integer.valueOf(300).equals(stages.get(2).target.durationSec));
						for (SessionLink stage : stages) {
							PlanSource target = stage.target;
							// Outdoor stages may not carry a distance, pace, heart-zone or cadence
							// target.
							check("户外未知能力不能补成指标目标", target.distanceM == null
									&& target.paceMin == null && target.paceMax == null && target.heartZoneMin == null
									&& target.heartZoneMax == null && target.cadenceMin == null && target.cadenceMax == null);
						}
						JSONObject prescription = requireObject("outdoor_prescription", day);
						// The ascent is either explicitly null with an unknown basis, or exactly 0
						// on a flat recovery day with the recovery basis. schema_version must be
						// 1, and terrain must be flat, rolling or hilly.
						boolean unknownAscent = prescription.has("target_ascent_m")
								&& prescription.isNull("target_ascent_m")
								&& "unknown".equals(prescription.optString("ascent_basis"));
						boolean recoveryAscent = Boolean.TRUE.equals(prescription.opt("recovery"))
								&& "recovery".equals(prescription.optString("phase"))
								&& "flat".equals(prescription.optString("terrain"))
								&& Integer.valueOf(0).equals(prescription.opt("target_ascent_m"))
								&& "system_recovery_flat_ceiling".equals(prescription.optString("ascent_basis"));
						check("户外地形或未知爬升依据无效", readLong(prescription, "schema_version", 1, 1) == 1
								&& (unknownAscent || recoveryAscent)
								&& containsString(prescription.optString("terrain"),
								new String[]{"flat", "rolling", "hilly"}));
					}
				} else
					check("户外课程不能改标为公路项目", !"free_hike".equals(type) && !"free_trail".equals(type));
				// The parsed day is kept for the outdoor conflict check after the loop and for the
				// summary.
				days.add(new DraftDay(rest, seconds, meters, stages));
			}
			String durationStatus = requireText(source, "duration_status", 30);
			String distanceStatus = requireText(source, "distance_status", 30);
			// Status strings must mirror the known flags: planned_duration or planned_distance
			// only when every training day had that value.
			check("总时长状态不一致", (knownDuration ? "planned_duration" : "unknown").equals(durationStatus));
			check("总里程状态不一致", (knownDistance ? "planned_distance" : "unknown").equals(distanceStatus));
			Integer totalSeconds2 = optionalInt(source, "total_duration_sec", 604_800);
			Integer totalMinutes = optionalInt(source, "total_minutes", 10_080);
			// total_duration_sec must equal the summed seconds when all are known, and null
			// otherwise. total_minutes rounds up, so 9030 seconds needs 151.
			check("总时长与七天安排不一致", Objects.equals(totalSeconds2, knownDuration ? (int) totalSeconds : null));
			check("总分钟与真实秒数不一致", Objects.equals(totalMinutes,
					totalSeconds2 == null ? null : (totalSeconds2 + 59) / 60));
			// weekly_km must be a number within 0–1400 equal to the summed metres over 1000, or 0
			// when a distance is unknown; 5000 m plus 8000 m needs 13.0.
			double weeklyKm = requireDistanceKm("weekly_km", source);
			check("总里程与七天安排不一致", Math.abs(weeklyKm - (knownDistance ? totalMeters / 1000.0 : 0)) < 1e-6);
			// The intention must describe a system suggestion: actual_days equals the planned
			// training days, and the actual totals mirror the top-level totals.
			JSONObject intention = requireObject("intention", source);
			check("系统建议意图无效", "system_suggestion".equals(intention.opt("source")));
			check("本人条件状态无效", intention.opt("user_requested") instanceof Boolean);
			check("实际训练次数不一致", readLong(intention, "actual_days", 0, 7) == plannedSessions);
			check("实际总秒数不一致", Objects.equals(optionalInt(intention, "actual_total_duration_sec", 604_800), totalSeconds2));
			if (intention.has("actual_total_minutes"))
				check("实际总分钟不一致", Objects.equals(optionalInt(intention, "actual_total_minutes", 10_080), totalMinutes));
			if (knownDistance)
				check("实际总里程不一致", Math.abs(requireDistanceKm("actual_weekly_km", intention) - weeklyKm) < 1e-6);
			else check("未知里程不能制造数值", intention.has("actual_weekly_km") && intention.isNull("actual_weekly_km"));
			check("系统建议不能冒充四问选择", requireArray("choices", intention).length() == 0);
			requireStringArray("系统建议说明无效", requireArray("reasons", intention));
			// Each requested field must come from the allowed list. HashSet.add returns false on a
			// repeat, so a duplicate fails.
			HashSet<String> userFields = new HashSet<>();
			if (intention.has("requested_fields")) {
				JSONArray requested = requireArray("requested_fields", intention);
				for (int i = 0; i < requested.length(); i++) {
					Object item = requested.opt(i);
					check("本人条件字段无效", item instanceof String
							&& containsString((String) item, new String[]{
							"days_per_week", "session_minutes", "off_days", "intensity", "goal",
							"weekly_km_hint", "injuries", "method", "race"})
							&& userFields.add((String) item));
				}
			}
			// user_requested is true exactly when requested_fields is non-empty. requested_days
			// and requested_session_minutes appear exactly when their field is listed.
			check("本人条件来源不一致", Boolean.TRUE.equals(intention.opt("user_requested")) == !userFields.isEmpty());
			check("本人频率条件来源缺失", intention.has("requested_days") == userFields.contains("days_per_week"));
			check("本人分钟条件来源缺失", intention.has("requested_session_minutes") == userFields.contains("session_minutes"));
			// Requested days range over 2–6 and minutes over 20–90. With both present,
			// requested_total_minutes must equal their product, so 4 × 45 needs 180; with either
			// missing, the total must be absent.
			Integer requestedDays = userFields.contains("days_per_week") ? (int) readLong(intention, "requested_days", 2, 6) : null;
			Integer requestedMinutes = userFields.contains("session_minutes") ? (int) readLong(intention, "requested_session_minutes", 20, 90) : null;
			if (requestedDays != null && requestedMinutes != null)
				check("本人总分钟条件不一致", readLong(intention, "requested_total_minutes", 40, 540) == requestedDays * requestedMinutes);
			else check("不能制造完整本人条件", !intention.has("requested_total_minutes"));
			if (recordedDomain) {
				// Outdoor conflict is true when the requested day count differs from the planned
				// sessions, or when any training day's seconds differ from requested minutes × 60.
				// It must equal intention.conflict, and a conflict needs a non-empty reasons
				// array.
				boolean conflict = requestedDays != null && requestedDays != plannedSessions;
				if (requestedMinutes != null)
					for (DraftDay day : days)
						if (!day.rest && !Integer.valueOf(requestedMinutes * 60).equals(day.durationSec))
							conflict = true;
				check("本人户外条件与实际安排的冲突状态不一致",
						intention.opt("conflict") instanceof Boolean && intention.optBoolean("conflict") == conflict);
				if (conflict) check("户外条件差异缺少说明", requireArray("reasons", intention).length() > 0);
			} else check("系统建议冲突状态无效", Boolean.FALSE.equals(intention.opt("conflict")));
			// Only this branch builds a summary, and later readers such as buildPlanComparison use
			// it to tell strict drafts from legacy ones.
			ActivitySummary summary = new ActivitySummary(draftId, revision, weekStart, week,
					notes, basis, intention, days, totalSeconds2, totalMinutes,
					weeklyKm, distanceStatus, plannedSessions, userFields);
			return new PlanReply(source, draftId, revision, weekStart, week, notes, basis, summary);
		}
		// Legacy drafts read their fields with optString and optLong defaults, so missing values
		// turn into defaults that the following checks reject.
		if (source == null) throw new PlanException("空草稿响应");
		String draftId = source.optString("draft_id", "");
		if (!draftId.matches("[A-Za-z0-9_-]{5,100}")) throw new PlanException("草稿编号无效");
		long revision = source.optLong("revision", 0);
		// A missing or non-numeric revision defaults to 0 and is rejected.
		if (revision < 1) throw new PlanException("草稿修订号无效");
		LocalDate weekStart;
		try {
			weekStart = LocalDate.parse(source.optString("week_start", ""));
			// Any parse failure and the non-Monday exception both land in the catch and map to one
			// message.
			if (weekStart.getDayOfWeek().getValue() != DayOfWeek.MONDAY.getValue()) throw new IllegalArgumentException("not Monday");
		} catch (Exception e) {
			throw new PlanException("周起点无效");
		}
		JSONArray week = source.optJSONArray("week");
		if (week == null || week.length() != 7) throw new PlanException("草稿不是完整七天安排");
		for (int i = 0; i < 7; i++) {
			JSONObject day = week.optJSONObject(i);
			// Each legacy day needs its weekday code, a non-blank title and type, and a non-empty
			// why array. The message counts days from 1.
			if (day == null || !WEEKDAY_CODES[i].equals(day.optString("day", ""))
					|| day.optString("title", "").trim().isEmpty() || day.optString("type", "").trim().isEmpty()
					|| day.optJSONArray("why") == null || day.optJSONArray("why").length() == 0) {
				throw new PlanException("第 " + (i + 1) + " 天安排或依据缺失");
			}
			// minutes must be present and non-negative, and it may be 0 only when type is exactly
			// "rest", untrimmed.
			int minutes = day.optInt("minutes", -1);
			if (minutes < 0 || (minutes == 0 && !"rest".equals(day.optString("type"))))
				throw new PlanException("训练时长无效");
			// duration_sec, when present, must be a non-negative integer value, and it is zero
			// exactly on rest days.
			if (day.has("duration_sec") && (!(day.opt("duration_sec") instanceof Number)
					|| day.optDouble("duration_sec") != day.optInt("duration_sec", -1)
					|| day.optInt("duration_sec", -1) < 0
					|| "rest".equals(day.optString("type")) != (day.optInt("duration_sec") == 0)))
				throw new PlanException("准确训练时长无效");
			if (day.has("distance_status") && !containsString(
					day.optString("distance_status"), new String[]{"unknown", "planned_distance"}))
				throw new PlanException("里程状态无效");
			// Each segment needs a title, a type and a positive integer duration. Their sum must
			// equal duration_sec, or minutes × 60 when duration_sec is absent, so minutes 40 needs
			// 2400.
			JSONArray segments = day.optJSONArray("segments");
			if (segments == null) continue;
			long segmentTotal = 0;
			for (int j = 0; j < segments.length(); j++) {
				JSONObject segment = segments.optJSONObject(j);
				if (segment == null || segment.optString("title").isEmpty()
					|| segment.optString("type").isEmpty()
						|| !(segment.opt("duration_sec") instanceof Number)
						|| segment.optDouble("duration_sec") != segment.optInt("duration_sec", -1)
						|| segment.optInt("duration_sec", -1) <= 0)
					throw new PlanException("训练阶段或准确时长无效");
				segmentTotal += segment.optInt("duration_sec");
			}
			if (segmentTotal != day.optInt("duration_sec", minutes * 60))
				throw new PlanException("训练阶段与总时长不一致");
		}
		JSONArray notes = source.optJSONArray("notes");
		JSONObject basis = source.optJSONObject("basis");
		// The basis source must read server_trusted_ plus the domain plus _records, with the
		// domain taken from the draft, then basis, then running.
		String domain = source.optString("domain", basis == null ? "running" : basis.optString("domain", "running"));
		if (notes == null || basis == null || !ActivityTypes.isOutdoorType(domain)
				|| !TextJoiner.joinTriple("server_trusted_", domain, "_records").equals(basis.optString("source")))
			throw new PlanException("服务端训练依据缺失");
		if (source.optBoolean("adopted", false)) {
			JSONObject plan = source.optJSONObject("adopted_plan");
			if (plan == null || source.optString("adopted_plan_id", "").isEmpty()
					|| !source.optString("adopted_plan_id", "").equals(plan.optString("plan_id", "")))
				throw new PlanException("已采用草稿缺少正式计划身份");
		}
		// weekly_km must be finite and non-negative. A missing total_minutes defaults to -1 and
		// fails.
		if (!Double.isFinite(source.optDouble("weekly_km", Double.NaN))
				|| source.optDouble("weekly_km", -1) < 0 || source.optInt("total_minutes", -1) < 0)
			throw new PlanException("总量或时长无效");
		if (source.has("distance_status") && !containsString(
				source.optString("distance_status"), new String[]{"unknown", "planned_distance"}))
			throw new PlanException("里程状态无效");
		// When a total is given, every day must carry duration_sec and the seven values must add
		// up to it exactly.
		if (source.has("total_duration_sec")) {
			long total = 0;
			for (int i = 0; i < week.length(); i++) {
				JSONObject day = week.optJSONObject(i);
				if (!day.has("duration_sec")) throw new PlanException("准确训练时长缺失");
				total += day.optInt("duration_sec", -1);
			}
			if (!(source.opt("total_duration_sec") instanceof Number)
					|| source.optDouble("total_duration_sec") != total)
				throw new PlanException("总时长与七天安排不一致");
		}
		JSONObject intention = source.optJSONObject("intention");
		// The intention is optional in legacy drafts, but when present its requested bounds must
		// hold, actual_days must count non-rest days, and actual km may differ from weekly_km by
		// at most 0.01.
		if (intention != null) {
			int actualDays = 0;
			for (int i = 0; i < week.length(); i++)
				if (!"rest".equals(week.optJSONObject(i).optString("type"))) actualDays++;
			if (intention.optInt("requested_days", 0) < 1 || intention.optInt("requested_days", 0) > 6
					|| intention.optInt("requested_session_minutes", 0) < 20
					|| intention.optInt("requested_session_minutes", 0) > 90
					|| intention.optInt("actual_days", -1) != actualDays
					|| intention.optInt("actual_total_minutes", -1) != source.optInt("total_minutes", -2)
					|| Math.abs(intention.optDouble("actual_weekly_km", -1) - source.optDouble("weekly_km", -2)) > 0.01)
				throw new PlanException("训练意愿与实际课表对比不一致");
			if (source.has("total_duration_sec")
					&& intention.optInt("actual_total_duration_sec", -1)
					!= source.optInt("total_duration_sec", -2))
				throw new PlanException("训练意愿与准确时长不一致");
		}
		// Legacy drafts carry no summary, which routes later display code to the intention-based
		// text.
		PlanReply draft = new PlanReply(source, draftId, revision, weekStart, week, notes, basis, null);
		// 旧格式草稿也要通过多周校验
		expandWeeklyPlans(draft);
		return draft;
	}

    public static JSONObject requireObject(String value, JSONObject source) throws PlanException {
        // A missing key and a non-object value both give the missing message.
        JSONObject object = source.optJSONObject(value);
        check(value + "缺失", object != null);
        return object;
    }

    public static JSONObject buildCommitmentAction(JSONObject container, String action, String remoteId, Instant due) throws JSONException {
        // The episode id must match the 5–100 character pattern, and the remote id must be
        // non-empty.
        if (container == null || !container.optString("episode_id").matches("[A-Za-z0-9_-]{5,100}") || remoteId == null || remoteId.isEmpty())
            throw new IllegalArgumentException("约定身份无效");
        JSONObject commitment = container.optJSONObject("commitment");
        JSONObject request = new JSONObject().put("action", action).put("event_id", remoteId)
                .put("expected_revision", commitment == null ? 0 : commitment.optLong("revision", -1));
        // A due time goes under silence_until for the silence action and under due_at for every
        // other action.
        if (due != null) request.put("silence".equals(action) ? "silence_until" : "due_at", due.toString());
        return request;
    }

    public static String requireText(JSONObject source, String value, int length) throws PlanException {
        Object item = source.opt(value);
        // Length is measured on the raw string, and blankness after trimming; the value returned
        // is not trimmed.
        check(value + "无效", item instanceof String
                && ((String) item).length() <= length
                && !((String) item).trim().isEmpty());
        return (String) item;
    }

    public static void requireStringArray(String message, JSONArray values) throws PlanException {
        // Only element types are checked, so an empty array passes.
        for (int i = 0; i < values.length(); i++) {
            check(message, values.opt(i) instanceof String);
        }
    }

    public static Integer optionalInt(JSONObject source, String value, int maximum) throws PlanException {
        // The key must exist. Explicit JSON null returns null, and any other value goes through
        // readLong with a floor of 0.
        check(value + "缺失", source.has(value));
        if (!source.has(value) || source.isNull(value)) return null;
		int result = (int) readLong(source, value, 0, maximum);
		return result;
	}

    public static double requireDistanceKm(String value, JSONObject source) throws PlanException {
        Object raw = source.opt(value);
        // Any JSON number within 0–1400 passes, fractions included.
        check(value + "必须为数值", raw instanceof Number);
        double number = ((Number) raw).doubleValue();
        check(value + "超出范围", Double.isFinite(number) && number >= 0 && number <= 1400);
        return number;
    }

	public static long readLong(JSONObject source, String value, long minimum, long maximum) throws PlanException {
		Object raw = source.opt(value);
		// The number's text must look like a plain integer, so 3.0 and 1e3 are rejected even
		// though they are whole. A value too large for long matches the pattern, fails parseLong,
		// and is reported as out of range.
		check(value + "必须为整数", raw instanceof Number && raw.toString().matches("-?(0|[1-9][0-9]*)"));
		try {
			long result = Long.parseLong(raw.toString());
			check(value + "超出范围", result >= minimum && result <= maximum);
			return result;
		} catch (NumberFormatException error) {
			throw new PlanException(value + "超出范围");
		}
	}

    public static int scaleStageLimit(Object raw, double scale, int minimum, int maximum) throws PlanException {
        check("阶段界限必须为数值", raw instanceof Number);
        // The value is scaled first, then rounded to the nearest integer with ties to even by
        // Math.rint, so 10.5 becomes 10 and 11.5 becomes 12. The range check applies to the
        // rounded value.
        double product = ((Number) raw).doubleValue() * scale;
        check("阶段界限必须有限", Double.isFinite(product));
        double rounded = Math.rint(product);
        check("阶段界限超出范围", rounded >= minimum && rounded <= maximum);
        return (int) rounded;
    }

    public static boolean jsonEquals(Object left, Object right) {
        // Identity comes first, so two JSON NULL sentinels compare equal while NULL against
        // anything else is false.
        if (left == right) return true;
        if (left == null || right == null || left == JSONObject.NULL || right == JSONObject.NULL) return false;
        // Objects compare by key set and values regardless of key order; arrays compare element by
        // element in order.
        if (left instanceof JSONObject && right instanceof JSONObject) {
            JSONObject one = (JSONObject) left;
            JSONObject two = (JSONObject) right;
            if (one.length() != two.length()) return false;
            Iterator<String> keys = one.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!two.has(key) || !jsonEquals(one.opt(key), two.opt(key))) return false;
            }
            return true;
        }
        if (left instanceof JSONArray && right instanceof JSONArray) {
            JSONArray one = (JSONArray) left;
            JSONArray two = (JSONArray) right;
            if (one.length() != two.length()) return false;
            for (int i = 0; i < one.length(); i++)
                if (!jsonEquals(one.opt(i), two.opt(i))) return false;
            return true;
        }
        // Numbers compare as doubles, so 1 and 1.0 are equal.
        if (left instanceof Number && right instanceof Number)
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue()) == 0;
        return left.equals(right);
    }

    public static boolean matchesSportType(String expected, JSONObject data) {
        if (!ActivityTypes.supportedTypes.contains(expected)) return false;
        // A payload without sport_type matches only running; otherwise the types must be equal.
        return data.has("sport_type") ? expected.equals(data.opt("sport_type")) : "running".equals(expected);
    }

	public static void syncPendingFeedback(Context context, BooleanCallback callback) {
		Context appContext = context.getApplicationContext();
		TimestampGate gate = coachClient;
		// The claim is taken before any other work. When it is not allowed, the callback gets its
		// stale flag and the gate is left untouched.
		CacheEntryState claim = gate.acquire();
		if (!claim.allowed) {
			callback.onResult(claim.stale);
			return;
		}
		// When sync is disabled, the claim is released directly and the result is reported as true
		// without touching the outbox.
		if (!isFeedbackSyncEnabled()) {
			gate.release(claim);
			callback.onResult(true);
			return;
		}
		SessionManager sm = new SessionManager(appContext);
		// Only a signed-in, non-guest user with a positive id reaches the outbox; everyone else
		// finishes with false.
		if (sm.isLoggedIn() && !sm.isGuest() && sm.getUserId() > 0) {
			syncAcceptedPlanWith(appContext, sm, new SubmissionQueue(new PostRunFeedbackOutbox(appContext)), claim, callback);
			return;
		}
		finishSync(claim, callback, false);
	}

	/** 领取最早一条待提交的训练反馈；安全保留可恢复时交给教练会话提交。 */
	public static void syncAcceptedPlanWith(Context source, SessionManager sm,
			SubmissionQueue outbox, CacheEntryState claim, BooleanCallback callback) {
		// The login conditions are checked again because this method can also be called directly
		// with another SessionManager.
		long uid = sm.getUserId();
		boolean loggedIn = sm.isLoggedIn();
		boolean pending = true;
		if (!(loggedIn && !sm.isGuest() && sm.getUserId() > 0)) {
			finishSync(claim, callback, false);
			return;
		}
		Account cfg = Account.from(sm);
		long now = System.currentTimeMillis();
		// An entry counts only when the fact-authority store knows a domain for its run under this
		// user and owner key.
		Predicate<SyncAck> hasDomain = entry -> cfg != null
				&& AgentStore.factAuthorityStore(source).domainFor(entry.runId, uid, cfg.ownerKey) != null;
		SyncAck candidate;
		// The outbox is read under its own lock, so the list is not read while another holder of
		// that lock changes it.
		synchronized (outbox) {
			Collection<SyncAck> entries = outbox.loadEntries();
			if (uid > 0 && entries != null) {
				// The candidate is this user's entry in state 1 that is ready now and has the
				// earliest retryAt.
				candidate = entries.stream().filter(entry -> entry.userId == uid
								&& entry.state == 1
								&& entry.isReadyAt(now)
								&& hasDomain.test(entry))
						.min(Comparator.comparingLong(entry -> entry.retryAt)).orElse(null);
			} else candidate = null;
		}
		// With nothing ready, the result is true only when this user still has state-1 entries
		// with a known domain that are not yet ready. A null entry list or a null account gives
		// false.
		if (candidate == null) {
			if (cfg != null) {
				int domains;
				synchronized (outbox) {
					List<SyncAck> entries = outbox.loadEntries();
					if (entries == null) {
						domains = -1;
					} else {
						domains = 0;
						for (SyncAck entry : entries) {
							if (entry.userId == uid
									&& entry.state == 1
									&& AgentStore.factAuthorityStore(source).domainFor(
											entry.runId, uid, cfg.ownerKey) != null) domains++;
						}
					}
				}
				if (domains <= 0) pending = false;
			} else {
				pending = false;
			}
			finishSync(claim, callback, pending);
			return;
		}
		// The domain is looked up again for the chosen entry, and a null result ends the sync with
		// false.
		String domain = cfg == null ? null : AgentStore.factAuthorityStore(source)
				.domainFor(candidate.runId, uid, cfg.ownerKey);
		if (domain == null) {
			finishSync(claim, callback, false);
			return;
		}
		SafetyHoldStore hold = new SafetyHoldStore(source);
		// When no held check-in matches the payload, the entry is marked failed with a network
		// reason and the sync reports true, leaving it queued for a later attempt.
		if (!hold.hasHeldCheckin(uid, candidate.payload)) {
			if (SafetyHoldStore.accepted(candidate.payload)) {
				SharedPreferences preferences = source.getApplicationContext()
						.getSharedPreferences("fpsr_accepted_plan", 0);
				PostRunFeedbackOutbox acceptedPlan = new PostRunFeedbackOutbox(preferences, 0);
				if (uid > 0) {
					try {
						// Removes the accepted_plan_owner_ key for this user with a synchronous
						// commit; any error is ignored.
						String key = "accepted_plan_owner_" + uid;
						acceptedPlan.prefs.edit().remove(key).commit();
					} catch (Throwable ignored) {}
				}
			}
			outbox.markFailed(candidate, "network: safety hold reconstruction unavailable", System.currentTimeMillis());
			finishSync(claim, callback, true);
			return;
		}
		// An accepted payload clears the same owner key before the feedback is sent.
		if (SafetyHoldStore.accepted(candidate.payload)) {
			SharedPreferences preferences = source.getApplicationContext()
					.getSharedPreferences("fpsr_accepted_plan", 0);
			PostRunFeedbackOutbox acceptedPlan = new PostRunFeedbackOutbox(preferences, 0);
			if (uid > 0) {
				try {
					String key = "accepted_plan_owner_" + uid;
					acceptedPlan.prefs.edit().remove(key).commit();
				} catch (Throwable ignored) {}
			}
		}
		// Feedback goes out as a workout.feedback session in the after phase. The request id is
		// derived from the payload, so resending the same payload reuses it. SyncEvent receives
		// the claim together with the outbox, hold store and entry.
		CoachApiClient.getInstance(sm).startAgentSession(
				"workout.feedback", domain, "after", candidate.payload,
				AgentStore.factAuthorityStore(source).activitySessionFor(candidate.runId, uid, cfg.ownerKey),
				AgentSessionManager.deriveRequestId("workout.feedback", candidate.payload),
				cfg, new SyncEvent(cfg, source, claim, callback, hold, uid,
						candidate, outbox, sm), false, null);
	}

	/** 按运动项目逐个请求 63 天课表，已取消时不再发起新请求。 */
	public static PosterEditorStore fetchSchedule(SessionManager sm, Account cfg,
			LocalDate start, TokenCallback callback) {
		// One GET per domain asks for 63 days starting at start, and each response goes to a
		// SessionCallback tagged with that domain.
		PosterEditorStore request = new PosterEditorStore(start, callback);
		for (String domain : SCHEDULE_DOMAINS) {
			boolean cancelled;
			synchronized (request) {
				// The flag is read under the request's lock, and the loop stops before the next
				// domain once it is true.
				cancelled = request.active;
			}
			if (cancelled) break;
			RealCall requestValue = CoachApiClient.getInstance(sm).getWithOwnerResult(
					"/coach/plan/schedule?from_date=" + start + "&days=63&domain=" + domain,
					cfg.baseUrl, cfg.token, new SessionCallback(request, 22, domain));
			synchronized (request) {
				// If the flag was set while the call was being issued, the call is cancelled at
				// once; otherwise it is kept in request.prefs.
				if (requestValue != null) {
					if (request.active) requestValue.cancel();
					else ((java.util.ArrayList) request.prefs).add(requestValue);
				}
			}
		}
		return request;
	}

	public static void validateCanonicalReview(long expected, JSONObject data) {
		// The review's run_id must equal the expected run, and its text must be non-blank.
		checkRunIdentity(expected, "run_id", data);
		if (data.optString("review", "").trim().isEmpty())
			throw new IllegalArgumentException("empty canonical coach review");
	}

	public static JSONObject extractCoachReview(long expected, JSONObject data) {
		// The run detail's id must match. coach_review must be present: JSON null returns null, a
		// non-object throws, and an object must pass the canonical check.
		checkRunIdentity(expected, "id", data);
		if (!data.has("coach_review"))
			throw new IllegalArgumentException("run detail has no coach_review field");
		if (data.isNull("coach_review")) return null;
		JSONObject review = data.optJSONObject("coach_review");
		if (review == null) throw new IllegalArgumentException("invalid coach_review field");
		validateCanonicalReview(expected, review);
		return review;
	}

	public static void checkRunIdentity(long expected, String field, JSONObject data) {
		Object id = data == null ? null : data.opt(field);
		// The id must be a positive Number equal to expected both as long and as double, so 12.5
		// is rejected even though its longValue is 12.
		if (expected <= 0 || !(id instanceof Number) || ((Number) id).longValue() != expected
				|| ((Number) id).doubleValue() != expected)
			throw new IllegalArgumentException("coach review run identity mismatch");
	}

	public static JSONObject buildCoachPayload(long id, String activityType, String text, String context) {
		try {
			JSONObject request = new JSONObject();
			// A positive id asks for a retry of that message and sends no text. Otherwise the
			// message is built, and a null one throws.
			if (id > 0) request.put("retry_message_id", id);
			else request.put("message", buildCoachMessage(text, context));
			return buildCoachRequest(activityType, request);
		} catch (JSONException error) {
			throw new IllegalArgumentException("invalid_coach_request", error);
		}
	}

    public static JSONObject buildCoachRequest(String sportType, JSONObject source) {
        if (!ActivityTypes.supportedTypes.contains(sportType) || source == null) throw new IllegalArgumentException("unsupported_coach_sport");
        try {
            // The source is copied so it is not modified. An existing sport_type must equal the
            // requested one; otherwise it is added.
            JSONObject request = new JSONObject(source.toString());
            if (request.has("sport_type") && !sportType.equals(request.opt("sport_type"))) throw new IllegalArgumentException("coach_sport_mismatch");
            return request.put("sport_type", sportType);
        }
        catch (JSONException error) { throw new IllegalArgumentException("invalid_coach_request", error); }
    }

    public static JSONObject buildWorkoutPayload(String activityType, String remoteId, String localId, TrackingSample sample, double meters, boolean recordedOrTentativeDistance, String title, TrainingPlan plan, Integer reminderBucket) {
        // remoteId must be activity_ followed by a positive integer without leading zeros, and a
        // plan must have the same sport type.
        if (!AgentSessionManager.isActivityType(activityType) || remoteId == null || !remoteId.matches("activity_[1-9][0-9]*"))
            throw new IllegalArgumentException("invalid_workout_scope");
        if (plan != null && !activityType.equals(plan.sportType)) throw new IllegalArgumentException("coach_sport_mismatch");
        // Distance is sent only when the caller marks it recorded and the value is finite and
        // non-negative. Otherwise distance_m is JSON null and its source is unavailable.
        boolean validMeters = recordedOrTentativeDistance && Double.isFinite(meters) && meters >= 0;
        try {
            JSONObject body = new JSONObject()
                    .put("activity_session_id", remoteId)
                    .put("activity_type", activityType);
            if (localId != null) body.put("client_run_id", localId);
            // Each measured field is JSON null with source unavailable when the sample or that
            // field is null. The moving, elevation and altitude sources come from the sample
            // whenever one exists. reminder_kind is unknown without a plan and disabled when
            // reminderMinutes is 0.
            return body.put("duration_s", sample != null && sample.startMillis != null ? sample.startMillis : JSONObject.NULL)
                    .put("duration_source", sample != null && sample.startMillis != null ? "active" : "unavailable")
                    .put("elapsed_s", sample != null && sample.endMillis != null ? sample.endMillis : JSONObject.NULL)
                    .put("elapsed_source", sample != null && sample.endMillis != null ? "wall_clock" : "unavailable")
                    .put("moving_s", sample != null && sample.pausedMillis != null ? sample.pausedMillis : JSONObject.NULL)
                    .put("moving_source", sample == null ? "unavailable" : sample.pauseMode)
                    .put("distance_m", validMeters ? meters : JSONObject.NULL)
                    .put("distance_known", validMeters)
                    .put("distance_source", validMeters ? title : "unavailable")
                    .put("ascent_m", sample != null && sample.speed != null ? sample.speed : JSONObject.NULL)
                    .put("descent_m", sample != null && sample.accuracy != null ? sample.accuracy : JSONObject.NULL)
                    .put("elevation_source", sample == null ? "unavailable" : sample.speedSource)
                    .put("altitude_m", sample != null && sample.altitude != null ? sample.altitude : JSONObject.NULL)
                    .put("altitude_source", sample == null ? "unavailable" : sample.altitudeSource)
                    .put("outdoor_plan_json", plan == null ? JSONObject.NULL : plan.toJson())
                    .put("reminder_bucket", reminderBucket)
                    .put("reminder_kind", plan == null ? "unknown" : plan.reminderMinutes == 0 ? "disabled" : "hydration_rest_check");
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    public static boolean isSameDraft(JSONObject saved, JSONObject basis, PlanReply planWeek) {
        // Two drafts match only on draft id, revision and week start, plus a plan with the same
        // non-empty plan_id and week_start.
        if (saved == null || planWeek == null) return false;
        String savedDraftId = saved.optString("draft_id");
        if (!planWeek.planId.equals(savedDraftId) || planWeek.version != saved.optLong("revision", -1)
                || !planWeek.date.toString().equals(saved.optString("week_start"))) return false;
        JSONObject savedPlan = saved.optJSONObject("plan");
        JSONObject basisPlan = basis.optJSONObject("plan");
		if (savedPlan == null || basisPlan == null) return false;
		String planIdentity = savedPlan.optString("plan_id", "");
		if (planIdentity.isEmpty() || !planIdentity.equals(basisPlan.optString("plan_id"))
				|| !planWeek.date.toString().equals(basisPlan.optString("week_start"))) return false;
		JSONArray savedSessions = savedPlan.optJSONArray("sessions");
		JSONArray basisSessions = basisPlan.optJSONArray("sessions");
		// Both session lists must be non-empty and the same length, and each pair must match on
		// id, revision, scheduled_date and title. The defaults -1 and -2 make a revision missing
		// on both sides count as different.
		if (savedSessions == null || basisSessions == null
				|| savedSessions.length() != basisSessions.length() || savedSessions.length() == 0) return false;
		for (int i = 0; i < savedSessions.length(); i++) {
			JSONObject savedSession = savedSessions.optJSONObject(i);
			JSONObject basisSession = basisSessions.optJSONObject(i);
			if (savedSession == null || basisSession == null
					|| !savedSession.optString("plan_session_id")
							.equals(basisSession.optString("plan_session_id"))
					|| savedSession.optLong("revision", -1)
							!= basisSession.optLong("revision", -2)
					|| !savedSession.optString("scheduled_date")
							.equals(basisSession.optString("scheduled_date"))
					|| !savedSession.optString("title")
							.equals(basisSession.optString("title"))) return false;
		}
		return true;
	}

	/** 多周采用只读取周级服务端回执，逐周核对计划身份、运动和日期。 */
	public static JSONObject buildAdoptedPlans(PlanReply planWeek) throws PlanException {
		// Only a draft already marked adopted can be turned into formal plans.
		if (!planWeek.adopted) throw new PlanException("草稿尚未确认采用");
		try {
			// Each week needs its own adopted receipt: week_start equals the week's date, and the
			// non-empty plan_id equals adopted_plan_id. A plan_id used by an earlier week fails
			// through Set.add.
			List<PlanReply> weeks = expandWeeklyPlans(planWeek);
			JSONArray plans = new JSONArray();
			Set<String> planIds = new HashSet<>();
			String domain = planWeek.raw.optString("domain", planWeek.basis.optString("domain", "running"));
			for (PlanReply item : weeks) {
				JSONObject savedPlan = item.adoptedPlan;
				if (!item.adopted || savedPlan == null || !item.date.toString().equals(savedPlan.optString("week_start"))
						|| !planIds.add(savedPlan.optString("plan_id"))
						|| savedPlan.optString("plan_id").isEmpty()
						|| !item.raw.optString("adopted_plan_id").equals(savedPlan.optString("plan_id")))
					throw new PlanException("采用回执缺少对应周身份");
				// The saved plan is wrapped as {"plan": …} and re-parsed. Each session must carry
				// the draft's domain and this plan's id, and a date in [week date, week date + 7
				// days).
				PlanResponse normalized = PlanJson.parsePlanResponse(
						new JSONObject().put("plan", savedPlan).toString());
				List<PlanSession> sessions = normalized.sessions;
				if (sessions.isEmpty()) throw new PlanException("正式周课程缺失");
				for (PlanSession session : sessions)
					if (!domain.equals(session.summary) || !savedPlan.optString("plan_id").equals(session.planId)
							|| session.planDate.isBefore(item.date) || !session.planDate.isBefore(item.date.plusWeeks(1)))
						throw new PlanException("正式周课程运动或日期不一致");
				plans.put(new JSONObject(savedPlan.toString()));
			}
			// plan holds the first week and plans holds all of them, each a copy of its receipt.
			return new JSONObject().put("draft_id", planWeek.planId).put("revision", planWeek.version)
					.put("week_start", planWeek.date.toString()).put("plan", plans.getJSONObject(0)).put("plans", plans);
		} catch (PlanException ex) {
			// PlanException is passed through unchanged, while JSON and parsing errors map to one
			// generic message.
			throw ex;
		} catch (Exception ex) {
			throw new PlanException("多周采用身份未能恢复");
		}
	}

    public static String describeDistance(PlanReply planWeek) {
        ActivitySummary summary = planWeek.summary;
        // Strict drafts take the label from their summary. Legacy drafts use the status, otherwise
        // weekly_km with two decimals.
        if (summary != null) return summary.distanceLabel();
        return "unknown".equals(planWeek.distanceStatus) ? "未规定里程" : String.format(Locale.CHINA, "%.2f km", planWeek.weeklyKm);
    }

    public static String buildPlanComparison(PlanReply plan) {
        String duration = "0 分钟";
        // Strict drafts list only the conditions the user actually chose, then the planned count,
        // duration and distance.
        if (plan != null && plan.summary != null) {
            ActivitySummary summary = plan.summary;
            ArrayList<String> terms = new ArrayList<>();
            Set<String> fields = summary.requestedFields;
            JSONObject data = summary.intention;
            if (fields.contains("days_per_week")) terms.add("每周 " + data.optInt("requested_days") + " 次");
            if (fields.contains("session_minutes")) terms.add("单次 " + data.optInt("requested_session_minutes") + " 分钟");
            if (fields.contains("off_days")) terms.add("可用日期反馈");
            if (fields.contains("intensity")) terms.add("强度反馈");
            StringBuilder text = new StringBuilder("自动每周建议；采用前请本人确认。\n")
                    .append(terms.isEmpty() ? "训练次数与单次时长尚未由你选择。" : "本人明确条件：" + String.join("；", terms) + "。")
                    .append("\n实际安排 ").append(summary.plannedDays).append(" 次 / ");
            // A null total shows unknown duration, and 0 keeps the preset "0 分钟".
            if (summary.totalDurationSec == null) duration = "时长未知";
            else if (summary.totalDurationSec != 0) duration = formatDurationText(summary.totalDurationSec);
            return text.append(duration).append(" / ").append(summary.distanceLabel())
                    .append(data.optBoolean("conflict", false)
                            ? "\n本人的要求与当前安全范围内的实际安排有差异；请继续调整，或核对实际课表后再确认采用。"
                            : "").toString();
        }
        // Legacy drafts without an intention get a fixed prompt to regenerate. Otherwise the
        // requested and actual numbers are formatted side by side.
        JSONObject intention = plan != null ? plan.intention : null;
        if (intention == null) return "旧草稿未提供完整意愿对比，可修改条件重新生成。";
        ActivitySummary summary = plan.summary;
        if (summary != null) {
            if (summary.totalDurationSec == null) duration = "时长未知";
            else if (summary.totalDurationSec != 0) duration = formatDurationText(summary.totalDurationSec);
        } else if (plan.totalDurationSec != 0) {
            duration = formatDurationText(plan.totalDurationSec);
        }
        return String.format(Locale.CHINA,
                "你的意愿 %d 次 × %d 分钟（共 %d 分钟）\n实际安排 %d 次 / %s / %s",
                intention.optInt("requested_days"), intention.optInt("requested_session_minutes"),
                intention.optInt("requested_total_minutes"), intention.optInt("actual_days"),
                duration, describeDistance(plan));
    }

    public static String formatDurationText(double resolvedDuration) {
        // NaN, infinite and non-positive durations give unknown. Otherwise seconds are rounded:
        // 3000 prints "50 分钟", and 3030 prints "50 分 30 秒".
        if (!Double.isFinite(resolvedDuration) || resolvedDuration <= 0) return "时长未知";
        long seconds = Math.round(resolvedDuration);
        return seconds % 60 == 0 ? StringFormat.concat(new StringBuilder(), seconds / 60, " 分钟")
                : (seconds / 60) + " 分 " + (seconds % 60) + " 秒";
    }

    public static boolean matchesPlanSessions(JSONObject plan, JSONObject values, PlanReply planWeek) {
        PlanResponse normalized;
        // Any parse failure means no match.
        try {
            normalized = PlanJson.parsePlanResponse(values.toString());
        } catch (Exception e) {
            return false;
        }
        List<PlanSession> rebuilt = normalized.sessions;
        try {
            JSONArray source = plan.optJSONArray("sessions");
            // Sessions are compared in order. Both sides must carry the draft's domain and
            // serialise to identical plan JSON; a count difference or any exception means no
            // match.
            if (source == null || source.length() != rebuilt.size()) return false;
            String domain = planWeek.raw.optString("domain", planWeek.basis.optString("domain", "running"));
            for (int i = 0; i < rebuilt.size(); i++) {
                PlanSession left = rebuilt.get(i);
                PlanSession right = PlanJson.parseSession(source.getJSONObject(i));
                if (!domain.equals(left.summary) || !domain.equals(right.summary)
						|| !AgentStore.toPlanJson(left).toString()
                        .equals(AgentStore.toPlanJson(right).toString())) return false;
            }
            return true;
		} catch (Exception ignored) {
			return false;
		}
	}

    /** Whether queued post-run feedback is sent to the coach service. */
    public static volatile boolean feedbackSyncEnabled = true;
    /** When the last feedback sync finished (epoch ms), 0 before the first. */
    public static volatile long lastSyncFinishedAt;

    public static boolean isFeedbackSyncEnabled() {
        return feedbackSyncEnabled;
    }

    public static void markSyncFinished() {
        // Recorded by finishSync after a successful release, just before the callback runs.
        lastSyncFinishedAt = System.currentTimeMillis();
    }

    /** formatNumber under the name the companion coach screen uses. */
    public static String formatPlainNumber(String key, JSONObject source) {
        return formatNumber(key, source);
    }

    /** The key an import entry carries for the login it was made under: the hash of its authority. */
    public static String authorityKey(String authority) {
        // A null authority is hashed as the empty string.
        return sha256Hex(authority == null ? "" : authority);
    }

    /**
     * Today's readiness from the five fields of the companion coach form (sleep, fatigue,
     * soreness, pain, available minutes), checked as buildDailyCheckin checks them.
     */
    public static JSONObject buildReadinessBodyFromForm(android.widget.EditText sleep, android.widget.EditText fatigue,
            android.widget.EditText soreness, android.widget.EditText pain, android.widget.EditText available) {
        String[] values = new String[5];
        android.widget.EditText[] fields = {sleep, fatigue, soreness, pain, available};
        // Reads the five fields in the order buildDailyCheckin expects. The id is the prefix plus
        // a 36-character UUID, 50 characters in all, which fits its 8–80 rule.
        for (int i = 0; i < 5; i++) values[i] = fields[i].getText().toString();
        return buildDailyCheckin("apk-readiness-" + java.util.UUID.randomUUID(), Instant.now(), values);
    }

    public static String sha256Hex(String value) {
        try {
            // Bytes are masked with 0xFF so each prints as two unsigned lowercase hex digits,
            // giving 64 characters. Any failure returns an empty string.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte item : digest) hex.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
            return hex.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    public static String validatePlanAnswers(JSONObject answers) {
        // Returns null when every answer is valid, otherwise the message for the first failed
        // check in the order goal, days, minutes, km hint, off days, injuries, intensity, race.
        if (answers == null) return "请填写四道题";
        String goal = answers.optString("goal", "");
        if (!containsString(goal, new String[]{"keep", "fatloss", "endurance", "race"})) return "请选择训练目标";
        int index = 0;
        int daysPerWeek = answers.optInt("days_per_week", 0);
        // days_per_week must lie within 2–6, and session_minutes must be exactly 30, 45, 60 or 90;
        // the other checks run only inside that match.
        if (daysPerWeek >= 2 && daysPerWeek <= 6) {
            int sessionMinutes = answers.optInt("session_minutes", 0);
            int[] allowedMinutes = {30, 45, 60, 90};
            for (int i = 0; i < 4; i++) {
                if (allowedMinutes[i] != sessionMinutes) continue;
                double weeklyKmHint = answers.optDouble("weekly_km_hint", 0.0);
                // The km hint is optional, and only a present value must be finite and within
                // 0–300.
                if (answers.has("weekly_km_hint")
                        && (!Double.isFinite(weeklyKmHint) || weeklyKmHint < 0.0 || weeklyKmHint > 300.0))
                    return "每周里程请填 0–300 km";
                JSONArray offDays = answers.optJSONArray("off_days");
                if (offDays == null) return "请确认不能训练的日期";
                HashSet<String> seen = new HashSet<>();
                for (int j = 0; j < offDays.length(); j++) {
                    String day = offDays.optString(j, "");
                    // Off days must be distinct weekday codes.
                    if (!containsString(day, WEEKDAY_CODES) || !seen.add(day)) return "不能训练的日期有误";
                }
                // Training days cannot exceed the free days: three off days leave four, so five
                // sessions per week fail.
                if (7 - seen.size() < daysPerWeek) return "可训练日少于选择的训练次数，请调整频率或休息日";
                JSONArray injuries = answers.optJSONArray("injuries");
                if (injuries == null) return "请确认身体不适情况";
                seen.clear();
                // Injuries must be distinct entries from the four allowed values, and an empty
                // array passes.
                for (; index < injuries.length(); index++) {
                    String injury = injuries.optString(index, "");
                    if (!containsString(injury, new String[]{"knee", "ankle", "calf", "shin"}) || !seen.add(injury))
                        return "身体不适选项有误";
                }
                if (!containsString(answers.optString("intensity", ""), new String[]{"conservative", "standard", "aggressive"}))
                    return "请选择训练强度偏好";
                if ("race".equals(goal)) {
                    JSONObject race = answers.optJSONObject("race");
                    if (race == null) return "请填写比赛信息";
                    String raceTitle = race.optString("title", "").trim();
                    if (raceTitle.isEmpty() || raceTitle.length() > 24) return "请输入 1–24 字的比赛名称";
                    try {
                        LocalDate today = LocalDate.now();
                        // 计划从下周一开始
                        LocalDate nextMonday = today.plusDays(8 - today.getDayOfWeek().getValue());
                        if (LocalDate.parse(race.optString("date", "")).isBefore(nextMonday))
                            return "比赛日期不能早于计划开始的下周一";
                    } catch (Exception e) {
                        return "请选择有效比赛日期";
                    }
                    double raceKm = race.optDouble("distance_km", -1.0);
                    // The race distance must be finite and within 1–500 km; a missing value
                    // defaults to -1 and fails.
                    if (!Double.isFinite(raceKm) || raceKm < 1.0 || raceKm > 500.0) return "目标距离请填 1–500 km";
                }
                return null;
            }
            return "请选择每次训练时长";
        }
        return "每周训练次数请选择 2–6 次";
    }

    public static int sessionDisplayState(PlanSession session) {
        // Non-rest sessions with stages return 1 when accepted, 3 when accepted but a slow jog
        // with a stage lacking targets, and 2 when planned. Every other case returns 4, including
        // null.
        if (session != null && !"rest".equals(session.kind) && session.hasStages()) {
            String status = session.status;
            if ("accepted".equals(status)) return isSlowJogWithoutTarget(session) ? 3 : 1;
            if ("planned".equals(status)) return 2;
        }
        return 4;
    }

    public static boolean isSlowJogWithoutTarget(PlanSession session) {
        if (session == null || !session.hasStages() || !"slow_jog".equals(session.kind)) return false;
        // True when any stage has none of the pace, heart-zone or cadence bounds.
        for (PlanStage stage : session.stages) if (stage.paceMin == null && stage.paceMax == null && stage.heartZoneMin == null
			&& stage.heartZoneMax == null && stage.cadenceMin == null && stage.cadenceMax == null) return true;
        return false;
    }

    public static boolean isDomainFallback(String resolvedSportType, JSONObject data) {
        // True only for an outdoor type answered from domain_rules with fallback set.
        return data != null && RelayHelpers.isOutdoorActivity(resolvedSportType) && "domain_rules".equals(data.optString("response_source"))
                && data.optBoolean("fallback", false);
    }

    public static void finishSync(CacheEntryState claim, BooleanCallback callback, boolean result) {
        // A failed release means this claim no longer owns the gate, so neither a finish time nor
        // a callback is recorded.
        if (!coachClient.release(claim)) return;
        markSyncFinished();
        callback.onResult(result);
    }

    /** response_source 是服务端归类；fallback 标记未带 rule_ 前缀时归为 rule。 */
    public static String getResponseSource(JSONObject data) {
        String source = data.optString("response_source", "unknown");
        // A fallback reply without a rule_ prefix is reported as rule: model becomes rule, while
        // rule_safety is kept.
        if (data.optBoolean("fallback", false) && !source.startsWith("rule_")) return "rule";
        return source;
    }

	/**
	 * 固定来源标签。未知来源按历史回复展示。
	 */
    public static String getSourceLabel(String source) {
        // Each known source has a fixed label, and any other string falls to the default.
        switch (source) {
            case "model":
                return "AI 生成";
            case "rule_safety":
                return "规则回复 · 安全提示";
            case "rule_guardrail":
                return "规则回复 · 信息未能核实";
            case "rule_service_unavailable":
                return "基础建议 · 教练恢复中";
            case "device_reported":
                return "设备端回复 · 来源由设备提供";
            case "system":
                return "应用提示";
            case "rule":
                return "规则回复";
            default:
                return "历史回复 · 来源未记录";
        }
    }
}
