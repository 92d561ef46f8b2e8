package app.coach;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.JsonCallback2;
import app.session.OwnerSession;
import app.session.SessionManager;
import app.session.TokenCallback;
import app.ui4.PageFragment;
import com.example.relay_apk.ui.InviteActivity;
import com.example.relay_apk.ui.SaveRunActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Results of coach service calls, and the common handling of their errors. kind picks what the
 * fields hold and where a result goes:
 * 20 an owner-checked call whose body goes to a TokenCallback (first the client, second the
 * callback, third the owner); 28 a body handed to a waiting thread (second the reference, third
 * the latch); 21 a policy-acceptance result passed on while the account still holds (first the
 * account, second the session, third the callback); 29 a saved coach persona (first the page,
 * second the account, third the persona row); 19 the deleted cloud copy of a run (first the
 * screen, second the account, third the run); 7 the plan screen's start check (a safety hold, the
 * plan accepted on this phone and a short-lived start fingerprint; first the context).
 */
public final class CoachErrorHandler implements Callback, JsonCallback2, TokenCallback, Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    // The first value under the names the screens read it by.
    public final Object activity;
    public final Object owner;

    public CoachErrorHandler(int kind, Object first, Object second, Object third, boolean unused) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = null;
        this.activity = first;
        this.owner = first;
    }

    /** A transport (kind 30): the context it sends to, the encoding, the payload transformer and the runtime. */
    public CoachErrorHandler(Object context, Object encoding, Object transformer, Object runtime) {
        this.kind = 30;
        this.first = context;
        this.second = encoding;
        this.third = transformer;
        this.fourth = runtime;
        this.activity = context;
        this.owner = context;
    }

    public CoachErrorHandler(Object first, Object second, Object third, int kind) {
        this(kind, first, second, third, false);
    }

    // ---- the plan screen's start check (kind 7) ----

    /** Kind 7: the accepted-plan store, the safety hold store and the owners with a pending start. */
    public Object agentStore;
    public Object holdStore;
    public Object pendingIds;

    public CoachErrorHandler(Context context, int kind) {
        this(kind, context, null, null, false);
        Context app = context.getApplicationContext();
        agentStore = new app.plan.AgentStore(app);
        holdStore = new app.plan.SafetyHoldStore(app);
        pendingIds = java.util.Collections.synchronizedSet(new java.util.HashSet<Long>());
    }

    /** True when a start must wait: a pain hold is active or the hold record cannot be read. */
    public boolean isPainFree(long ownerId) {
        return ((app.plan.SafetyHoldStore) holdStore).statusFor(ownerId).code != 1;
    }

    /** The plan accepted on this phone for today, still within its day, or null. */
    public app.plan.TodayDecision loadDecision(long ownerId, long nowMs, java.time.LocalDate today) {
        app.plan.DispatchingCallback accepted = ((app.plan.AgentStore) agentStore).loadAcceptedPlan(ownerId, nowMs, today);
        if (accepted == null) return null;
        return new app.plan.TodayDecision((app.plan.PlanSession) accepted.target, accepted.id, accepted.sequence);
    }

    /**
     * Keeps session as today's accepted plan for 24 hours, with a hash of its prescription so a
     * changed copy is dropped on read. False when the session may not be started or the write fails.
     */
    public boolean saveLocalCopy(long ownerId, long nowMs, app.plan.PlanSession session, java.time.LocalDate today) {
        if (!app.plan.AgentStore.isAcceptedPlanValid(ownerId, nowMs, session, today)) return false;
        try {
            JSONObject plan = app.plan.AgentStore.toPlanJson(session);
            JSONObject record = new JSONObject().put("record_version", 1).put("owner_user_id", ownerId)
                    .put("accepted_at_ms", nowMs).put("expires_at_ms", Math.addExact(nowMs, 24L * 60 * 60 * 1000))
                    .put("session", plan).put("prescription_sha256", app.plan.AgentStore.sha256Hex(plan.toString()));
            return ((app.plan.PostRunFeedbackOutbox) ((app.plan.AgentStore) agentStore).store).prefs.edit()
                    .putString("accepted_plan_owner_" + ownerId, record.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The start decision for an accepted session: without a hold, the session is kept as today's
     * plan and a start fingerprint valid for five minutes comes back (value), with whether the
     * copy was kept (flag). A hold clears the accepted plan and gives no fingerprint.
     */
    @SuppressWarnings("unchecked")
    public runEndTime.Leaderboard evaluate(long ownerId, long nowMs, app.plan.PlanSession session, java.time.LocalDate today) {
        if (((app.plan.SafetyHoldStore) holdStore).statusFor(ownerId).code != 1) {
            ((app.plan.AgentStore) agentStore).clearAcceptedPlan(ownerId);
            return new runEndTime.Leaderboard(null, false);
        }
        ((java.util.Set<Long>) pendingIds).remove(ownerId);
        boolean copySaved = saveLocalCopy(ownerId, nowMs, session, today);
        long expiresAt = -1L;
        try {
            expiresAt = Math.addExact(nowMs, 300000L);
        } catch (ArithmeticException ignored) {
        }
        return new runEndTime.Leaderboard(app.plan.PlanFingerprint.create(2, ownerId, session, nowMs, expiresAt, today), copySaved);
    }

    /** Forgets today's accepted plan of the owner, so a start needs a fresh server answer. */
    @SuppressWarnings("unchecked")
    public void clearDecision(long ownerId) {
        ((java.util.Set<Long>) pendingIds).remove(ownerId);
        ((app.plan.AgentStore) agentStore).clearAcceptedPlan(ownerId);
    }

    /**
     * The fingerprint to start detail now: the pending one while it still holds, else a new one
     * for the plan accepted on this phone. Null refuses the start (a hold, no accepted copy of this
     * very session, or a session that may not be started today).
     */
    public app.plan.PlanFingerprint refreshFingerprint(long ownerId, app.plan.PlanSession detail,
                                                       app.plan.PlanFingerprint pending, long nowMs, java.time.LocalDate today) {
        if (isPainFree(ownerId)) return null;
        if (pending != null && pending.matches(ownerId, nowMs, detail, today)) return pending;
        app.plan.TodayDecision decision = loadDecision(ownerId, nowMs, today);
        if (decision == null || !app.plan.PlanFingerprint.computeFingerprint(decision.session)
                .equals(app.plan.PlanFingerprint.computeFingerprint(detail))) return null;
        long expiresAt;
        try {
            expiresAt = Math.addExact(nowMs, 300000L);
        } catch (ArithmeticException e) {
            return null;
        }
        return app.plan.PlanFingerprint.create(2, ownerId, detail, nowMs, expiresAt, today);
    }

    /** refreshFingerprint for a start the runner confirmed in the start dialog. */
    public app.plan.PlanFingerprint confirmFingerprint(long ownerId, app.plan.PlanSession detail,
                                                       app.plan.PlanFingerprint pending, long nowMs, java.time.LocalDate today) {
        return refreshFingerprint(ownerId, detail, pending, nowMs, today);
    }

    // ---- okhttp (kind 20) ----

    @Override
    public void onFailure(Call call, IOException e) {
        CoachApiClient client = (CoachApiClient) first;
        OwnerSession owner = (OwnerSession) third;
        TokenCallback callback = (TokenCallback) second;
        if (owner != null && !client.isOwnerValid(owner)) callback.onError("authenticated owner changed before callback");
        else callback.onError("network: " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        CoachApiClient client = (CoachApiClient) first;
        OwnerSession owner = (OwnerSession) third;
        TokenCallback callback = (TokenCallback) second;
        try (Response resp = response) {
            int code = resp.code();
            if (!client.canRetainOwner(owner, code)) {
                callback.onError("authenticated owner changed before callback");
                return;
            }
            ResponseBody body = resp.body();
            String text = body != null ? body.string() : "";
            if (!client.canRetainOwner(owner, code)) callback.onError("authenticated owner changed before callback");
            else if (!resp.isSuccessful()) callback.onError("HTTP " + code + ": " + text);
            else callback.onToken(text);
        }
    }

    // ---- body for a waiting thread (kind 28) ----

    @Override
    @SuppressWarnings("unchecked")
    public void onToken(String body) {
        ((AtomicReference<String>) second).set(body);
        ((CountDownLatch) third).countDown();
    }

    // ---- JSON results (kinds 21, 29, 19) ----

    @Override
    public void onSuccess(JSONObject data) {
        switch (kind) {
            case 21: {
                JsonCallback2 callback = (JsonCallback2) third;
                if (((Account) first).isValid((SessionManager) second)) callback.onSuccess(data);
                else callback.onError("账号已切换，请重新登录");
                return;
            }
            case 29: {
                PageFragment page = (PageFragment) first;
                Account account = (Account) second;
                String[] persona = (String[]) third;
                page.runOnUiIfAlive(account, () -> {
                    if (page.isCurrentSession(account)) {
                        Toast.makeText(page.O(), LanguageStrings.translate("教练风格已切换为 " + persona[1],
                                "Coach style set to " + persona[0]), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            default: {
                SaveRunActivity activity = (SaveRunActivity) first;
                activity.runOnUiThread(() -> {
                    if (!activity.isSessionActive()) return;
                    activity.saving = false;
                    activity.updateActionButtons();
                    Toast.makeText(activity, LanguageStrings.translate("云端记录已删除", "Cloud record deleted"),
                            Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    @Override
    public void onError(String reason) {
        switch (kind) {
            case 20:
                ((TokenCallback) second).onError(reason);
                return;
            case 28:
                ((CountDownLatch) third).countDown();
                return;
            case 21:
                ((JsonCallback2) third).onError(reason);
                return;
            case 29: {
                PageFragment page = (PageFragment) first;
                Account account = (Account) second;
                page.runOnUiIfAlive(account, () -> {
                    if (!handleCommon(page.O(), reason)) {
                        Toast.makeText(page.O(), LanguageStrings.translate("保存失败，请重试", "Could not save, please retry"),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            default: {
                SaveRunActivity activity = (SaveRunActivity) first;
                activity.runOnUiThread(() -> {
                    if (!activity.isSessionActive()) return;
                    activity.saving = false;
                    activity.updateActionButtons();
                    if (!handleCommon(activity, reason)) {
                        Toast.makeText(activity, LanguageStrings.translate("云端记录删除失败，请重试",
                                "Could not delete the cloud record, please retry"), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // ---- a failed coach data request of the companion screen (kind 31), run on its UI thread ----

    /** The request's generation when it was sent. */
    public long generation;

    public CoachErrorHandler(Object request, Object account, long generation, Object callback, String message) {
        this.kind = 31;
        this.first = request;
        this.second = account;
        this.third = callback;
        this.fourth = message;
        this.activity = request;
        this.owner = request;
        this.generation = generation;
    }

    /** The failure reaches the request's failure callback while the screen's account and load are still the same. */
    @Override
    public void run() {
        com.example.relay_apk.ui.CompanionCoachActivity screen =
                (com.example.relay_apk.ui.CompanionCoachActivity) ((work.scheduler.TimedCallback) first).getOwner();
        if (!screen.session((Account) second) || generation != screen.requestSeq) return;
        ((app.session.StatusListener) third).onError((String) fourth);
    }

    // ---- builder of a transport context (TransportContext.builder()) ----

    public String backendName;
    public byte[] extras;
    public app.events.Priority priority;

    public CoachErrorHandler setBackendName(String name) {
        if (name == null) throw new NullPointerException("Null backendName");
        backendName = name;
        return this;
    }

    public TransportContext build() {
        if (backendName == null) throw new IllegalStateException("Missing required properties: backendName");
        return new TransportContext(backendName, extras, priority);
    }

    // ---- transport (kind 30) ----

    /** Hands the event to the runtime, for this transport's context, under the messaging client's log name. */
    public void send(app.events.Event event) {
        ((TransportInternal) fourth).send((TransportContext) first, "FCM_CLIENT_EVENT_LOGGING",
                (app.events.Encoding) second, third, event);
    }

    // ---- styled attributes (a TypedArray with a fallback) ----

    public android.content.res.TypedArray attributes;

    /** The colour list at index of the attributes, read directly when the resource route gave none. */
    public android.content.res.ColorStateList fallbackColorStateList(int index) {
        return attributes.getColorStateList(index);
    }

    // ---- common error handling ----

    /** Shows the message for a network failure or an expired sign-in; true when it was one. */
    public static boolean handleCommon(Context context, String error) {
        if (context == null || error == null) return false;
        String message;
        if (error.startsWith("network:")) {
            message = LanguageStrings.translate("网络不通，请稍后重试", "No connection, please try again later");
        } else if (error.startsWith("HTTP 401") || error.startsWith("authenticated owner changed")) {
            message = LanguageStrings.translate("登录已失效，请重新登录", "Signed out, please sign in again");
        } else {
            return false;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        return true;
    }

    /** True for the service's answer that today's free coach quota is used up. */
    public static boolean isQuotaExceeded(String error) {
        return error != null && (error.startsWith("HTTP 429") || error.contains("quota_exceeded"));
    }

    /** Offers to invite a friend, which earns more coach time. */
    public static void showInviteOffer(Context context) {
        if (context == null) return;
        new AlertDialog.Builder(context)
                .setTitle(LanguageStrings.translate("邀请好友", "Invite friends"))
                .setMessage(LanguageStrings.translate("邀请好友注册，双方各得 1 个月 PRO。",
                        "Invite a friend: you both get one month of PRO."))
                .setNegativeButton(LanguageStrings.translate("以后再说", "Later"), null)
                .setPositiveButton(LanguageStrings.translate("去邀请", "Invite"),
                        (dialog, which) -> context.startActivity(new Intent(context, InviteActivity.class)))
                .show();
    }

    /** Waits for a Play services task on a worker thread and returns its result. */
    public static <T> T awaitResult(Task<T> task) throws Exception {
        return Tasks.await(task);
    }
}
