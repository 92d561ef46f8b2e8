/*
 * Handles one fetched run response for a RunSession. It drops the response when its generation is
 * no longer current, reports the coach review when there is one, and otherwise either schedules
 * another poll or reports that no review is ready.
 */
package app.plan;

import app.ble2.RunGrowthCallback;

import org.json.JSONObject;

public final class RunFetchTask implements Runnable {
    public final RunGrowthCallback owner;
    public final int attempt;
    public final JSONObject body;
    public final boolean retryOnFailure;

    public RunFetchTask(RunGrowthCallback owner, int attempt, JSONObject body, boolean retryOnFailure) {
        this.owner = owner;
        this.attempt = attempt;
        this.body = body;
        this.retryOnFailure = retryOnFailure;
    }

    @Override
    public final void run() {
        JSONObject body = this.body;
        RunSession session = (RunSession) this.owner.target;
        int attempt = this.attempt;
        // Stale responses from a cancelled or superseded generation end here with no callback.
        boolean current = session.isCurrent(attempt);
        ResultCallback2 callback = session.callback;
        if (current) {
            try {
                JSONObject review = TrainingPlanUtils.extractCoachReview(session.serverRunId, body);
                if (review != null) {
                    session.pendingResult = null;
                    // Status 1 carries the review; pendingResult is cleared first.
                    callback.onResult(1, review);
                    return;
                } else if (this.retryOnFailure) {
                    RunSession.scheduleRetry(session, attempt);
                    return;
                } else {
                    // With retries off, a missing review reports status 2 with no result.
                    callback.onResult(2, null);
                    return;
                }
            } catch (IllegalArgumentException error) {
                // A body the extractor rejects reports status 10, the same value as ERROR_UNKNOWN.
                callback.onResult(10, null);
            }
        }
    }
}
