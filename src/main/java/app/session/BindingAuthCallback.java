/*
 * Routes one authorization result to a device-binding action chosen by kind. For kinds 1, 2 and
 * any other value, success builds a request to a coach device-binding endpoint, tags it with the
 * owner, adds installation headers from the session, and enqueues it on the client for the stored
 * callback. Kind 0 instead re-checks the owner and then forwards the session. On error, each kind
 * passes the message to its callback. The callback is cast to the type that kind expects, so the
 * object given must match the kind or the casts fail.
 */
package app.session;

import androidx.appcompat.app.u_2;
import com.example.relay_apk.ui.AiuiBindingCallback2;
import com.example.relay_apk.ui.DeviceListCallback;
import com.example.relay_apk.ui.NamePair;

public final class BindingAuthCallback implements AuthCallback {
    /**
     * 0：校验 owner 后转交给下一个回调；1：install-sync；2：查询设备绑定；其他：提交解绑请求。
     */
    public final int kind;
    public final CoachApiClient client;
    public final OwnerSession owner;
    /**
     * Cast per kind: AuthCallback for 0, DeviceListCallback for 1, u_2 for 2, and
     * AiuiBindingCallback2 for any other value.
     */
    public final Object callback;

    public BindingAuthCallback(CoachApiClient client, OwnerSession owner, Object callback, int kind) {
        this.kind = kind;
        this.client = client;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void onAuthorized(NamePair session) {
        switch (this.kind) {
            case 0 -> {
                    // The owner can change while authorization runs. Once the owner is no longer
                    // valid, the session is reported as an error instead of being handed to the
                    // next callback.
                    if (!this.client.isOwnerValid(this.owner)) {
                        ((AuthCallback)callback).onError("authenticated owner changed before installation callback");
                        return;
                    }
                    ((AuthCallback)callback).onAuthorized(session);
                }
            case 1 -> {
                    okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                    builder.url(client.baseUrl + "/coach/device-bindings/install-sync");
                    // Stores the owner on the request under the OwnerSession class key, so it
                    // travels with the call.
                    builder.tag(OwnerSession.class, owner);
                    CoachApiClient.applyInstallationHeaders(client, builder, session);
                    // The endpoint gets an empty JSON object as its body; OkHttp does not allow a
                    // POST without a body.
                    builder.method("POST", okhttp3.RequestBody.create("{}", CoachApiClient.JSON_MEDIA_TYPE));
                    okhttp3.Request request = builder.build();

                    client.enqueueForResult(client.apiClient, request, (DeviceListCallback)callback);
                }
            case 2 -> {
                    okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                    builder.url(client.baseUrl + "/coach/device-bindings");
                    builder.tag(OwnerSession.class, owner);
                    CoachApiClient.applyInstallationHeaders(client, builder, session);
                    builder.get();
                    okhttp3.Request request = builder.build();

                    client.enqueueForResult(client.apiClient, request, (u_2)callback);
                }
            default -> {
                    okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                    builder.url(client.baseUrl + "/coach/device-bindings/unbind-requests");
                    builder.tag(OwnerSession.class, owner);
                    CoachApiClient.applyInstallationHeaders(client, builder, session);
                    builder.get();
                    okhttp3.Request request = builder.build();

                    client.enqueueForResult(client.apiClient, request, (AiuiBindingCallback2)callback);
                }
        }
    }

    @Override
    public void onError(String message) {
        switch (this.kind) {
            case 0 -> {
                    ((AuthCallback)callback).onError(message);
                }
            case 1 -> {
                    ((DeviceListCallback)callback).onError(message);
                }
            case 2 -> {
                    ((u_2)callback).onError(message);
                }
            default -> {
                    ((AiuiBindingCallback2)callback).onError(message);
                }
        }
    }
}
