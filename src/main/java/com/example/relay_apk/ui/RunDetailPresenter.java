/*
 * Serves two roles through the same four fields. The static factory maps a sport type to a primary
 * and secondary metric key plus a cadence flag, placing the keys in sportData and owner. The
 * activity constructor instead stores a RunDetailActivity and an Account there, so the object can
 * act as a JsonCallback2. onSuccess and onError cast those fields back, so they work only on
 * instances built by the activity constructor.
 */
package com.example.relay_apk.ui;

import android.content.Context;

import app.achievements.AppSupport;
import app.session.Account;
import app.session.JsonCallback2;
import app.session.SessionManager;
import app.relay.support.ExperienceRenderer;

import org.json.JSONObject;

public final class RunDetailPresenter implements JsonCallback2 {
    public final Object owner;
    public final Object sportData;
    public final String sportType;
    public final boolean cadenceSupported;

    /**
     * Null or unrecognised sport types return null. Only cycling and running report cadence
     * support.
     */
    public static RunDetailPresenter forSportType(String sportType) {
        if (sportType == null) return null;
        switch (sportType) {
            case "trail_running": return new RunDetailPresenter(sportType, "ascent", "altitude", false);
            case "citywalk": return new RunDetailPresenter(sportType, "distance", "movingElapsed", false);
            case "hiking": return new RunDetailPresenter(sportType, "distance", "ascent", false);
            case "rowing": return new RunDetailPresenter(sportType, "paceSecondsPer500m", "strokeRateSpm", false);
            case "mountaineering": return new RunDetailPresenter(sportType, "altitude", "ascent", false);
            case "cycling": return new RunDetailPresenter(sportType, "speedKmh", "cadence", true);
            case "running": return new RunDetailPresenter(sportType, "pace", "cadence", true);
            default: return null;
        }
    }

    /**
     * True only when the secondary key is "cadence". Cycling then expects "rpm" and running "spm";
     * for example, cycling with "spm" is false, and rowing is always false.
     */
    public boolean isValidCadenceUnit(String unit) {
        if (!"cadence".equals((String) owner)) return false;
        return "cycling".equals(sportType) ? "rpm".equals(unit) : "spm".equals(unit);
    }

    public RunDetailPresenter(String type, String data, Object owner, boolean cadence) {
        this.sportType = type;
        this.sportData = data;
        this.owner = owner;
        this.cadenceSupported = cadence;
    }

    public RunDetailPresenter(final RunDetailActivity owner, final Account account, final String type, final boolean cadence) {
        this.owner = owner;
        this.sportData = account;
        this.sportType = type;
        this.cadenceSupported = cadence;
    }

    @Override
    public void onSuccess(final JSONObject body) {
        RunDetailActivity activity;
        // A SessionManager is built from the application context so it can be compared with the
        // account captured when the request started.
        SessionManager session = new SessionManager((activity = (RunDetailActivity) owner).getApplicationContext());
        Account account = (Account) sportData;
        // If the signed-in account has changed since the request was made, the result is dropped.
        if (!account.isOwnedBy(session)) return;
        // The cached API data is cleared before the UI refresh is posted and the run is reloaded,
        // so the reload does not reuse stale data.
        ExperienceRenderer.clearApiCache(activity.getApplicationContext());
        activity.runOnUiThread(new UiActionRunnable(15, this));
        Context applicationContext = activity.getApplicationContext();
        String userKey = AppSupport.userKey(account.accountId);
        long runId = activity.serverRunId;
        MultiCallbackHandler callback = new MultiCallbackHandler(14, this);
        RunSyncDispatcher.loadRun(applicationContext, userKey, runId, sportType, callback);
    }

    @Override
    public void onError(final String message) {
        // Errors are posted to the UI thread together with the cadence flag.
        RunDetailResultTask task = new RunDetailResultTask(this, cadenceSupported, message, 0);
        ((RunDetailActivity) owner).runOnUiThread(task);
    }
}
