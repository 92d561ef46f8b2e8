/*
 * In mode 0 it carries an agent event that fromJson and toJson round-trip; its constructor
 * requires an owner, a client epoch and a request id. In mode 2 classifyEvent grades incoming
 * ConnectEvents against the bound session, applyEvent acts on those grades, and finished nonces
 * are retired into a bounded set. In mode 1, onSuccess records the safety hold for the
 * acknowledged check-in, then removes that check-in from the submission queue before continuing
 * plan sync. In mode 3, onToken validates a history page and posts it to MonthLoadTask on the UI
 * thread. The mode 2 methods synchronize on the instance.
 */
package app.plan;

import android.content.Context;
import android.view.View;

import app.account.AccountActions;
import app.backup.AppUtils;
import app.connectiff.session.ConnectEvent;
import app.jaldaren.session.TaskRunnable;
import app.di.StorageLocationUtils;
import app.session.Account;
import app.session.JsonCallback2;
import app.session.SessionManager;
import app.session.TokenCallback;
import app.ui4.HistoryCalendarFragment;
import app.ui4.MonthLoadTask;
import app.upload.CacheEntryState;

import java.time.Instant;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One class for four roles picked by mode: 0 agent event, 1 check-in upload callback,
// 2 session nonce tracker, 3 history page callback. Each role reuses the fields below.
public final class SyncEvent implements JsonCallback2, TokenCallback
{
    /**
     * Fixed by whichever constructor ran. onError switches on it, and the casts elsewhere assume
     * the matching role.
     */
    public final int mode;
    /**
     * Mode 0: optional locale. Mode 1: the SyncAck being uploaded. Mode 2: the nonce of the bound
     * session. Mode 3: the entries list.
     */
    public Object locale;
    /**
     * Mode 0 and 3: owner or user id. Mode 1: the signed-in user id. Mode 2: the last accepted
     * control sequence, reset to 0 on bind and reset.
     */
    public long ownerId;
    /**
     * Mode 0: client epoch. Mode 1: Account. Mode 2: the ready nonce every event must echo. Mode
     * 3: request key.
     */
    public final Object clientEpoch;
    /**
     * Mode 0: request id. Mode 1: Context. Mode 2: compared with each event's helloId. Mode 3: the
     * View.
     */
    public Object requestId;
    /**
     * Mode 0: action. Mode 1: CacheEntryState. Mode 2: the session nonce events must carry, copied
     * into locale on bind. Mode 3: Account.
     */
    public Object action;
    /**
     * Mode 0: domain. Mode 1: the BooleanCallback finishing sync. Mode 2: the bound session id, or
     * null. Mode 3: the YearMonth.
     */
    public Object activeNonce;
    /**
     * Mode 0: phase. Mode 1: SafetyHoldStore. Mode 2: the bound activity code. Mode 3: items
     * already loaded.
     */
    public Object phase;
    /**
     * Mode 0: JSON payload. Mode 1: SubmissionQueue. Mode 2: LinkedHashSet of retired nonces. Mode
     * 3: HashSet of seen entries.
     */
    public final Object payload;
    /**
     * Mode 0: JSON context. Mode 1: SessionManager. Mode 2: the last accepted control action. Mode
     * 3: the HistoryCalendarFragment.
     */
    public Object context;

    /**
     * The ready nonce must pass isValidNonce and is kept in clientEpoch, where classifyEvent
     * matches it against each event's readyNonce.
     */
    public SyncEvent(final String readyNonce) {
        mode = 2;
        payload = new LinkedHashSet();
        synchronized(this) {
            if (!isValidNonce(readyNonce)) {
                throw new IllegalArgumentException("invalid ready nonce");
            }
            if ((String)activeNonce != null) {
                throw new IllegalStateException("cannot rotate an active session nonce");
            }
            clientEpoch = readyNonce;
            action = null;
            requestId = null;
        }
    }

    public SyncEvent(final Account account, final Context appContext, final CacheEntryState cacheEntryState, final BooleanCallback callback, final SafetyHoldStore safetyHoldStore, final long userId, final SyncAck syncAck, final SubmissionQueue submissionQueue, final SessionManager sessionManager) {
        mode = 1;
        this.clientEpoch = account;
        this.requestId = appContext;
        this.action = cacheEntryState;
        this.activeNonce = callback;
        this.phase = safetyHoldStore;
        this.ownerId = userId;
        this.locale = syncAck;
        this.payload = submissionQueue;
        this.context = sessionManager;
    }

