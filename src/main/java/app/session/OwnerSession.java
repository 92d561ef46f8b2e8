package app.session;

/**
 * The signed-in owner a request was built for: token, client epoch, agent domain (sport mode),
 * installation instance id and user id. Requests carry it as a tag, and the interceptor and
 * callbacks check it against the live session.
 */
public final class OwnerSession {
    public final String token;
    public final String epoch;
    public final String agentDomain;
    public final String instanceId;
    public final long uid;

    // The same values under the names other callers read them by.
    public final String clientEpoch;
    public final String domain;
    public final long userId;
    public final long ownerId;

    public OwnerSession(String token, String epoch, String agentDomain, String instanceId, long uid) {
        this.token = token;
        this.epoch = epoch;
        this.agentDomain = agentDomain;
        this.instanceId = instanceId;
        this.uid = uid;
        clientEpoch = epoch;
        domain = agentDomain;
        userId = ownerId = uid;
    }
}
