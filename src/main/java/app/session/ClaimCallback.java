package app.session;

import com.example.relay_apk.ui.AiuiBindingCallback;
import com.example.relay_apk.ui.MetricValue;

import org.json.JSONObject;

/**
 * Sends a claim request once authorization finishes. The constructor used decides the kind.
 */
public final class ClaimCallback implements AuthCallback {
    /**
     * 0：向 claim 接口提交 JSON；1：向给定地址发起请求。
     */
    public final int kind;
    public final ApiClient client;
    public final OwnerSession owner;
    /**
     * This is a JSONObject for kind 0 and a k4.v_2 for kind 1. onAuthorized casts it to match.
     */
    public final Object payload;
    public final JsonCallback2 callback;

    public ClaimCallback(ApiClient client, OwnerSession owner, JSONObject payload, AiuiBindingCallback callback) {
        this.kind = 0;
        this.client = client;
        this.owner = owner;
        this.payload = payload;
        this.callback = callback;
    }

    /**
     * The order of payload and owner differs from the first constructor. The k4.v_2 type is what
     * selects this constructor and kind 1.
     */
    public ClaimCallback(ApiClient client, k4.v_2 payload, OwnerSession owner, AiuiBindingCallback callback) {
        this.kind = 1;
        this.client = client;
        this.payload = payload;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onAuthorized(MetricValue token) {
        switch (this.kind) {
            case 0 -> {
                    E4.c_2 builder = new E4.c_2(9);
                    builder.D(client.baseUrl + "/coach/device-bindings/claim");
                    builder.B(OwnerSession.class, owner);
                    ApiClient.applyInstallationHeaders(client, builder, token);
                    builder.v("POST", k4.b_2.c(((JSONObject) payload).toString(), ApiClient.JSON_MEDIA_TYPE));
                    D1.h request = builder.g();
                    ApiClient.enqueueWithOwner(client, request, (AiuiBindingCallback) callback);
                }
            default -> {
                    E4.c_2 builder = new E4.c_2(9);
                    // Kind 1 sends to the given target and attaches the owner through attachOwner
                    // instead of building a URL from baseUrl.
                    builder.b = (k4.v_2) payload;
                    ApiClient.attachOwner(client, builder, owner);
                    ApiClient.applyInstallationHeaders(client, builder, token);
                    E4.c_2.l(builder);
                    D1.h request = builder.g();
                    ApiClient.enqueueWithOwner(client, request, (AiuiBindingCallback) callback);
                }
        }
    }

    @Override
    public void onError(String message) {
        // Both kinds report errors the same way.
        switch (this.kind) {
            default -> {
                    ((AiuiBindingCallback)callback).onError(message);
                }
            case 0 -> {
                    ((AiuiBindingCallback)callback).onError(message);
                }
        }
    }
}
