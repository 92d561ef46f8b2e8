/*
 * Keeps one ContextState per application context in a weak map and serves the session token cached
 * there. stateFor refreshes the account and device keys on every call and wipes the token when
 * either has changed. storeToken accepts a token only if it names a route in the region catalog
 * and an account is known. It then bumps the version and runs the listeners after leaving the
 * lock. getToken prefers the stored token and otherwise falls back to a tokenResult that still
 * reports itself valid.
 */
package app.route;

import app.map.RecordSupport;

import app.plan.AdaptationRequest;

import com.example.relay_apk.ui.NamePair;

import android.content.Context;

import java.util.ArrayList;
import java.util.Objects;
import java.util.WeakHashMap;

public abstract class SessionStateHolder {
    /**
     * Weak keys let a context's state be dropped once the context is no longer reachable.
     */
    public static final WeakHashMap<Context, ContextState> stateByContext = new WeakHashMap<>();

    public static synchronized String getToken(Context context) {
        ContextState state = stateFor(context);
        String resolved = state.token;
        if (resolved != null) {
            return resolved;
        }
        AdaptationRequest result = state.tokenResult;
        if (result != null && result.isStillValid(context)) {
            return state.tokenResult.sessionId;
        }
        return null;
    }

    public static synchronized boolean hasToken(Context context) {
        return stateFor(context).token != null;
    }

    public static boolean storeToken(Context context, String token) {
        ArrayList<Runnable> listenersSnapshot;
        NamePair route;
        try {
            // The catalog lookup runs before locking, and any exception from loading or searching
            // is reported as false.
            route = RouteUtils.findRouteById(RouteUtils.loadRegionCatalog(context), token);
        } catch (Exception ignored) {
            return false;
        }
        if (route == null) {
            return false;
        }
        synchronized (SessionStateHolder.class) {
            ContextState state = stateFor(context);
            if (state.accountId == null) {
                return false;
            }
            state.token = token;
            state.tokenResult = null;
            // Listeners are copied under the lock and run after it is released, so they run
            // without holding the class lock.
            state.version++;
            listenersSnapshot = new ArrayList<>(state.listeners);
        }
        for (Runnable listener : listenersSnapshot) {
            listener.run();
        }
        return true;
    }

    public static ContextState stateFor(Context context) {
        // Keyed by the application context, so every component of the app shares one state.
        Context app = context.getApplicationContext();
        WeakHashMap<Context, ContextState> weakHashMap = stateByContext;
        ContextState state = weakHashMap.get(app);
        if (state == null) {
            state = new ContextState();
            weakHashMap.put(app, state);
        }
        String accountId = RecordSupport.getAccountKey(app);
        String sportType = RecordSupport.getDeviceKey(app);
        // A changed identity discards the cached token and notifies nothing.
        if (!Objects.equals(accountId, state.accountId) || !Objects.equals(sportType, state.sportType)) {
            state.accountId = accountId;
            state.sportType = sportType;
            state.token = null;
            state.tokenResult = null;
            state.version++;
        }
        return state;
    }
}
