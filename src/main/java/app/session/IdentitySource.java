package app.session;

/** Account identity of the current session. */
public interface IdentitySource {
    /**
     * notifySessionChanged acts only when this is above zero.
     */
    long getUserId();
    String getToken();
    String getPhone();
    String getClientEpoch();
}
