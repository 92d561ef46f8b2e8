/*
 * Parses an EverMe memory-connection status from a server JSON object into an immutable value and
 * turns it into Chinese status text. parse maps the status string to a numeric state and checks
 * the scope set and the paired coach read/write flags against that state. It reads the two sync
 * counters through readSyncCount. Any mismatch throws IllegalArgumentException with a short code.
 * describeStatus and describeDetail switch on the state and flags, and describeDetail appends
 * pendingSummary for the counters.
 */
package app.session;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

public final class EverMeState {

    /**
     * 1 不可用，2 未连接，3 授权中，4 已连接，5 需重新授权，6 撤销待确认。
     */
    public final int state;
    public final boolean authorizationReady;
    /**
     * Both counters come from readSyncCount, so they are 0 when absent and never negative.
     */
    public final int memorySyncPending;
    public final int memorySyncUnknown;
    /**
     * True when the body had both coach flags. When false, the server has not reported them and
     * both active flags are false.
     */
    public final boolean hasCoachFlags;
    public final boolean coachReadActive;
    public final boolean coachWriteActive;

    public EverMeState(int state, boolean authorizationReady, int memorySyncPending,
                        int memorySyncUnknown, boolean hasCoachFlags, boolean coachReadActive,
                        boolean coachWriteActive) {
        this.state = state;
        this.authorizationReady = authorizationReady;
        this.memorySyncPending = memorySyncPending;
        this.memorySyncUnknown = memorySyncUnknown;
        this.hasCoachFlags = hasCoachFlags;
        this.coachReadActive = coachReadActive;
        this.coachWriteActive = coachWriteActive;
    }

    public static EverMeState parse(JSONObject body) {
        Object rawStatus = body.opt("status");
        // The types are checked first so the later optString and optJSONArray calls cannot fall
        // back to defaults. A numeric status or a missing scope is rejected here.
        if (!(rawStatus instanceof String)
                || !(body.opt("authorization_ready") instanceof Boolean)
                || !(body.opt("scope") instanceof JSONArray)) {
            throw new IllegalArgumentException("invalid_everme_state");
        }
        String status = body.optString("status");
        int state;
        switch (status) {
            case "connected":
                state = 4;
                break;
            case "disconnected":
                state = 2;
                break;
            case "reauthorization_required":
                state = 5;
                break;
            case "unavailable":
                state = 1;
                break;
            case "authorizing":
                state = 3;
                break;
            case "revocation_pending":
                state = 6;
                break;
            default:
                throw new IllegalArgumentException("unknown_everme_state");
        }
        // Scope may hold only these three values, each at most once. scope.add returns false on a
        // duplicate, so ["mem:read","mem:read"] fails even though each entry is allowed.
        Set<String> allowedScope = new HashSet<>(Arrays.asList("mem:read", "mem:search", "mem:write"));
        Set<String> scope = new HashSet<>();
        JSONArray rawScope = body.optJSONArray("scope");
        for (int i = 0; i < rawScope.length(); i++) {
            Object item = rawScope.opt(i);
            if (!(item instanceof String) || !allowedScope.contains(item) || !scope.add((String) item)) {
                throw new IllegalArgumentException("invalid_everme_scope");
            }
        }
        // The connected state needs all three scopes. ["mem:read","mem:search"] throws with status
        // connected but passes with disconnected.
        if (state == 4 && !scope.equals(allowedScope)) {
            throw new IllegalArgumentException("incomplete_everme_scope");
        }
        boolean hasCoachRead = body.has("coach_read_active");
        boolean hasCoachWrite = body.has("coach_write_active");
        // The two coach flags must appear together and both be booleans. One flag alone, or the
        // string "true", is rejected.
        if (hasCoachRead != hasCoachWrite || (hasCoachRead
                && (!(body.opt("coach_read_active") instanceof Boolean)
                || !(body.opt("coach_write_active") instanceof Boolean)))) {
            throw new IllegalArgumentException("invalid_everme_coach_capability");
        }
        boolean coachReadActive = hasCoachRead && Boolean.TRUE.equals(body.opt("coach_read_active"));
        boolean coachWriteActive = hasCoachWrite && Boolean.TRUE.equals(body.opt("coach_write_active"));
        // Write without read is inconsistent, and so is either flag being active outside the
        // connected state. For example, status authorizing with coach_read_active true throws.
        if ((coachWriteActive && !coachReadActive)
                || (state != 4 && (coachReadActive || coachWriteActive))) {
            throw new IllegalArgumentException("inconsistent_everme_coach_capability");
        }
        return new EverMeState(state, (Boolean) body.opt("authorization_ready"),
                readSyncCount("memory_sync_pending", body),
                readSyncCount("memory_sync_unknown", body),
                hasCoachRead, coachReadActive, coachWriteActive);
    }

