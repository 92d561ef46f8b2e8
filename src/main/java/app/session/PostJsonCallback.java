package app.session;

import app.intercom.RouteDraft;
import com.example.relay_apk.ui.MetricValue;

import org.json.JSONObject;

/**
 * Posts a JSON body to the given target after authorization, with the owner attached through
 * attachOwner.
 */
public final class PostJsonCallback implements AuthCallback {
    public final ApiClient client;
    public final k4.v_2 request;
    public final OwnerSession owner;
    public final JSONObject body;
    public final RouteDraft callback;

    public PostJsonCallback(ApiClient client, k4.v_2 request, OwnerSession owner, JSONObject body, RouteDraft callback) {
        this.client = client;
        this.request = request;
        this.owner = owner;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public void onAuthorized(MetricValue token) {
        E4.c_2 builder = new E4.c_2(9);
        builder.b = request;
        ApiClient.attachOwner(client, builder, owner);
        ApiClient.applyInstallationHeaders(client, builder, token);
        // The body is serialized at send time, so changes made to the JSONObject after
        // construction are included.
        builder.v("POST", k4.b_2.c(body.toString(), ApiClient.JSON_MEDIA_TYPE));
        ApiClient.enqueueWithOwner(client, builder.g(), callback);
    }

    @Override
    public void onError(String message) {
        callback.onError(message);
    }
}
