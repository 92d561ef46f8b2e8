/*
 * Receives either an access token or an error reason.
 */
package app.session;

public interface TokenCallback {

    /**
     * 拿到 accessToken。
     */
    void onToken(String accessToken);

    void onError(String reason);
}
