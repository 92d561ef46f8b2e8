/*
 * After authorization, posts the current glasses status to the glasses-status endpoint. It sends
 * only if the owner is still valid and the current AIUI binding still matches the snapshot taken
 * when the request began. A failed check or a body-building error is reported to the callback, and
 * then nothing is sent.
 */
package app.session;

import app.glasses.GlassesStatusBody;
import app.plan.DispatchingCallback;
import app.ui.dialog.DialogBuilder;
import com.example.relay_apk.ui.NamePair;

import org.json.JSONObject;

public final class GlassesStatusCallback implements AuthCallback {
    public final CoachApiClient client;
    public final OwnerSession owner;
    public final IdentityStore callback;
    /**
     * Expected id of the current binding; the check below compares it with before.id.
     */
    public final long bindingVersion;
    /**
     * 发起请求时的绑定快照，提交前与当前绑定比对。
     */
    public final DialogBuilder expectedBinding;
    public final GlassesData glassesData;

    public GlassesStatusCallback(CoachApiClient client, OwnerSession owner, IdentityStore callback, long bindingVersion,
            DialogBuilder expectedBinding, GlassesData glassesData) {
        this.client = client;
        this.owner = owner;
        this.callback = callback;
        this.bindingVersion = bindingVersion;
        this.expectedBinding = expectedBinding;
        this.glassesData = glassesData;
    }

    @Override
    public void onAuthorized(NamePair token) {
        OwnerSession boundSession = owner;
        if (!client.isOwnerValid(boundSession)) {
            callback.onError("glasses status: authenticated user changed");
            return;
        }
        DialogBuilder currentBinding = client.identityStore.readBinding();
        // Only a binding whose index is 2 carries a DispatchingCallback target. Any other index
        // leaves before null, which aborts below.
        DispatchingCallback before = currentBinding.index == 2
                ? (DispatchingCallback) currentBinding.target : null;
        DispatchingCallback expected = (DispatchingCallback) expectedBinding.target;
        // The binding must be usable, its owner id must equal bindingVersion, and its AIUI id,
        // device, owner and epoch must all match the snapshot. A null snapshot also aborts.
        if (before == null || !IdentityStore.isUsable(before)
                || before.id != bindingVersion
                || expected == null
                || !((String) expected.target).equals((String) before.target)
                || !((String) expected.context).equals((String) before.context)
                || expected.id != before.id
                || expected.sequence != before.sequence) {
            callback.onError("glasses status: current AIUI binding changed");
            return;
        }
        JSONObject body;
        try {
            // buildGlassesStatusBody reports invalid data with IllegalArgumentException. Its
            // message gets a prefix and is passed on, and no request is sent.
            body = GlassesStatusBody.buildGlassesStatusBody(before, glassesData);
        } catch (IllegalArgumentException error) {
            callback.onError("glasses status: " + error.getMessage());
            return;
        }
        okhttp3.Request.Builder request = new okhttp3.Request.Builder();
        request.url(client.baseUrl + "/coach/device-bindings/glasses-status");
        // Tags the request with the owner captured before the checks, so the checks and the
        // request refer to the same session.
        request.tag(OwnerSession.class, boundSession);
        CoachApiClient.applyInstallationHeaders(client, request, token);
        request.method("POST", okhttp3.RequestBody.create(body.toString(), CoachApiClient.JSON_MEDIA_TYPE));
        // The IdentityStore callback receives the server response through enqueueWithOwner.
        CoachApiClient.enqueueWithOwner(client, request.build(), callback);
    }

    @Override
    public void onError(String message) {
        callback.onError(message);
    }
}
