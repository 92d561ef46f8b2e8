package app.session;

/** Snapshot of the values of an identity source. */
public final class IdentitySnapshot {
    public final long userId; public final String token, phone, clientEpoch;
    /**
     * Values are read once here, so later changes to the source do not show up in the snapshot.
     */
    public IdentitySnapshot(IdentitySource identity) {
        userId = identity.getUserId(); token = identity.getToken();
        phone = identity.getPhone(); clientEpoch = identity.getClientEpoch();
    }
}
