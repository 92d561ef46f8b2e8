/*
 * Receives either an access token with a connected flag, or an error reason.
 */
package app.session;

public interface StatusListener {

    void onStatus(String accessToken, boolean connected);

    void onError(String reason);
}
