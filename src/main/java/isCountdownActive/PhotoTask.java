package isCountdownActive;

/**
 * A stored installation entry: its id, auth token with issue time and lifetime in seconds, and
 * its registration status (3 registered, 5 unregistered).
 */
public final class PhotoTask {
    public String id;
    public String token;
    public long issuedAt;
    public long expiresIn;
    public int status;

    public boolean isReady() {
        return status == 4;
    }
}
