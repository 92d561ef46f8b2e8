package com.example.relay_apk.ui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.intercom.CallbackDispatcher;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;

import org.json.JSONObject;

/**
 * ViewModel holding the check-in state. A mutation counter is bumped at every
 * session change so that the callback of an older request can be dropped.
 */
public final class SessionViewModel extends AndroidViewModel {
    /**
     * Shared lock object for session work; no method shown here uses it.
     */
    public static final Object sessionLock = new Object();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The first snapshot is state 1 with no account, so expireSession and isEligible skip it.
     */
    public final MutableLiveData<RouteDraftSnapshot> stateLiveData =
            new MutableLiveData<>(new RouteDraftSnapshot(1, null, null, null, 0L));
    public final SharedPreferences prefs;
    public final PrefsChangeListener prefsListener;
    /**
     * mutationCount versions requests, and each callback gets the value taken when it started.
     * stateCounter orders the snapshots.
     */
    public long mutationCount;
    public long stateCounter;
    public long lastCheckinTime = -1L;

    public SessionViewModel(Application application) {
        super(application);
        prefs = application.getSharedPreferences("fpsr_session", Context.MODE_PRIVATE);
        prefsListener = new PrefsChangeListener(1, this);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    /** Current state snapshot, or null if none loaded yet. */
    public final RouteDraftSnapshot getSessionState() {
        return (RouteDraftSnapshot) stateLiveData.getValue();
    }

    /**
     * If the cached snapshot references a session that is no longer active,
     * replaces it with an expired state and bumps the mutation counter so any
     * in-flight callback for that session is ignored.
     */
    public final void expireSession() {
        RouteDraftSnapshot s = getSessionState();
        if (s != null && s.track != null && !isEligible(s)) {
            mutationCount++;
            // State 5 carries no account, so a later call sees a null track and does not expire it
            // again.
            RouteDraftSnapshot expired = new RouteDraftSnapshot(5, null, null, null, ++stateCounter);
            stateLiveData.setValue(expired);
        }
    }

    public final boolean isCheckedIn() {
        RouteDraftSnapshot state = getSessionState();
        // State 2 is the check-in in flight. It only counts while its account is still active.
        return state != null && state.index == 2 && isEligible(state);
    }

    public final boolean isEligible(RouteDraftSnapshot state) {
        return state != null && state.track != null
                && state.track.isActiveIn(new SessionManager(getApplication()));
    }

    public final void checkIn(GrowthState current) {
        // Expire first so a stale state 2 left by another session cannot block a new check-in.
        expireSession();
        if (current == null || current.checkedInToday || isCheckedIn()) return;
        SessionManager sm = new SessionManager(getApplication());
        Account track = Account.currentAccount(sm); // snapshot current owner+token
        if (track == null) return;
        // The version is taken before the request. The dispatcher gets it along with the same
        // account the request was sent with.
        final long checkInVer = ++mutationCount;
        RouteDraftSnapshot checking = new RouteDraftSnapshot(2, track, current, null, ++stateCounter);
        stateLiveData.setValue(checking);

        CoachApiClient api = CoachApiClient.getInstance(sm);
        api.postToSession("/me/growth/checkin", new JSONObject(), track.ownerId, track.token,
                new CallbackDispatcher(this, checkInVer, track, 6));
    }

    @Override
    public final void onCleared() {
        // Bump the version so a check-in response that arrives after clearing no longer matches.
        mutationCount++;
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }
}
