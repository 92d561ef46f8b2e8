package app.session;

/** Snapshot of the values of an identity source. */
public final class IdentitySnapshot {
    public final long userId; public final String token, phone, clientEpoch;
    /** The sources give the installation's instance id through getPhone. */
    public final String clientInstanceId;
    /**
     * Values are read once here, so later changes to the source do not show up in the snapshot.
     */
    public IdentitySnapshot(IdentitySource identity) {
        userId = identity.getUserId(); token = identity.getToken();
        phone = identity.getPhone(); clientEpoch = identity.getClientEpoch();
        clientInstanceId = phone;
    }
}
