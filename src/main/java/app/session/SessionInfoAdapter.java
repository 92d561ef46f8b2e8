package app.session;

/**
 * 以 SessionManager 提供 IdentitySource 所需的会话信息。
 */
public final class SessionInfoAdapter implements IdentitySource {

    public final SessionManager store;

    public SessionInfoAdapter(SessionManager store) {
        this.store = store;
    }

    /**
     * Each getter reads the store on every call, so results follow the current session, not a
     * snapshot.
     */
    @Override
    public String getClientEpoch() {
        return store.getClientEpoch();
    }

    @Override
    public String getToken() {
        return store.getToken();
    }

    /** Like the other identity sources, this gives the installation's instance id. */
    @Override
    public String getPhone() {
        return store.getInstanceId();
    }

    @Override
    public long getUserId() {
        return store.getUserId();
    }
}
