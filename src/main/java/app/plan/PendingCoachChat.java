/*
 * Serves three roles chosen by constructor, with the same Object fields holding different values
 * in each. The seven-argument constructor builds a persistable Coach chat request that toJson
 * writes and fromJson reads back at schema version 1, and matches tests it against an owner, epoch
 * and context. The scheduler constructor holds a PlanStore, a listener, a lock object and an
 * AtomicLong generation: markForRetry locks on that object, and postFailure and postResult post
 * only while the generation matches. The profile constructor holds the fragment, context and views
 * used by onStatus. Methods cast these fields, so each works only on an instance built by the
 * matching constructor.
 */
package app.plan;

import app.account.AccountActions;
import app.ble.PlanStore;
import app.coach.MediaImportHandler;
import app.session.SessionManager;
import app.session.StatusListener;
import app.ui4.ProfileFragment;
import app.ui4.RefreshListener;
import app.ui4.SaveResultTask;
import app.ui4.ScreenState;
import app.workout.HeartRatePolicyStore;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class PendingCoachChat implements StatusListener {
    public final long owner;
    public final Object epoch, id, text, contextJson, locale;
    public final Object context;

    /** A pending Coach chat request. */
    public PendingCoachChat(long o, String e, String i, String t,
                            CoachContext c, JSONObject p, String l) {
        // The locale is checked before the other arguments, so a bad locale fails first.
        AccountActions.checkLocale(l);
        locale = l;
        // Owner must be positive, epoch non-empty, and text, context and payload non-null; text
        // may be empty.
        if (o <= 0 || e == null || e.isEmpty() || t == null
                || c == null || p == null) throw new IllegalArgumentException("invalid_pending_coach_chat");
        // UUID.fromString throws IllegalArgumentException for an id that is not a UUID, and its
        // result is discarded.
        UUID.fromString(i);
        owner = o; epoch = e; id = i; text = t; context = c;
        // The stored payload is in buildCoachRequest form, and fromJson passes that form through
        // buildCoachRequest again on load.
        contextJson = TrainingPlanUtils.buildCoachRequest(c.sport, p).toString();
    }

    /** Request scheduler: holds the store, a lock object and a generation counter. */
    public PendingCoachChat(PlanStore store, RefreshListener listener) {
        Object first = new Object();
        Object second = new Object();
        contextJson = new Object();
        // Generation counter read by postFailure and postResult.
        context = new AtomicLong(0L);
        epoch = store;
        id = listener;
        text = first;
        locale = second;
        // Always 30000, the larger of the two constants.
        owner = Math.max(1000L, 30000L);
    }

    /** Profile callback: caches the profile for the current session and shows the nickname. */
    public PendingCoachChat(ProfileFragment fragment, Context ctx, long ownerId, String sessionEpoch,
                            TextView nameView, TextView detailView, View container) {
        context = fragment;
        id = ctx;
        owner = ownerId;
        epoch = sessionEpoch;
        text = nameView;
        locale = detailView;
        contextJson = container;
    }

    /** Puts a still-pending request back into the retry state with the given error. */
    public static void markForRetry(PendingCoachChat chat, BookingRecord request, String error) {
        // contextJson holds the scheduler's lock object, so the load, check and save run as one
        // step against other code locking the same object.
        synchronized (chat.contextJson) {
            BookingRecord current = ((PlanStore) chat.epoch).load(request.sessionId);
            // Only a record still in state 1 with the same clientActionId, semanticKey and
            // sentAtMs is rewritten. A record that has moved on is left as it is.
            if (isStillPending(current, request)) {
                PlanStore store = (PlanStore) chat.epoch;
                // A null error is saved as network.
                String reason = error == null ? "network" : error;
                store.save(new BookingRecord(current.sessionId, current.expectedRevision, current.action, current.scheduledDate,
                        current.clientActionId, current.semanticKey, 1, current.sentAtMs, 0L, null, reason));
            }
        }
    }

    public JSONObject payloadJson() {
        try { return new JSONObject((String) contextJson); }
        catch (Exception ex) { throw new IllegalStateException(ex); }
    }

    public JSONObject toJson() throws JSONException {
        CoachContext context = (CoachContext) this.context;
        JSONObject json = new JSONObject()
                .put("schema_version", 1).put("owner", owner).put("epoch", (String) epoch)
                .put("id", (String) id).put("text", (String) text).put("domain", context.sport)
                .put("phase", context.scope)
                .put("activity_session_id",
                        context.activityId == null ? JSONObject.NULL : context.activityId)
                .put("payload", payloadJson()).put("context", context.toContextJson());
        String locale = (String) this.locale;
        if (locale != null) json.put("locale", locale);
        return json;
    }

    public static PendingCoachChat fromJson(JSONObject j) throws JSONException {
        // Any schema version other than 1 is rejected before another field is read.
        if (j.getInt("schema_version") != 1) {
            throw new IllegalArgumentException("invalid_pending_coach_chat");
        }
        return new PendingCoachChat(j.getLong("owner"), j.getString("epoch"),
                j.getString("id"), j.getString("text"),
                new CoachContext(j.getString("domain"), j.getString("phase"),
                        j.isNull("activity_session_id") ? null : j.getString("activity_session_id"),
                        j.getJSONObject("context")),
                j.getJSONObject("payload"), AccountActions.readLocale(j));
    }

    /**
     * Compares only owner, epoch, sport, scope and activity id. id, text and payload are not
     * compared.
     */
    public boolean matches(long o, String e, CoachContext c) {
        CoachContext context = (CoachContext) this.context;
        return owner == o && ((String) epoch).equals(e) && context.sport.equals(c.sport)
                && context.scope.equals(c.scope)
                && Objects.equals(context.activityId, c.activityId);
    }

    public void postFailure(long generation, ScreenState state, String error) {
        // A caller holding a generation that no longer equals the counter has its failure dropped.
        if (((AtomicLong) context).get() == generation) {
            com.huawei.hihealth.i task = new com.huawei.hihealth.i(state, state.slot, error, 26);
            state.host.post(task);
        }
    }

    public void postResult(long generation, ScreenState state, JourneyStep result) {
        // Same generation check as postFailure, so a stale result is not posted.
        if (((AtomicLong) context).get() == generation) {
            PlanSlot slot = state.slot;
            boolean userInitiated = state.userInitiated;
            PlanSession session = state.session;
            int attempt = state.attempt;
            SaveResultTask task = new SaveResultTask(state, slot, session, result, attempt, userInitiated);
            state.host.post(task);
        }
    }

    @Override
    public void onStatus(String s, boolean cached) {
        Context ctx = (Context) id;
        JSONObject json;
        SessionManager session;
        try {
            json = new JSONObject(s);
            // A status that is not JSON, or a failing SessionManager, ends the callback without
            // touching the views.
            session = new SessionManager(ctx);
        } catch (Exception ex) {
            return;
        }
        // Cached statuses are never stored. A fresh one is stored only when the session's owner
        // and epoch still equal this callback's, so a status for an earlier session is not saved.
        if (!cached) {
            long owner = this.owner;
            try {
                if (owner > 0L && session.getOwnerId() == owner
                        && Objects.equals(session.getEpoch(), (String) epoch)) {
                    new HeartRatePolicyStore(ctx).storePolicy(this.owner, System.currentTimeMillis(), json);
                }
            } catch (Exception ex) {
                // A failure while storing also skips the nickname update.
                return;
            }
        }
        try {
            String nickname = json.optString("nickname", "");
            // An empty nickname or the literal text null leaves the views unchanged.
            if (!nickname.isEmpty() && !nickname.equals("null")) {
                TextView nameView = (TextView) text;
                TextView detailView = (TextView) locale;
                View view = (View) contextJson;
                // The task is handed to postIfCurrent with this owner and epoch.
                MediaImportHandler task = new MediaImportHandler(nameView, nickname, detailView, view, 12);
                ((ProfileFragment) context).postIfCurrent(view, this.owner, (String) epoch, task);
            }
        } catch (Exception ignored) {
        }
    }

    public static boolean isRetryableError(String error) {
        // A null error counts as retryable. Others are lowercased, so HTTP 503 and any message
        // containing Timeout match, while HTTP 404 does not.
        if (error == null) return true;
        String e = error.toLowerCase();
        return e.startsWith("network:") || e.contains("timeout")
                || e.startsWith("http 429") || e.startsWith("http 5");
    }

    /** True while {@code current} is still the pending (state 1) copy of {@code expected}. */
    public static boolean isStillPending(BookingRecord current, BookingRecord expected) {
        // sentAtMs must match exactly, so a record sent again after the request was taken is not
        // treated as still pending.
        return current != null && current.state == 1 && current.clientActionId.equals(expected.clientActionId)
                && current.semanticKey.equals(expected.semanticKey) && current.sentAtMs == expected.sentAtMs;
    }

    @Override
    public void onError(String s) {}
}