    public SyncEvent(final HistoryCalendarFragment fragment, final View view, final String requestKey, final Account account, final YearMonth month, final long userId, final JSONArray loadedItems, final ArrayList entries, final HashSet seen) {
        mode = 3;
        this.context = fragment;
        this.requestId = view;
        this.clientEpoch = requestKey;
        this.action = account;
        this.activeNonce = month;
        this.ownerId = userId;
        this.phase = loadedItems;
        this.locale = entries;
        this.payload = seen;
    }

    /**
     * Only integral boxed types count. A double 1.0 or a string "1" yields -1, so isSessionHello
     * needs an integer sessionProtocol of exactly 1.
     */
    public static long optLongField(final String key, final JSONObject jsonObject) {
        final Object opt = jsonObject.opt(key);
        if (opt instanceof Byte || opt instanceof Short || opt instanceof Integer || opt instanceof Long) {
            return ((Number)opt).longValue();
        }
        return -1L;
    }

    public static boolean isSessionHello(final JSONObject jsonObject) {
        return "session_hello".equals(jsonObject.optString("event")) && 1L == optLongField("sessionProtocol", jsonObject) && isValidNonce(jsonObject.optString("helloId", null));
    }

    public static SyncEvent fromJson(final JSONObject jsonObject) throws JSONException {
        // getLong and getString throw JSONException when a required key is absent. The constructor
        // then rejects owner <= 0 or an empty epoch or request id.
        return new SyncEvent(jsonObject.getLong("owner"), jsonObject.getString("client_epoch"), jsonObject.getString("client_request_id"), jsonObject.getString("action"), jsonObject.getString("domain"), jsonObject.getString("phase"), jsonObject.getJSONObject("payload"), jsonObject.getJSONObject("context"), AccountActions.readLocale(jsonObject));
    }

    public static boolean isValidNonce(final String nonce) {
        // Allows 1 to 160 characters from letters, digits, colon, underscore and hyphen. For
        // example, "run:42_a" passes, while null, "" and "a b" fail.
        return nonce != null && nonce.length() >= 1 && nonce.length() <= 160 && nonce.matches("[A-Za-z0-9:_-]+");
    }

    public synchronized String getPhase() {
        return (String)this.phase;
    }

    public synchronized String getActiveNonce() {
        return (String)this.activeNonce;
    }

    /**
     * Rejects an invalid nonce, a non-outdoor activity, or a retired nonce. While a session is
     * bound, it succeeds only as a repeat bind with the same nonce and activity. A first bind
     * records nonce and activity, copies action into locale, and clears sequence and last action
     * so the next event starts fresh.
     */
    public synchronized boolean bindSession(final String nonce, final String activity) {
        if (!isValidNonce(nonce) || !StorageLocationUtils.isOutdoorActivity(activity) || ((LinkedHashSet)this.payload).contains(nonce)) {
            return false;
        }
        final String current = (String)this.activeNonce;
        if (current != null) {
            return current.equals(nonce) && ((String)this.phase).equals(activity);
        }
        this.activeNonce = nonce;
        this.phase = activity;
        this.locale = (String)this.action;
        this.ownerId = 0L;
        this.context = null;
        return true;
    }

    /**
     * Handles classifyEvent's codes. 4 and 6 are refused. 5 retires the stopped session's nonce
     * and leaves the binding alone. 1 must bind first. 1, 2 and 3 then record the nonce, sequence
     * and action for the next comparison.
     */
    public synchronized boolean applyEvent(final ConnectEvent connectEvent, final String sessionNonce) {
        final int classifyEvent = this.classifyEvent(connectEvent, sessionNonce);
        if (classifyEvent == 6 || classifyEvent == 4) {
            return false;
        }
        if (classifyEvent == 5) {
            this.rememberNonce(connectEvent.sessionId);
            return true;
        }
        // If binding fails, for example on a non-outdoor activity, no sequence or action is
        // recorded.
        if (classifyEvent == 1 && !this.bindSession(connectEvent.sessionId, connectEvent.activityCode)) {
            return false;
        }
        this.locale = sessionNonce;
        this.ownerId = connectEvent.controlSeq;
        this.context = connectEvent.controlAction;
        return true;
    }

