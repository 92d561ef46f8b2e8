/*
 * Handles the entitlements response for one request. One response sets the results for all three
 * features at once, updates the shared maps under AiEntitlements.lock and then reports the
 * requested feature to the listener. If the session changed or the version moved since the request
 * began, nothing is updated and the listener is not called.
 */
package app.entitlement;

import android.os.SystemClock;

import app.session.Account;
import app.session.JsonCallback2;
import app.session.SessionManager;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class EntitlementRequestCallback implements JsonCallback2 {
    public final String key;
    public final String feature;
    public final long version;
    public final long sequence;
    public final long startTime;
    /**
     * store, user and callback hold the Account, SessionManager and EntitlementListener;
     * handleResponse casts them back to these types.
     */
    public final Object store;
    public final Object user;
    public final Object callback;

    public EntitlementRequestCallback(Account account, SessionManager sessionManager, long version, String key, long sequence, long startTime, String feature, EntitlementListener callback) {
        this.store = account;
        this.user = sessionManager;
        this.version = version;
        this.key = key;
        this.sequence = sequence;
        this.startTime = startTime;
        this.feature = feature;
        this.callback = callback;
    }

    public EntitlementRequestCallback(long version, long sequence, long startTime, Double store, Double user, Float callback, String key, String feature) {
        this.key = key;
        this.feature = feature;
        this.version = version;
        this.sequence = sequence;
        this.startTime = startTime;
        this.store = store;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject jSONObject) {
        // A null reason selects the parse path.
        this.handleResponse(null, jSONObject);
    }

    public void handleResponse(String str, JSONObject jSONObject) {
        synchronized (AiEntitlements.lock) {
            // Both checks run under the lock, so a version change cannot slip in between the check
            // and the writes.
            if (((Account) this.store).matches((SessionManager) this.user) && this.version == (Long) AiEntitlements.versions.getOrDefault(this.key, 0L)) {
                // Responses older than the last applied one only report the cached state
                if (this.sequence >= (Long) AiEntitlements.sequences.getOrDefault(this.key, 0L)) {
                    // elapsed is how long the request took; it is clamped at 0.
                    long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - this.startTime);
                    for (String featureName : AiEntitlements.AI_FEATURES) {
                        EntitlementResult entitlementResult;
                        if (str == null) {
                            entitlementResult = EntitlementParser.parse(((Account) this.store).userId, featureName, jSONObject);
                        } else {
                            // On the error path every feature gets the same denial reason, which
                            // removes any cached grant.
                            entitlementResult = EntitlementParser.reasonResult(str);
                        }
                        String cacheKey = AiEntitlements.cacheKey((Account) this.store, featureName);
                        // For example, startTime 10000, ttl 60000 and elapsed 2000 give an expiry
                        // of 70000. If elapsed is 61000, the grant is dropped and reported as
                        // "expired".
                        if (entitlementResult.allowed && entitlementResult.ttlMillis > elapsed) {
                            ConcurrentHashMap concurrentHashMap = AiEntitlements.entitlementCache;
                            Account account = (Account) this.store;
                            long requestStart = this.startTime;
                            long ttlMillis = entitlementResult.ttlMillis;
                            CachedEntitlement cachedEntitlement = new CachedEntitlement(requestStart + ttlMillis, account);
                            concurrentHashMap.put(cacheKey, cachedEntitlement);
                        } else {
                            AiEntitlements.entitlementCache.remove(cacheKey);
                            if (entitlementResult.allowed) {
                                entitlementResult = EntitlementParser.reasonResult("expired");
                            }
                        }
                        AiEntitlements.results.put(cacheKey, entitlementResult);
                    }
                    // Saving the sequence makes replies that arrive later for earlier requests
                    // skip the update block.
                    AiEntitlements.sequences.put(this.key, this.sequence);
                }
                // A stale reply still reports the stored result; a missing entry reports
                // "unconfirmed".
                EntitlementResult entitlementResult = (EntitlementResult) AiEntitlements.results.get(AiEntitlements.cacheKey((Account) this.store, this.feature));
                if (entitlementResult == null) {
                    entitlementResult = EntitlementParser.reasonResult("unconfirmed");
                }
                // Re-checks the cache through isAllowed, which takes the same lock again; this
                // works because Java monitors are reentrant. onResult then runs while the lock is
                // still held.
                if (entitlementResult.allowed && !AiEntitlements.isAllowed((SessionManager) this.user, this.feature)) {
                    entitlementResult = EntitlementParser.reasonResult("expired");
                }
                ((EntitlementListener) this.callback).onResult(entitlementResult);
            }
        }
    }

    @Override
    public void onError(String message) {
        // The message is ignored; every feature is reported as "unavailable".
        this.handleResponse("unavailable", null);
    }
}
