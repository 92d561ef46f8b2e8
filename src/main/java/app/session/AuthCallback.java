/*
 * Callback pair that delivers either an authorization session or an error reason.
 */
package app.session;

import com.example.relay_apk.ui.NamePair;

public interface AuthCallback {

    /**
     * 授权完成后回调。
     */
    void onAuthorized(NamePair session);

    void onError(String reason);
}