    /**
     * Retires the bound nonce so it can never be bound again, then clears the binding.
     * clientEpoch, requestId, action and the retired set are kept.
     */
    public synchronized void reset() {
        final String current = (String)this.activeNonce;
        if (current != null) {
            this.rememberNonce(current);
        }
        this.locale = null;
        this.phase = null;
        this.activeNonce = null;
        this.ownerId = 0L;
        this.context = null;
    }

    public synchronized String getRequestId() {
        return (String)this.requestId;
    }

    /**
     * Returns 6 unless the nonce equals action, helloId equals requestId, readyNonce equals
     * clientEpoch, and the session id is not retired.
     */
    public synchronized int classifyEvent(final ConnectEvent connectEvent, final String sessionNonce) {
        if (connectEvent != null && isValidNonce(sessionNonce) && sessionNonce.equals((String)this.action) && connectEvent.helloId.equals((String)this.requestId) && connectEvent.readyNonce.equals((String)this.clientEpoch) && !((LinkedHashSet)this.payload).contains(connectEvent.sessionId)) {
            // The event names a session other than the bound one.
            if (!connectEvent.sessionId.equals((String)this.activeNonce)) {
                if ("stop".equals(connectEvent.controlAction)) {
                    return 5;
                }
                if (!"start".equals(connectEvent.controlAction)) {
                    return 6;
                }
                // A start with nothing bound is a new session (1). A start while another session
                // is bound is refused (4).
                return ((String)this.activeNonce == null) ? 1 : 4;
            }
            else {
                final String boundNonce = (String)this.locale;
                // The bound session's recorded nonce must match, and an empty activity code counts
                // as matching the bound activity.
                if (boundNonce == null || sessionNonce.equals(boundNonce)) {
                    if (connectEvent.activityCode.isEmpty() || connectEvent.activityCode.equals((String)this.phase)) {
                        // The sequence must not go backwards. For example, with 5 recorded, seq 5
                        // repeating the last action gives 3, seq 5 with a different action gives
                        // 6, seq 7 "stop" gives 2, and seq 7 "start" gives 3.
                        if (connectEvent.controlSeq < this.ownerId) {
                            return 6;
                        }
                        if (connectEvent.controlSeq == this.ownerId) {
                            return connectEvent.controlAction.equals((String)this.context) ? 3 : 6;
                        }
                        if (!"start".equals(connectEvent.controlAction)) {
                            return 2;
                        }
                        return 3;
                    }
                }
            }
        }
        return 6;
    }

    /**
     * Mode 3 page callback. The body must hold an items array and a next_cursor key, and any
     * validation failure goes to onError with a fixed message. A valid page is posted with its
     * cursor to MonthLoadTask on the fragment's UI thread.
     */
    @Override
    public void onToken(final String body) {
        final JSONArray jsonArray;
        final String nextCursor;
        try {
            final JSONObject jsonObject = new JSONObject(body);
            jsonArray = jsonObject.getJSONArray("items");
            // get throws if next_cursor is absent. JSON null marks the last page, and a cursor
            // must be a string of 1 to 4096 characters.
            final Object value = jsonObject.get("next_cursor");
            if (value == JSONObject.NULL) {
                nextCursor = null;
            }
            else if (value instanceof String && !((String)value).isEmpty() && ((String)value).length() <= 4096) {
                nextCursor = (String)value;
            }
            else {
                throw new IllegalArgumentException("invalid cursor");
            }
            // Caps a page at 100 items. An empty page that still has a cursor is rejected, so
            // paging cannot spin on empty pages.
            if (jsonArray.length() > 100) {
                throw new IllegalArgumentException("invalid page size");
            }
            if (jsonArray.length() == 0 && nextCursor != null) {
                throw new IllegalArgumentException("invalid page size");
            }
            for (int i = 0; i < jsonArray.length(); ++i) {
                if (!(jsonArray.get(i) instanceof JSONObject)) {
                    throw new IllegalArgumentException("invalid item");
                }
                final JSONObject item = jsonArray.getJSONObject(i);
                final Object id = item.opt("id");
                final Instant startedAt = AppUtils.parseInstant(item.optString("started_at", ""));
                // The id must be a positive integral number, since floats and doubles are refused.
                // started_at must parse to a time after the epoch.
                if (!(id instanceof Number) || id instanceof Float || id instanceof Double || ((Number)id).longValue() <= 0L || startedAt == null || startedAt.toEpochMilli() <= 0L) {
                    throw new IllegalArgumentException("invalid activity identity");
                }
                final Object distance = item.opt("distance_m");
                // distance_m may be absent or null. Otherwise it must be a finite, non-negative
                // number.
                if (distance != null && distance != JSONObject.NULL) {
                    if (!(distance instanceof Number) || !Double.isFinite(((Number)distance).doubleValue()) || ((Number)distance).doubleValue() < 0.0) {
                        throw new IllegalArgumentException("invalid distance");
                    }
                }
                final Object duration = item.opt("duration_s");
                // duration_s may be absent or null. Otherwise it must be a non-negative integral
                // number.
                if (duration != null && duration != JSONObject.NULL && (!(duration instanceof Number) || duration instanceof Float || duration instanceof Double || ((Number)duration).longValue() < 0L)) {
                    throw new IllegalArgumentException("invalid duration");
                }
            }
        }
        catch (Exception ex) {
            this.onError("\u4e91\u7aef\u8bb0\u5f55\u683c\u5f0f\u9519\u8bef");
            return;
        }
        ((HistoryCalendarFragment)this.context).runOnUiThread(new MonthLoadTask(this, (View)this.requestId, (String)this.clientEpoch, (Account)this.action, (YearMonth)this.activeNonce, this.ownerId, jsonArray, (JSONArray)this.phase, nextCursor, (ArrayList)this.locale, (HashSet)this.payload));
    }

