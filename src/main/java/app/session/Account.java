package app.session;

import app.achievements.AppSupport;

/**
 * Snapshot of the signed-in account (user id, token and client epoch) taken from a
 * {@link SessionManager}. Screens keep it while a request runs and check it against the session
 * afterwards, so a reply never lands under another account. Guests and signed-out sessions have
 * no account.
 */
public final class Account {
    public final long userId;
    public final String token;
    public final String clientEpoch;

    // The same values under the names the callers read them by.
    public final long ownerId;
    public final long id;
    public final long accountId;
    public final long owner;
    /** The user id where a request takes it as its owner argument. */
    public final long baseUrl;
    public final String ownerToken;
    public final String ownerKey;
    public final String accountKey;
    public final String authority;
    public final String loginAuthority;
    public final String sessionKey;
    public final String sessionToken;
    public final String accessToken;
    public final String epoch;
    public final String memoryEpoch;
    public final String sessionId;
    public final String key;
    /** The owner namespace of this account's local data, "user:" plus the user id. */
    public final String namespace;

    public Account(long userId, String token, String clientEpoch) {
        this.userId = userId;
        this.token = token;
        this.clientEpoch = clientEpoch;
        ownerId = id = accountId = owner = baseUrl = userId;
        ownerToken = ownerKey = accountKey = authority = loginAuthority = sessionKey = sessionToken
                = accessToken = token;
        epoch = memoryEpoch = sessionId = key = clientEpoch;
        namespace = AppSupport.userKey(userId);
    }

    /**
     * The account of the session, or null when nobody is signed in, for the guest, or for a user
     * id of 0 or less.
     */
    public static Account fromSession(SessionManager session) {
        if (session == null) return null;
        String token = session.getToken();
        long userId = session.getUserId();
        if (token == null || token.trim().isEmpty() || session.isGuest() || userId <= 0) return null;
        return new Account(userId, token, session.getClientEpoch());
    }

    public static Account from(SessionManager session) { return fromSession(session); }
    public static Account current(SessionManager session) { return fromSession(session); }
    public static Account load(SessionManager session) { return fromSession(session); }
    public static Account accountOf(SessionManager session) { return fromSession(session); }
    public static Account forSession(SessionManager session) { return fromSession(session); }
    public static Account findAccount(SessionManager session) { return fromSession(session); }
    public static Account resolve(SessionManager session) { return fromSession(session); }
    public static Account fromStore(SessionManager session) { return fromSession(session); }
    public static Account fromManager(SessionManager session) { return fromSession(session); }
    public static Account currentAccount(SessionManager session) { return fromSession(session); }

    /**
     * True while the session still holds this account: the same user id, token and client epoch.
     * A sign-out, an account switch or a new sign-in of the same user (new epoch) ends it.
     */
    public boolean matches(SessionManager session) {
        return session != null && userId == session.getUserId()
                && token.equals(session.getToken())
                && clientEpoch.equals(session.getClientEpoch());
    }

    public boolean isValidFor(SessionManager session) { return matches(session); }
    public boolean isValid(SessionManager session) { return matches(session); }
    public boolean isCurrent(SessionManager session) { return matches(session); }
    public boolean isCurrentSession(SessionManager session) { return matches(session); }
    public boolean isCurrentGeneration(SessionManager session) { return matches(session); }
    public boolean isActive(SessionManager session) { return matches(session); }
    public boolean isActiveIn(SessionManager session) { return matches(session); }
    public boolean isActiveFor(SessionManager session) { return matches(session); }
    public boolean isStillActive(SessionManager session) { return matches(session); }
    public boolean isOwnedBy(SessionManager session) { return matches(session); }
    public boolean isBoundTo(SessionManager session) { return matches(session); }
    public boolean isSessionFor(SessionManager session) { return matches(session); }
    public boolean matchesSession(SessionManager session) { return matches(session); }
    public boolean isSignedIn(SessionManager session) { return matches(session); }
    public boolean isLoggedIn(SessionManager session) { return matches(session); }
    public boolean isUsable(SessionManager session) { return matches(session); }
    public boolean isAuthorized(SessionManager session) { return matches(session); }
    public boolean allows(SessionManager session) { return matches(session); }
    public boolean belongsTo(SessionManager session) { return matches(session); }

    /** True when the user key ("user:" plus id) is this account's. */
    public boolean belongsTo(String userKey) { return namespace.equals(userKey); }
    public boolean ownsNamespace(String ownerNamespace) { return namespace.equals(ownerNamespace); }
    public boolean matchesNamespace(String ownerNamespace) { return namespace.equals(ownerNamespace); }
}