    public static int readSyncCount(String name, JSONObject body) {
        // An absent counter reads as 0; a present one must be a whole number.
        if (!body.has(name)) return 0;
        Object rawValue = body.opt(name);
        // Only Integer or Long values pass, so 1.5 or "3" fail here.
        if (!(rawValue instanceof Integer) && !(rawValue instanceof Long)) {
            throw new IllegalArgumentException("invalid_everme_sync_count");
        }
        long value = ((Number) rawValue).longValue();
        // Long allows values beyond the int range. 3000000000 is rejected here instead of wrapping
        // when cast to int.
        if (value < 0L || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("invalid_everme_sync_count");
        }
        return (int) value;
    }

    /**
     * Only the connected, disconnected and reauthorization-required states count, and only when
     * authorization_ready was true.
     */
    public boolean isUsable() {
        return authorizationReady
                && (state == 4 || state == 2 || state == 5);
    }

    public String describeStatus() {
        switch (state) {
            case 1:
                return "AI 记忆 · 不可用";
            case 2:
                return "云记忆 · 未授权";
            case 3:
                return "AI 记忆 · 授权中";
            case 4:
                // For the connected state, the label follows the coach flags: flags missing, read
                // off, read only, or read and write.
                if (!hasCoachFlags) return "AI 记忆 · 待确认";
                return !coachReadActive ? "AI 记忆 · 已暂停"
                        : (coachWriteActive ? "AI 记忆 · 已启用" : "AI 记忆 · 只读");
            case 5:
                return "AI 记忆 · 需重连";
            case 6:
                return "AI 记忆 · 正在断开";
            default:
                throw new IllegalStateException("unknown_everme_state");
        }
    }

    public String describeDetail() {
        switch (state) {
            case 1:
                return "服务尚未开放，暂不能连接 EverMe。" + pendingSummary(false);
            case 2:
                return "未连接 EverMe。" + pendingSummary(false);
            case 3:
                return "等待浏览器授权完成；返回后将重新查询状态。" + pendingSummary(false);
            case 4:
                if (!hasCoachFlags) {
                    return "已连接 EverMe；教练记忆启用状态待服务端确认。"
                            + pendingSummary(false);
                }
                if (!coachReadActive) {
                    return "已连接 EverMe，但教练记忆当前未启用；请检查 AI 数据许可、隐私确认或服务状态。"
                            + pendingSummary(false);
                }
                if (!coachWriteActive) {
                    return "教练可读取已授权的 EverMe 记忆；云端写入当前暂停。"
                            + pendingSummary(false);
                }
                // Only this branch passes true, because only here can new saves start.
                return "教练可读取已授权的 EverMe 记忆，并会尝试保存符合条件的成功问答。"
                        + pendingSummary(true);
            case 5:
                return "需要重新授权，当前暂停使用 EverMe 记忆。"
                        + pendingSummary(false);
            case 6:
                return "已停止使用此连接；EverMe 侧撤销尚待确认。"
                        + pendingSummary(false);
            default:
                throw new IllegalStateException("unknown_everme_state");
        }
    }

    /**
     * Appends one sentence for each nonzero counter and picks the pending wording by
     * savingAvailable. Returns an empty string when both counters are 0.
     */
    public String pendingSummary(boolean savingAvailable) {
        StringBuilder output = new StringBuilder();
        if (memorySyncPending > 0) {
            // The template is localized first and then formatted with Locale.ROOT. For example,
            // memorySyncPending 3 fills %1$d with the ASCII digit 3.
            output.append(String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, savingAvailable
                    ? " 待同步 %1$d 条。" : " 尚有 %1$d 条未完成同步；当前状态不会开始新同步。"), memorySyncPending));
        }
        if (memorySyncUnknown > 0) {
            output.append(String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app,
                    " %1$d 条发送结果待核对，未自动重试。"), memorySyncUnknown));
        }
        return output.toString();
    }
}
