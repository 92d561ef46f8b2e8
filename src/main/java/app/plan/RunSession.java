/*
 * Fetches the coach review for one server run. Every start, retry and cancel bumps generation, and
 * each callback or delayed task checks its own generation through isCurrent. Work from an earlier
 * round is therefore ignored once a newer one begins or the session is cancelled, signed out or
 * inactive. postRun sends each fetch through the API client, and scheduleRetry polls again every
 * 2.5 seconds up to eight times. Results and error codes go to the ResultCallback2.
 */
package app.plan;

import android.os.Handler;
import android.os.Looper;

import app.entitlement.AiEntitlements;
import app.entitlement.EntitlementParser;
import app.ble2.RunGrowthCallback;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.entitlement.EntitlementListener;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class RunSession {
    /**
     * Error codes passed to the callback; RunFetchTask uses 1 for a review and 2 for no review
     * yet.
     */
    static final int ERROR_NETWORK = 6;
    static final int ERROR_RETRIES_EXHAUSTED = 4;
    static final int ERROR_CONSENT_REQUIRED = 5;
    static final int ERROR_SERVER_CONFLICT = 7;
    static final int ERROR_NOT_FOUND = 8;
    static final int ERROR_PAID_ENTITLEMENT_REQUIRED = 9;
    static final int ERROR_UNKNOWN = 10;

    public final CoachApiClient api;
    public final SessionManager store;
    public final Account session;
    public final long serverRunId;
    public final BooleanSupplier isActive;
    public final ResultCallback2 callback;
    /**
     * Bound to the main looper, so retries and entitlement results run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean cancelled;
    public int generation;
    public int retryCount;
    public JSONObject pendingResult;
    public String lastError;
    public String status = "running";
    /** The record's sport and activity id, as the post-run screen sets them. */
    public String sportType;
    public String activityId;

    public RunSession(CoachApiClient api, SessionManager store, Account session, long serverRunId, BooleanSupplier isActive, ResultCallback2 callback) {
        // A zero or negative server run id is rejected, since the id forms the /runs/ path.
        if (serverRunId <= 0L) {
            throw new IllegalArgumentException("server run id required");
        } else {
            this.api = api;
            this.store = store;
            this.session = session;
            this.serverRunId = serverRunId;
            this.isActive = isActive;
            this.callback = callback;
        }
    }

    public static void scheduleRetry(RunSession session, int generation) {
        if (session.isCurrent(generation)) {
            // retryCount rises only when a delayed task runs, so after eight retries the next call
            // reports ERROR_RETRIES_EXHAUSTED; each retry fetches again with retries still
            // enabled.
            if (session.retryCount >= 8) {
                session.callback.onResult(ERROR_RETRIES_EXHAUSTED, null);
            } else {
                Handler handler = session.handler;
                Runnable task = () -> { session.retryCount++; session.postRun(generation, true); };
                handler.postDelayed(task, 2500L);
            }
        }
    }

    public static int classifyError(String error) {
        // Checks run in order and the first match wins: "HTTP 409 timeout" gives ERROR_NETWORK
        // because the timeout test comes before the 409 test, and a null error that is not
        // paid-required gives ERROR_UNKNOWN.
        if (EntitlementParser.isPaidRequired(error)) {
            return ERROR_PAID_ENTITLEMENT_REQUIRED;
        } else if (error != null && error.contains("ai_data_sharing_consent_required")) {
            return ERROR_CONSENT_REQUIRED;
        } else if (error != null && (error.startsWith("network:") || error.contains("timeout"))) {
            return ERROR_NETWORK;
        } else if (error != null && error.startsWith("HTTP 409")) {
            return ERROR_SERVER_CONFLICT;
        } else {
            return error != null && (error.startsWith("HTTP 404") || error.startsWith("HTTP 410")) ? ERROR_NOT_FOUND : ERROR_UNKNOWN;
        }
    }

    public final void cancel() {
        this.cancelled = true;
        ++this.generation;
        // A null token removes every pending callback and message on this handler, including
        // scheduled retries.
        this.handler.removeCallbacksAndMessages((Object)null);
    }

    public final boolean isCurrent(int generation) {
        // All conditions are rechecked on each call, so signing out or the supplier turning false
        // also stops later callbacks.
        return !this.cancelled && generation == this.generation && this.session.isSignedIn(this.store) && this.isActive.getAsBoolean();
    }

    public final void startCoach() {
        if (!this.cancelled) {
            this.generation = this.generation + 1;
            this.retryCount = 0;
            int generation = this.generation;
            if (this.isCurrent(generation)) {
                // The entitlement result is posted to the main handler together with the
                // generation captured here.
                EntitlementListener task = result -> this.handler.post(new TaskRunnable(generation, 0, this, result));
                AiEntitlements.requestEntitlement(this.store, "ai_coach", task);
            }
        }
    }

    public final void postRun(int generation, boolean retryOnFailure) {
        if (this.isCurrent(generation)) {
            String path = "/runs/" + this.serverRunId;
            Account session = this.session;
            long userId = session.userId;
            String token = session.token;
            RunGrowthCallback callback = new RunGrowthCallback(this, generation, retryOnFailure);
            this.api.getWithOwner(path, userId, token, callback);
        }
    }

    /**
     * Unlike startCoach, retry fetches the run directly with retries off, so a missing review is
     * reported at once.
     */
    public final void retry() {
        if (!this.cancelled) {
            this.generation = this.generation + 1;
            this.retryCount = 0;
            this.postRun(this.generation, false);
        }
    }
}