    /**
     * Uses the same keys fromJson reads, writing locale only when set. It is meaningful in mode 0
     * only, because other roles hold non-String objects in these fields and the casts would throw
     * ClassCastException.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject().put("owner", this.ownerId).put("client_epoch", (String)this.clientEpoch).put("client_request_id", (String)this.requestId).put("action", (String)this.action).put("domain", (String)this.activeNonce).put("phase", (String)this.phase).put("payload", (JSONObject)this.payload).put("context", (JSONObject)this.context);
        final String locale = (String)this.locale;
        if (locale != null) {
            jsonObject.put("locale", (Object)locale);
        }
        return jsonObject;
    }

    public SyncEvent(final long ownerId, final String clientEpoch, final String requestId, final String action, final String domain, final String phase, final JSONObject payload, final JSONObject context, final String locale) {
        mode = 0;
        // The locale is checked before the authority checks. action, domain, phase, payload and
        // context are not validated here.
        AccountActions.checkLocale(locale);
        this.locale = locale;
        if (ownerId <= 0L || clientEpoch == null || clientEpoch.isEmpty() || requestId == null || requestId.isEmpty()) {
            throw new IllegalArgumentException("event authority required");
        }
        this.ownerId = ownerId;
        this.clientEpoch = clientEpoch;
        this.requestId = requestId;
        this.action = action;
        this.activeNonce = domain;
        this.phase = phase;
        this.payload = payload;
        this.context = context;
    }

    /**
     * Invalid nonces are ignored. Insertion order makes the iterator's first element the oldest,
     * and re-adding a nonce already present does not move it.
     */
    public synchronized void rememberNonce(final String nonce) {
        if (!isValidNonce(nonce)) {
            return;
        }
        ((LinkedHashSet)this.payload).add(nonce);
        // Keep only the 64 most recently retired nonces.
        while (((LinkedHashSet)this.payload).size() > 64) {
            final LinkedHashSet<Object> set = (LinkedHashSet<Object>)this.payload;
            set.remove(set.iterator().next());
        }
    }

    @Override
    public void onError(final String message) {
        // Mode 1 marks the check-in failed only while the account is still active, then finishes
        // sync with a retry flag derived from the message. Other modes post a TaskRunnable to the
        // fragment's UI thread.
        switch (this.mode) {
            default: {
                ((HistoryCalendarFragment)this.context).runOnUiThread(new TaskRunnable(this, (View)this.requestId, (String)this.clientEpoch, (Account)this.action, (YearMonth)this.activeNonce, this.ownerId, 14));
                return;
            }
            case 1: {
                final SessionManager sessionManager = new SessionManager((Context)this.requestId);
                if (((Account)this.clientEpoch).isActive(sessionManager)) {
                    ((SubmissionQueue)this.payload).markFailed((SyncAck)this.locale, message, System.currentTimeMillis());
                }
                TrainingPlanUtils.finishSync((CacheEntryState)this.action, (BooleanCallback)this.activeNonce, SubmissionQueue.isRetryable(message));
                return;
            }
        }
    }

