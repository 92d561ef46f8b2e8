/*
 * Handles the server's answer to one stored agent-event upload. onSuccess removes the event from
 * the store, records its request id under its owner in TrainingEventSync.sentRequestIds, and
 * either finishes the sync or calls uploadStart again. onError reduces the error text to a short
 * code, blocks the event under that code and ends the sync as failed. Both paths take
 * TrainingEventSync.lock before agentStore's monitor, always in that order.
 */
package app.task;

import android.content.Context;

import app.plan.AgentStore;
import app.plan.SyncCallback;
import app.plan.SyncEvent;
import app.plan.TrainingEventSync;
import app.session.Account;
import app.session.JsonCallback2;
import app.session.SessionManager;
import com.example.relay_apk.ui.ReportCallback;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Answer of one stored agent-event upload (TrainingEventSync.uploadStart). A delivered event is
 * removed from the store and its request id remembered for the owner, then the next stored event
 * is sent; a rejected one (403, 409, 422 or paid AI required) is marked blocked so it is not sent
 * again. Every path ends the sync through TrainingEventSync.finishSync.
 */
public final class StartUploadCallback implements JsonCallback2 {
    public final Account account;
    public final SessionManager sessionManager;
    public final AgentStore agentStore;
    public final SyncEvent event;
    public final SyncCallback syncCallback;
    public final ReportCallback reportCallback;
    /**
     * The request id reportCallback waits for; only an event carrying this same id is reported to
     * it.
     */
    public final String requestId;
    public final Context context;

    public StartUploadCallback(Account account, SessionManager sessionManager, AgentStore agentStore, SyncEvent event,
                               SyncCallback syncCallback, ReportCallback reportCallback, String requestId, Context context) {
        this.account = account;
        this.sessionManager = sessionManager;
        this.agentStore = agentStore;
        this.event = event;
        this.syncCallback = syncCallback;
        this.reportCallback = reportCallback;
        this.requestId = requestId;
        this.context = context;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // False when the event was no longer in the store; then no id is recorded and the sync
        // ends with false.
        boolean removed;
        synchronized (TrainingEventSync.lock) {
            synchronized (agentStore) {
                removed = agentStore.removeEvent(event);
            }
            if (removed) {
                @SuppressWarnings("unchecked")
                Set<String> sent = (Set<String>) TrainingEventSync.sentRequestIds.get(event.ownerId);
                // The owner's set is created on first use, so later successes for that owner add
                // to it.
                if (sent == null) {
                    sent = new HashSet<>();
                    TrainingEventSync.sentRequestIds.put(event.ownerId, sent);
                }
                sent.add((String) event.requestId);
            }
        }
        // Other stored events sent in the same sync are not reported to reportCallback.
        if (reportCallback != null && requestId != null && requestId.equals(event.requestId)) {
            reportCallback.onSuccess(response);
        }
        // Stops when nothing was removed or the account is no longer active for sessionManager;
        // finishSync gets removed as its success flag.
        if (!removed || !account.isActive(sessionManager)) {
            TrainingEventSync.finishSync(syncCallback, removed);
            return;
        }
        // The next stored event, if any; with none left uploadStart ends the sync.
        SyncEvent next;
        // A lookup that throws counts as an empty store, so the sync then ends as successful.
        try {
            synchronized (TrainingEventSync.lock) {
                next = agentStore.findEvent(account.userId, account.clientEpoch);
            }
        } catch (Exception e) {
            next = null;
        }
        if (next == null) {
            TrainingEventSync.finishSync(syncCallback, true);
            return;
        }
        // next only shows that an event remains; it is not passed on, and uploadStart looks one up
        // itself.
        TrainingEventSync.uploadStart(context, sessionManager, account, agentStore, reportCallback, requestId, syncCallback);
    }

    @Override
    public void onError(String error) {
        // A null error becomes an empty code and is reported as empty text.
        String code = error == null ? "" : error.trim();
        // "HTTP 409: ..." and "HTTP_409" name the same rejection.
        if (code.startsWith("HTTP ") && code.length() >= 8) code = "HTTP_" + code.substring(5, 8);
        // Example: "HTTP 409: conflict" has already become "HTTP_409", since only characters 5 to
        // 7 are kept. "quota_exceeded: detail" is cut at its first colon to "quota_exceeded". A
        // colon at index 0 is left in place.
        int colon = code.indexOf(':');
        if (colon > 0) code = code.substring(0, colon).trim();
        // Same lock order as onSuccess, so the two paths cannot take the locks in opposite order.
        synchronized (TrainingEventSync.lock) {
            synchronized (agentStore) {
                agentStore.blockEvent(event, code);
            }
        }
        // The caller gets the full error text, not the shortened code.
        if (reportCallback != null && requestId != null && requestId.equals(event.requestId)) {
            reportCallback.onError(error == null ? "" : error);
        }
        // Ends the sync as failed even though the event was only blocked, so no further stored
        // event is sent in this sync.
        TrainingEventSync.finishSync(syncCallback, false);
    }
}
