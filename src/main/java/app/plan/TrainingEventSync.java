/*
 * Uploads stored agent events one sync at a time, guarded by syncRunning. startSync claims the
 * flag and resolves the signed-in account. uploadStart then loads that account's pending event
 * from the "sport_agent_events_v1" AgentStore and hands it to CoachApiClient with a
 * StartUploadCallback, and its early exits release the flag through finishSync. uploadAndEnqueue
 * stores a workout-start event with its start proof and schedules the upload worker. lock guards
 * sentRequestIds and the start-proof preference entries.
 */
package app.plan;

import android.content.Context;
import android.content.SharedPreferences;

import app.relay.Utils;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.task.StartUploadCallback;
import com.example.relay_apk.coach.AgentEventUploadWorker;
import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.ui.ReportCallback;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class TrainingEventSync
{
    /**
     * True while a sync is in flight. An overlapping startSync reports success at once and uploads
     * nothing.
     */
    public static final AtomicBoolean syncRunning;
    public static final Object lock;
    /**
     * Maps an owner id to a set of request ids. uploadStart skips an event already in its owner's
     * set, and isStartProofStored fails while the owner has any entry.
     */
    public static final HashMap sentRequestIds;
    
    static {
        syncRunning = new AtomicBoolean();
        lock = new Object();
        sentRequestIds = new HashMap();
    }
    
    public static void startSync(final Context context, final ReportCallback reportCallback, final String requestId, final SyncCallback syncCallback) {
        if (!TrainingEventSync.syncRunning.compareAndSet(false, true)) {
            // An overlapping call reports true, so a waiting caller does not treat the overlap as
            // failure.
            if (syncCallback != null) {
                syncCallback.result.set(true);
                syncCallback.latch.countDown();
            }
            return;
        }
        final Context applicationContext = context.getApplicationContext();
        final SessionManager sessionManager = new SessionManager(applicationContext);
        final Account account = Account.fromSession(sessionManager);
        // With no signed-in account, the flag is released directly and false is reported.
        if (account == null) {
            TrainingEventSync.syncRunning.set(false);
            if (syncCallback != null) {
                syncCallback.result.set(false);
                syncCallback.latch.countDown();
            }
            return;
        }
        final SharedPreferences sharedPreferences = applicationContext.getApplicationContext().getSharedPreferences("sport_agent_events_v1", 0);
        uploadStart(applicationContext, sessionManager, account, new AgentStore(new PostRunFeedbackOutbox(sharedPreferences, 1)), reportCallback, requestId, syncCallback);
    }
    
    /**
     * The event must belong to the active account and its client epoch. If the same start proof is
     * already stored, it returns true without storing again. Only "workout.start" events in phase
     * "before" are saved. The worker is enqueued and a sync is started outside the lock.
     */
    public static boolean uploadAndEnqueue(final Context context, final Account account, final SyncEvent syncEvent, final String startProof) {
        if (startProof == null || syncEvent.ownerId != account.userId || !syncEvent.clientEpoch.equals(account.clientEpoch) || !account.isActive(new SessionManager(context))) {
            return false;
        }
        synchronized (TrainingEventSync.lock) {
            if (isStartProofStored(startProof, syncEvent.ownerId, context)) {
                return true;
            }
            final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("sport_agent_events_v1", 0);
            final AgentStore agentStore = new AgentStore(new PostRunFeedbackOutbox(sharedPreferences, 1));
            final boolean saved;
            synchronized (agentStore) {
                // Short-circuiting means storeEvent runs only for a workout.start event in phase
                // "before".
                saved = "workout.start".equals((String)syncEvent.action) && "before".equals((String)syncEvent.phase) && agentStore.storeEvent(syncEvent, startProof);
            }
            if (!saved) {
                return false;
            }
        }
        AgentEventUploadWorker.enqueue(context);
        startSync(context, null, (String)syncEvent.requestId, null);
        return true;
    }
    
    /**
     * The flag is cleared before the latch is released, so a thread woken by the latch can start a
     * new sync straight away.
     */
    public static void finishSync(final SyncCallback syncCallback, final boolean success) {
        TrainingEventSync.syncRunning.set(false);
        if (syncCallback != null) {
            syncCallback.result.set(success);
            syncCallback.latch.countDown();
        }
    }
    
    public static boolean isStartProofStored(final String startProof, final long ownerId, final Context context) {
        synchronized (TrainingEventSync.lock) {
            // True only when the stored proof equals the given one and the owner has no
            // sentRequestIds entry.
            return startProof != null && !TrainingEventSync.sentRequestIds.containsKey(ownerId) && startProof.equals(context.getApplicationContext().getSharedPreferences("sport_agent_events_v1", 0).getString(startProofKey(ownerId), (String)null));
        }
    }
    
    /**
     * Expects the caller to have claimed syncRunning. The account check and event lookup run under
     * lock, and any lookup exception finishes the sync as failed.
     */
    public static void uploadStart(final Context context, final SessionManager sessionManager, final Account account, final AgentStore agentStore, final ReportCallback reportCallback, final String requestId, final SyncCallback syncCallback) {
        SyncEvent event;
        try {
            synchronized (TrainingEventSync.lock) {
                if (!account.isActive(sessionManager)) {
                    finishSync(syncCallback, false);
                    return;
                }
                event = agentStore.findEvent(account.userId, account.clientEpoch);
            }
        }
        catch (Exception ex) {
            finishSync(syncCallback, false);
            return;
        }
        if (event == null) {
            finishSync(syncCallback, false);
            return;
        }
        synchronized (TrainingEventSync.lock) {
            final Set set = (Set)TrainingEventSync.sentRequestIds.get(event.ownerId);
            // An event whose request id is already in the owner's set finishes as success without
            // a network call.
            if (set != null && set.contains((String)event.requestId)) {
                finishSync(syncCallback, true);
                return;
            }
        }
        // Passes the event's action, domain, phase, payload, context, request id and locale. The
        // StartUploadCallback carries syncCallback to complete this sync.
        CoachApiClient.getInstance(sessionManager).startAgentSession((String)event.action, (String)event.activeNonce, (String)event.phase, (JSONObject)event.payload, (JSONObject)event.context, (String)event.requestId, account, new StartUploadCallback(account, sessionManager, agentStore, event, syncCallback, reportCallback, requestId, context), true, (String)event.locale);
    }
    
    public static String startProofKey(final long ownerId) {
        return Utils.concatLongString(ownerId, "start_proof:");
    }
    
    /**
     * Removes the stored proof only when it equals the given one, and a missing entry is left
     * alone. The owner's sentRequestIds entry is dropped only after the removal commits and reads
     * back as absent.
     */
    public static void clearStartProof(final String startProof, final long ownerId, final Context context) {
        synchronized (TrainingEventSync.lock) {
            final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("sport_agent_events_v1", 0);
            final String string = sharedPreferences.getString(startProofKey(ownerId), (String)null);
            if (string != null) {
                if (!string.equals(startProof)) {
                    return;
                }
                if (sharedPreferences.edit().remove(startProofKey(ownerId)).commit() && sharedPreferences.getString(startProofKey(ownerId), (String)null) == null) {
                    TrainingEventSync.sentRequestIds.remove(ownerId);
                }
            }
        }
    }
    
    /**
     * Stores the event, with no proof, only if the account matches, the start proof is still
     * stored, the given instanceId equals the stored "instance_id", and the account is still
     * active.
     */
    public static boolean verifyRecordedStart(final RunRecordingService runRecordingService, final Account account, final SyncEvent syncEvent, final String startProof, final SessionManager sessionManager, final SharedPreferences sharedPreferences, final String instanceId) {
        if (account == null || startProof == null || instanceId == null || instanceId.trim().isEmpty() || syncEvent.ownerId != account.userId || !syncEvent.clientEpoch.equals(account.clientEpoch)) {
            return false;
        }
        synchronized (TrainingEventSync.lock) {
            if (!isStartProofStored(startProof, syncEvent.ownerId, runRecordingService)) {
                return false;
            }
            final AgentStore agentStore = new AgentStore(new PostRunFeedbackOutbox(runRecordingService.getApplicationContext().getSharedPreferences("sport_agent_events_v1", 0), 1));
            if (instanceId.equals(sharedPreferences.getString("instance_id", (String)null)) && account.isActive(sessionManager)) {
                synchronized (agentStore) {
                    return agentStore.storeEvent(syncEvent, null);
                }
            }
            return false;
        }
    }
}
