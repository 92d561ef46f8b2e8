/*
 * Once authorization yields a token, sends one device-binding request for the stored owner and
 * hands the outcome to an AiuiBindingCallback. Kind 0 posts the JSON payload to the claim
 * endpoint; kind 1 sends a DELETE to the stored URL. The constructor that runs fixes the kind, so
 * payload always has the type that onAuthorized casts it to.
 */
package app.session;

import com.example.relay_apk.ui.AiuiBindingCallback;
import com.example.relay_apk.ui.NamePair;

import org.json.JSONObject;

public final class ClaimCallback implements AuthCallback {
    /**
     * 0：向 claim 接口提交 JSON；1：向给定地址发起请求。
     */
    public final int kind;
    public final CoachApiClient client;
    public final OwnerSession owner;
    /**
     * This is a JSONObject for kind 0 and a okhttp3.HttpUrl for kind 1. onAuthorized casts it to match.
     */
    public final Object payload;
    /**
     * Declared as JsonCallback2, but both constructors accept only an AiuiBindingCallback, so the
     * casts to that type below hold.
     */
    public final JsonCallback2 callback;

    public ClaimCallback(CoachApiClient client, OwnerSession owner, JSONObject payload, AiuiBindingCallback callback) {
        this.kind = 0;
        this.client = client;
        this.owner = owner;
        this.payload = payload;
        this.callback = callback;
    }

    /**
     * The order of payload and owner differs from the first constructor. The okhttp3.HttpUrl type is what
     * selects this constructor and kind 1.
     */
    public ClaimCallback(CoachApiClient client, okhttp3.HttpUrl payload, OwnerSession owner, AiuiBindingCallback callback) {
        this.kind = 1;
        this.client = client;
        this.payload = payload;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onAuthorized(NamePair token) {
        switch (this.kind) {
            case 0 -> {
                    okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                    builder.url(client.baseUrl + "/coach/device-bindings/claim");
                    // Kind 0 tags the owner directly, while kind 1 goes through attachOwner. In
                    // both kinds this happens before the installation headers are added.
                    builder.tag(OwnerSession.class, owner);
                    CoachApiClient.applyInstallationHeaders(client, builder, token);
                    builder.method("POST", okhttp3.RequestBody.create(((JSONObject) payload).toString(), CoachApiClient.JSON_MEDIA_TYPE));
                    okhttp3.Request request = builder.build();
                    // Both kinds enqueue through enqueueWithOwner with the same callback.
                    CoachApiClient.enqueueWithOwner(client, request, (AiuiBindingCallback) callback);
                }
            default -> {
                    okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                    builder.url((okhttp3.HttpUrl) payload);
                    CoachApiClient.attachOwner(client, builder, owner);
                    CoachApiClient.applyInstallationHeaders(client, builder, token);
                    // delete() without an argument sends OkHttp's empty request body.
                    builder.delete();
                    okhttp3.Request request = builder.build();
                    CoachApiClient.enqueueWithOwner(client, request, (AiuiBindingCallback) callback);
                }
        }
    }

    @Override
    public void onError(String message) {
        // Both branches forward the message unchanged; kind only matters on success.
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
