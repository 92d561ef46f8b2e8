/*
 * Keeps process-wide, per-session grants for three AI features, along with the bookkeeping that
 * orders entitlement requests. isAllowed reads the grant cache under lock. requestEntitlement
 * records the user's version and a fresh sequence number under that same lock, then issues a GET
 * whose EntitlementRequestCallback writes the caches. All maps are keyed by userKey, or by
 * cacheKey for per-feature entries.
 */
package app.entitlement;

import android.os.SystemClock;

import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AiEntitlements {
    public static final String[] AI_FEATURES = new String[]{"ai_coach", "ai_training", "realtime_companion"};
    public static final Object lock = new Object();
    /**
     * Maps a cacheKey to a CachedEntitlement; only grants that are still live are stored here.
     */
    public static final ConcurrentHashMap entitlementCache = new ConcurrentHashMap();
    /**
     * Maps a userKey to a Long that defaults to 0; a response is applied only if this value is
     * unchanged since its request began.
     */
    public static final ConcurrentHashMap versions = new ConcurrentHashMap();
    /**
     * Maps a userKey to the sequence of the last applied response, so that older replies leave the
     * cache alone.
     */
    public static final ConcurrentHashMap sequences = new ConcurrentHashMap();
    public static final ConcurrentHashMap results = new ConcurrentHashMap();
    /**
     * Shared by all users and only ever incremented, so a larger sequence always means a later
     * request.
     */
    public static final AtomicLong requestCounter = new AtomicLong();

    public static String cacheKey(Account account, String feature) {
        // For example, userId 7, sessionId s1 and feature ai_coach give "7:s1:ai_coach".
        return AiEntitlements.userKey(account) + ":" + feature;
    }

    public static boolean isAllowed(SessionManager sessionManager, String feature) {
        Object object = lock;
        synchronized (object) {
            Account account = Account.fromSession(sessionManager);
            if (account == null) return false;
            CachedEntitlement cachedEntitlement = (CachedEntitlement)entitlementCache.get(AiEntitlements.cacheKey(account, feature));
            if (cachedEntitlement == null) return false;
            if (!cachedEntitlement.account.matches(sessionManager)) return false;
            // elapsedRealtime counts from boot and ignores wall-clock changes; an entry with
            // expiresAt 120000 is already refused when the clock reads 120000.
            if (cachedEntitlement.expiresAt <= SystemClock.elapsedRealtime()) return false;
            return true;
        }
    }

    public static void requestEntitlement(SessionManager sessionManager, String feature, EntitlementListener entitlementListener) {
        Account account = Account.fromSession(sessionManager);
        if (account == null) {
            // With no signed-in account the listener is called right away, on the caller's thread,
            // and no request is sent.
            entitlementListener.onResult(EntitlementParser.reasonResult("paid_required"));
            return;
        }
        // The expiry is measured from this moment, so the time the request spends in flight counts
        // against the grant.
        long startTime = SystemClock.elapsedRealtime();
        String userKey = AiEntitlements.userKey(account);
        long version;
        long sequence;
        Object object = lock;
        synchronized (object) {
            version = (Long) versions.getOrDefault(userKey, 0L);
            sequence = requestCounter.incrementAndGet();
        }
        CoachApiClient.getInstance(sessionManager)
                .getWithOwner("/me/ai-entitlements", account.userId, account.token,
                new EntitlementRequestCallback(account, sessionManager, version, userKey, sequence, startTime, feature, entitlementListener));
    }

    public static String userKey(Account account) {
        // Because it includes the session, a new session for the same user starts with empty
        // entries.
        return account.userId + ":" + account.sessionId;
    }
}
