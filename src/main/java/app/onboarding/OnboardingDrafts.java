/*
 * Keeps onboarding form drafts as JSON text in one private preferences file, keyed per owner, and
 * builds the validated JSON bodies for profile, measurement and running-goal requests. Each write
 * to that file happens between AppUtils.acquireDataLease and releaseDataLease, and nothing is
 * written when the lease is refused. parseProfile turns a server user object into a BodyDraft and
 * records the loaded values in its saved* fields. buildProfileJson later compares the edited
 * fields with those saved values and sends only what changed.
 */
package app.onboarding;

import app.backup.AppUtils;
import app.backup.OwnerPreferences;
import app.achievements.AppSupport;
import app.map.RecordSupport;

import app.session.Account;
import app.session.SessionManager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OnboardingDrafts {

    /**
     * One file holds both the per-key draft strings and the legacy owner marker entry.
     */
    private static final String DRAFT_PREFS = "sport_master_onboarding_drafts_v1";
    private static final String LEGACY_SEEN_OWNER_KEY = "legacy_seen_owner";
    /**
     * Written over the marker when the marked owner's draft is retired, so the entry stays present
     * and markLegacySeenOwner keeps returning true.
     */
    private static final String LEGACY_RETIRED_OWNER = "retired";
    /**
     * Indexed by the goal type given to buildGoalJson; index 0 means no goal, and buildGoalJson
     * returns null for it before reading the array.
     */
    public static final String[] GOAL_KINDS = {"", "weekly_distance", "distance", "longest"};

    /**
     * A missing key reads as "{}". Stored text that fails to parse also yields an empty object, so
     * a broken entry behaves like an empty draft.
     */
    public static JSONObject loadDraft(Context ctx, String key) {
        try {
            return new JSONObject(ctx.getSharedPreferences(DRAFT_PREFS, Context.MODE_PRIVATE).getString(key, "{}"));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * Writes only for keys that AppSupport.isGuestOrLocalUser accepts, and only while the lease is
     * held. The lease is released in finally, and only after a successful acquire. The synchronous
     * commit result is returned.
     */
    public static boolean saveDraft(Context ctx, String key, JSONObject draft) {
        if (!AppSupport.isGuestOrLocalUser(key) || !AppUtils.acquireDataLease()) {
            return false;
        }
        try {
            return ctx.getSharedPreferences(DRAFT_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(key, draft.toString()).commit();
        } finally {
            AppUtils.releaseDataLease();
        }
    }

    /**
     * Records only the first key ever passed. Once the marker exists, this returns true for any
     * key without comparing it.
     */
    public static synchronized boolean markLegacySeenOwner(Activity activity, String key) {
        SharedPreferences preferences = activity
                .getSharedPreferences(DRAFT_PREFS, Context.MODE_PRIVATE);
        if (preferences.contains(LEGACY_SEEN_OWNER_KEY)) return true;
        if (!AppUtils.acquireDataLease()) return false;
        try {
            return preferences.edit().putString(LEGACY_SEEN_OWNER_KEY, key).commit();
        } finally {
            AppUtils.releaseDataLease();
        }
    }

    /**
     * Non-positive ids are ignored. The draft removal and the marker rewrite go into one editor,
     * so a single commit applies both.
     */
    public static void retireDraft(Context ctx, long userId) {
        if (userId <= 0 || !AppUtils.acquireDataLease()) {
            return;
        }
        try {
            SharedPreferences preferences = ctx.getSharedPreferences(DRAFT_PREFS, Context.MODE_PRIVATE);
            String key = AppSupport.userKey(userId);
            SharedPreferences.Editor editor = preferences.edit().remove(key);
            // Only a marker naming this same user key is replaced; a marker for another owner is
            // left alone.
            if (key.equals(preferences.getString(LEGACY_SEEN_OWNER_KEY, null))) {
                editor.putString(LEGACY_SEEN_OWNER_KEY, LEGACY_RETIRED_OWNER);
            }
            editor.commit();
        } finally {
            AppUtils.releaseDataLease();
        }
    }

    // 读取已保存的草稿，合并新字段后整体写回。
    public static synchronized boolean mergeDraft(Context ctx, String key, JSONObject patch) {
        // The merge is shallow: each top-level patch field overwrites the same field, and nested
        // objects are replaced whole. For example, {"a":1,"b":2} merged with {"b":3} becomes
        // {"a":1,"b":3}. If the merge throws, it returns false and nothing is saved.
        JSONObject draft = loadDraft(ctx, key);
        try {
            Iterator<String> keys = patch.keys();
            while (keys.hasNext()) {
                String field = keys.next();
                draft.put(field, patch.get(field));
            }
        } catch (Exception error) {
            return false;
        }
        return saveDraft(ctx, key, draft);
    }

    /**
     * The same token always gives the same key. Every session without a token shares the key
     * derived from "logged-out".
     */
    public static String getUserDraftKey(SessionManager session) {
        String token = session.getToken();
        return RecordSupport.sha256Hex(token == null ? "logged-out" : token);
    }

    /**
     * Without an account, every caller gets the fixed "guest:local". Otherwise the key comes from
     * AppSupport.userKey, the same form retireDraft removes.
     */
    public static String getOwnerKey(SessionManager session) {
        Account account = Account.accountOf(session);
        return account == null ? "guest:local" : AppSupport.userKey(account.id);
    }

    public static List<OnboardingTask> buildNewbieTasks(Context ctx) {
        // Completion flags come from the owner-scoped "fpsr_newbie" preferences, and an absent
        // flag counts as not done. The order is always profile, device, run.
        SharedPreferences onboard = OwnerPreferences.getScopedPreferences(ctx, "fpsr_newbie");
        return Arrays.asList(
                new OnboardingTask("profile", "完善个人资料", "解锁个性化训练计划",
                        onboard.getBoolean("t_profile", false)),
                new OnboardingTask("device", "连接 1 台运动设备", "心率/手表数据全开",
                        onboard.getBoolean("t_device", false)),
                new OnboardingTask("run", "完成首次跑步", "解锁第一枚成就",
                        onboard.getBoolean("t_run", false))
        );
    }

    /**
     * Rebuilds the task list on each call, so the count is always 0 to 3 and reflects the current
     * flags.
     */
    public static int countCompletedTasks(Context ctx) {
        int completed = 0;
        for (OnboardingTask task : buildNewbieTasks(ctx)) {
            if (task.done) completed++;
        }
        return completed;
    }

    public static BodyDraft parseProfile(long userId, JSONObject user) {
        // Rejects an id that is not a JSON number, such as the string "42", even when its text
        // matches userId.
        if (!(user.opt("id") instanceof Number) || user.optLong("id") != userId) {
            throw new IllegalArgumentException("资料归属不匹配");
        }
        BodyDraft draft = new BodyDraft();
        JSONObject profile = user.optJSONObject("profile");
        // With no profile object, the draft is returned as constructed and no saved* fields are
        // copied.
        if (profile == null) {
            return draft;
        }
        String gender = profile.optString("gender", "");
        if ("M".equals(gender) || "F".equals(gender) || "NA".equals(gender)) draft.gender = gender;
        // 零值统一输出为 "0"，其余去掉末尾的零
        if (profile.opt("height_cm") instanceof Number) {
            // BigDecimal.valueOf uses the double's shortest text, so 100.0 becomes 100.0, then
            // stripping gives 1E+2, and toPlainString prints "100". Zero is built with scale 0 so
            // it always prints "0".
            BigDecimal height = BigDecimal.valueOf(profile.optDouble("height_cm"));
            draft.height = (height.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : height.stripTrailingZeros())
                    .toPlainString();
        }
        if (profile.opt("weight_kg") instanceof Number) {
            BigDecimal weight = BigDecimal.valueOf(profile.optDouble("weight_kg"));
            draft.weight = (weight.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : weight.stripTrailingZeros())
                    .toPlainString();
        }
        String birthDate = profile.optString("birth_date", "");
        // Month and day go through parseInt to drop leading zeros: "1990-03-07" gives "1990", "3"
        // and "7". The original text is kept for comparison.
        if (birthDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
            draft.birthYear = birthDate.substring(0, 4);
            draft.birthMonth = String.valueOf(Integer.parseInt(birthDate.substring(5, 7)));
            draft.birthDay = String.valueOf(Integer.parseInt(birthDate.substring(8, 10)));
            draft.savedBirthDate = birthDate;
        }
        String intent = profile.optString("training_intent", "");
        if ("保持活力".equals(intent) || "提升耐力".equals(intent)
                || "体重管理".equals(intent) || "备赛".equals(intent)) {
            draft.trainingIntent = intent;
        }
        // The saved* values are snapshots of the normalized strings, so an unedited field compares
        // equal in buildProfileJson and is left out.
        draft.savedGender = draft.gender;
        draft.savedHeight = draft.height;
        draft.savedWeight = draft.weight;
        draft.savedTrainingIntent = draft.trainingIntent;
        return draft;
    }

    /**
     * Returns only the fields that differ from the saved snapshot, so an empty object means
     * nothing changed. Invalid input throws IllegalArgumentException with a user-facing message,
     * and today is only used to compute age.
     */
    public static JSONObject buildProfileJson(BodyDraft draft, LocalDate today) throws JSONException {
        JSONObject body = new JSONObject();
        if (!draft.gender.isEmpty()) {
            if (!("M".equals(draft.gender) || "F".equals(draft.gender) || "NA".equals(draft.gender))) {
                throw new IllegalArgumentException("请选择有效的性别选项");
            }
            if (!draft.gender.equals(draft.savedGender)) body.put("gender", draft.gender);
        }
        String height = draft.height.trim();
        String weight = draft.weight.trim();
        // Clearing a previously saved height or weight is refused rather than silently omitted.
        if (height.isEmpty() && !draft.savedHeight.isEmpty()) {
            throw new IllegalArgumentException("此处暂不能清除已保存身高；请保留原值");
        }
        if (weight.isEmpty() && !draft.savedWeight.isEmpty()) {
            throw new IllegalArgumentException("此处暂不能清除已保存体重；请保留原值");
        }
        if (!height.isEmpty()) {
            // Parsing happens before the comparison, but the range is checked only for changed
            // text. "175" against saved "175" is omitted, while "175.0" differs as text and is
            // validated and sent as 175.0.
            double value = Double.parseDouble(height);
            if (!height.equals(draft.savedHeight)) {
                if (!Double.isFinite(value) || value < 100 || value > 250) {
                    throw new IllegalArgumentException("身高请输入 100–250 cm；请确认单位是厘米");
                }
                body.put("height_cm", value);
            }
        }
        if (!weight.isEmpty()) {
            double value = Double.parseDouble(weight);
            if (!weight.equals(draft.savedWeight)) {
                if (!Double.isFinite(value) || value < 30 || value > 200) {
                    throw new IllegalArgumentException("体重请输入 30–200 kg；请确认单位是公斤");
                }
                body.put("weight_kg", value);
            }
        }
        String year = draft.birthYear.trim();
        String month = draft.birthMonth.trim();
        String day = draft.birthDay.trim();
        // All three parts empty skips the birth date, some empty is an error, and all filled is
        // validated.
        if (year.isEmpty() && month.isEmpty() && day.isEmpty()) {
            if (!draft.savedBirthDate.isEmpty()) {
                throw new IllegalArgumentException("此处暂不能清除已保存生日；请保留原值");
            }
        } else if (year.isEmpty() || month.isEmpty() || day.isEmpty()) {
            throw new IllegalArgumentException("云端需要完整出生日期；也可全部留空跳过");
        } else {
            LocalDate birthDate;
            try {
                // Non-numeric text throws NumberFormatException, and an impossible date such as
                // month 2 day 30 throws DateTimeException. Both are rethrown with one message.
                birthDate = LocalDate.of(Integer.parseInt(year),
                        Integer.parseInt(month), Integer.parseInt(day));
            } catch (NumberFormatException | DateTimeException error) {
                throw new IllegalArgumentException("请填写有效的出生年月日", error);
            }
            // LocalDate.toString zero-pads, so "1990", "3", "7" rebuilds "1990-03-07" and matches
            // the saved text. Born 2000-06-15 with today 2018-06-14 gives 17 years and is
            // rejected.
            if (!birthDate.toString().equals(draft.savedBirthDate)) {
                int age = Period.between(birthDate, today).getYears();
                if (age < 18 || age > 99) {
                    throw new IllegalArgumentException("当前资料仅支持 18–99 岁成年人");
                }
                body.put("birth_date", birthDate.toString());
            }
        }
        // Intent is considered only when the edited flag is set. Unlike height and weight, an
        // empty intent is sent as JSON null to clear it.
        if (draft.trainingIntentEdited && !draft.trainingIntent.equals(draft.savedTrainingIntent)) {
            if (draft.trainingIntent.isEmpty()) {
                body.put("training_intent", JSONObject.NULL);
            } else if ("保持活力".equals(draft.trainingIntent) || "提升耐力".equals(draft.trainingIntent)
                    || "体重管理".equals(draft.trainingIntent) || "备赛".equals(draft.trainingIntent)) {
                body.put("training_intent", draft.trainingIntent);
            } else {
                throw new IllegalArgumentException("请选择有效的运动目标");
            }
        }
        return body;
    }

    /**
     * Applies the same ranges with no saved comparison. Empty inputs are left out, and text that
     * fails to parse throws NumberFormatException to the caller.
     */
    public static JSONObject buildMeasureJson(String height, String weight) throws JSONException {
        JSONObject body = new JSONObject();
        if (!height.trim().isEmpty()) {
            double value = Double.parseDouble(height.trim());
            if (!Double.isFinite(value) || value < 100 || value > 250) {
                throw new IllegalArgumentException("身高请输入 100–250 cm；请确认单位是厘米");
            }
            body.put("height_cm", value);
        }
        if (!weight.trim().isEmpty()) {
            double value = Double.parseDouble(weight.trim());
            if (!Double.isFinite(value) || value < 30 || value > 200) {
                throw new IllegalArgumentException("体重请输入 30–200 kg；请确认单位是公斤");
            }
            body.put("weight_kg", value);
        }
        return body;
    }

    /**
     * The type is range-checked before the distance is parsed. The same kilometre value is put
     * under both target keys, and deadline is always an explicit JSON null.
     */
    public static JSONObject buildGoalJson(int type, String distance, String note)
            throws JSONException {
        if (type == 0) {
            return null;
        }
        if (type < 0 || type >= GOAL_KINDS.length) {
            throw new IllegalArgumentException("请选择支持的跑步目标");
        }
        double kilometres = Double.parseDouble(distance.trim());
        // The text "NaN" parses as NaN, and isFinite rejects it here along with infinities.
        if (!Double.isFinite(kilometres) || kilometres < 0.5 || kilometres > 500) {
            throw new IllegalArgumentException("目标距离请输入 0.5–500 km；请确认单位是公里");
        }
        return new JSONObject()
                .put("kind", GOAL_KINDS[type])
                .put("target", kilometres)
                .put("target_distance_km", kilometres)
                .put("deadline", JSONObject.NULL)
                .put("label", note);
    }
}