    @Override
    public void onSuccess(final JSONObject jsonObject) {
        // If the user signed out mid-request, sync finishes without retry and the queue is left
        // unchanged.
        if (!((Account)this.clientEpoch).isActive(new SessionManager((Context)this.requestId))) {
            TrainingPlanUtils.finishSync((CacheEntryState)this.action, (BooleanCallback)this.activeNonce, false);
            return;
        }
        final SafetyHoldStore safetyHoldStore = (SafetyHoldStore)this.phase;
        final long userId = this.ownerId;
        final JSONObject checkin = ((SyncAck)this.locale).payload;
        boolean holdPersisted = false;
        // Locking the store keeps this load-check-save sequence from interleaving with other
        // threads' hold updates.
        synchronized (safetyHoldStore) {
            final Measurement measurement = SafetyHoldStore.parsePostRun(checkin);
            // The server acknowledgement must name the same client_checkin_id as the queued
            // check-in.
            if (userId > 0L && measurement != null && measurement.label.equals(jsonObject.optString("client_checkin_id", ""))) {
                if (measurement.value > 0.0) {
                    holdPersisted = safetyHoldStore.hasHeldCheckin(userId, checkin);
                }
                else {
                    // A zero score clears the hold unless the stored hold is at least as new. For
                    // example, held at 2000 ms with a zero check-in at 1500 ms keeps the hold and
                    // counts as persisted. An unreadable record (state 3) leaves holdPersisted
                    // false.
                    final HoldRecord current = safetyHoldStore.loadHold(userId);
                    if (current.state != 3) {
                        if (current.held && measurement.timestampMs <= current.timestampMs) {
                            holdPersisted = true;
                        }
                        else {
                            holdPersisted = safetyHoldStore.saveHold(userId, false, measurement);
                        }
                    }
                }
            }
        }
        // An unrecorded hold keeps the check-in queued as failed and finishes with retry
        // requested.
        if (!holdPersisted) {
            ((SubmissionQueue)this.payload).markFailed((SyncAck)this.locale, "network: safety hold acknowledgement unavailable", System.currentTimeMillis());
            TrainingPlanUtils.finishSync((CacheEntryState)this.action, (BooleanCallback)this.activeNonce, true);
            return;
        }
        boolean acknowledgeAccepted = false;
        // Each failed check breaks out of this labeled block to the shared failure path below.
        removeAcknowledged: {
            final SubmissionQueue submissionQueue = (SubmissionQueue)this.payload;
            final SyncAck syncAck = (SyncAck)this.locale;
            synchronized (submissionQueue) {
                if (!syncAck.clientId.equals(jsonObject.optString("client_checkin_id", ""))) {
                    acknowledgeAccepted = false;
                    break removeAcknowledged;
                }
                final List list = (List)submissionQueue.loadEntries();
                if (list == null) {
                    acknowledgeAccepted = false;
                    break removeAcknowledged;
                }
                // Works on a copy, removes the matched entry, and saves the whole remaining list
                // as one write.
                final ArrayList remaining = new ArrayList(list);
                final int index = SubmissionQueue.indexOf(remaining, syncAck);
                if (index < 0) {
                    acknowledgeAccepted = false;
                    break removeAcknowledged;
                }
                remaining.remove(index);
                acknowledgeAccepted = submissionQueue.store.saveEntries(remaining);
            }
        }
        // A mismatched or unsaved acknowledgement finishes without retry.
        if (!acknowledgeAccepted) {
            ((SubmissionQueue)this.payload).markFailed((SyncAck)this.locale, "invalid acknowledgement", System.currentTimeMillis());
            TrainingPlanUtils.finishSync((CacheEntryState)this.action, (BooleanCallback)this.activeNonce, false);
            return;
        }
        // Only after the hold and the queue removal are both stored does plan sync continue.
        TrainingPlanUtils.syncAcceptedPlanWith((Context)this.requestId, (SessionManager)this.context, (SubmissionQueue)this.payload, (CacheEntryState)this.action, (BooleanCallback)this.activeNonce);
    }
}
