/*
 * Holds session and run-sharing state for a screen and publishes snapshots of it through the
 * sessionState LiveData. The constructor registers a listener on the fpsr_session preferences, and
 * onCleared marks the model released and unregisters that listener. beginSession must run before
 * requestShare, which sends one share request at a time for runId and numbers each request with
 * shareSeq. Every change reaches observers through publishState.
 */
package com.example.relay_apk.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.achievements.AppSupport;
import app.intercom.CallbackDispatcher;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.text.StringFormat;

import org.json.JSONObject;

public final class SessionViewModel2 extends androidx.lifecycle.AndroidViewModel {
    public Account account;
    public String accountId;
    public final SessionManager accountStore;
    public boolean started;
    public final SharedPreferences prefs;
    public final PrefsChangeListener prefsListener;
    /**
     * beginSession removes retryRunnable from this main-thread handler, and onCleared removes all
     * its callbacks and messages.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final androidx.lifecycle.MutableLiveData<PublicationState> sessionState = new androidx.lifecycle.MutableLiveData<>();
    public boolean resetNeeded;
    public String shareTarget;
    public boolean shareDone;
    public boolean shareInFlight;
    public long shareSeq;
    public boolean loaded;
    public boolean refreshing;
    public GrowthState sessionData;
    public InviteSummary sessionError;
    public boolean paused;
    public boolean released;
    public final UiActionRunnable retryRunnable = new UiActionRunnable(22, this);
    public boolean pending;
    public boolean ready;
    public long runId;

    public SessionViewModel2(Application application) {
        super(application);
        this.accountStore = new SessionManager(application);
        this.prefs = application.getSharedPreferences("fpsr_session", 0);
        this.prefsListener = new PrefsChangeListener(13, this);
        this.prefs.registerOnSharedPreferenceChangeListener(this.prefsListener);
    }

    public final void beginSession() {
        // Runs at most once per model and never after release; the started flag it sets also gates
        // requestShare.
        if (!this.released && !this.started) {
            this.started = true;
            this.handler.removeCallbacks(this.retryRunnable);
            // When the session is not ready, cached data, error, share target and reset flag are
            // cleared, so no earlier account's state is published.
            if (!this.isSessionReady()) {
                this.sessionData = null;
                this.sessionError = null;
                this.shareTarget = null;
                this.resetNeeded = false;
            }
            publishState();
        }
    }
    public final void requestShare(String method) {
        // Needs a started, ready session with a signed-in account, a positive run id and no share
        // request in flight, so the guest path of isSessionReady alone is not enough.
        if (this.started && this.isSessionReady() && this.account != null && this.runId > 0 && !this.shareInFlight) {
            this.shareInFlight = true;
            this.shareDone = false;
            final long shareSeq = ++this.shareSeq;
            this.publishState();
            CallbackDispatcher callbackDispatcher2 = new CallbackDispatcher(this, shareSeq, method, 12);
            CoachApiClient apiClient = CoachApiClient.getInstance(this.accountStore);
            // Example: runId 57 gives /runs/57/share. POST and DELETE are sent as those methods,
            // and any other method string is sent as a GET.
            String runShareEndpointFormat = StringFormat.concat(new StringBuilder("/runs/"), this.runId, "/share");
            if ("POST".equals(method)) {
                apiClient.postToSession(runShareEndpointFormat, new JSONObject(), this.account.userId, this.account.token, callbackDispatcher2);
            } else if ("DELETE".equals(method)) {
                apiClient.deleteResource(runShareEndpointFormat, this.account.userId, this.account.token, callbackDispatcher2);
            } else {
                apiClient.getWithOwner(runShareEndpointFormat, this.account.userId, this.account.token, callbackDispatcher2);
            }
        }
    }
    public final boolean isSessionReady() {
        // Ready means not released, an account id set, and either a signed-in account that is
        // still usable, or the guest:local id while the store is in guest mode and that id is the
        // current user.
        return !this.released && this.accountId != null && (this.account != null ? this.account.isUsable(this.accountStore) : ("guest:local".equals(this.accountId) && this.accountStore.isGuest() && AppSupport.isCurrentUser(this.accountStore, this.accountId)));
    }

    public final void publishState() {
        PublicationState populationState = new PublicationState(this.sessionData, this.sessionError, this.account != null, this.shareTarget, this.resetNeeded, this.shareInFlight, this.shareDone);
        // LiveData.setValue must be called on the main thread.
        this.sessionState.setValue(populationState);
    }

    @Override
    public final void onCleared() {
        // released is set first, so beginSession and isSessionReady refuse work from here on.
        this.released = true;
        this.handler.removeCallbacksAndMessages(null);
        this.prefs.unregisterOnSharedPreferenceChangeListener(this.prefsListener);
    }
}
