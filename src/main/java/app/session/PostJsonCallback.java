/*
 * Once authorization produces a token, posts the stored JSON body to the stored URL with the owner
 * attached and installation headers added. It enqueues the request through enqueueWithOwner, so
 * RouteDraft receives the result. Authorization errors go straight to RouteDraft's onError.
 */
package app.session;

import app.intercom.RouteDraft;
import com.example.relay_apk.ui.NamePair;

import org.json.JSONObject;

public final class PostJsonCallback implements AuthCallback {
    public final CoachApiClient client;
    public final okhttp3.HttpUrl request;
    public final OwnerSession owner;
    public final JSONObject body;
    public final RouteDraft callback;

    public PostJsonCallback(CoachApiClient client, okhttp3.HttpUrl request, OwnerSession owner, JSONObject body, RouteDraft callback) {
        this.client = client;
        this.request = request;
        this.owner = owner;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public void onAuthorized(NamePair token) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(request);
        CoachApiClient.attachOwner(client, builder, owner);
        CoachApiClient.applyInstallationHeaders(client, builder, token);
        // The JSON is turned into text only when authorization completes, not when this callback
        // is created.
        builder.method("POST", okhttp3.RequestBody.create(body.toString(), CoachApiClient.JSON_MEDIA_TYPE));
        CoachApiClient.enqueueWithOwner(client, builder.build(), callback);
    }

    @Override
    public void onError(String message) {
        callback.onError(message);
    }
}
