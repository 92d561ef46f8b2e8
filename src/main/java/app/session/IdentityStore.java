/*
 * Keeps a device binding and a server-issued installation credential as JSON strings in private
 * app preferences, and relays okhttp and JSON results to other callbacks, with `kind` choosing the
 * role. An instance whose target is a kind-1 store reads and writes through that store's
 * SharedPreferences. Each change runs under a process-wide lock, checks the stored value, commits
 * synchronously and then reads the value back before reporting a numeric outcome code. In its
 * relay roles, kind 2 hands raw bodies to a TokenCallback, and other kinds parse JSON and pass it
 * on. Kind 3 also stores the installation credential it receives and then delivers it to a
 * CoachApiClient.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import aiui.util.BindingSupport;
import app.plan.DispatchingCallback;
import app.sync.ResultRelay;
import app.ui.dialog.DialogBuilder;
import com.example.relay_apk.ui.NamePair;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class IdentityStore implements okhttp3.Callback, JsonCallback2, IdentitySource {

    private static final String APP_PREFS = "fpsr_aiui_installation";
    private static final String KEY_BINDING = "current_aiui_binding";
    private static final String KEY_INSTALLATION = "server_issued_installation_identity";
    /**
     * Used for the installation id, not for the binding's aiui id: 16 to 128 letters, digits or
     * '.', '_', ':', '-', and String.matches needs the whole string to fit.
     */
    private static final String AIUI_ID_PATTERN = "[A-Za-z0-9._:-]{16,128}";
    /**
     * Between 32 and 4096 printable ASCII characters, space excluded.
     */
    private static final String INSTALLATION_CREDENTIAL_PATTERN =
            "[\\x21-\\x7E]{32,4096}";
    /**
     * Both locks are static, so they serialize the check-then-write steps across every instance in
     * the process, not just per store.
     */
    public static final Object bindingLock = new Object();
    public static final Object credentialLock = new Object();

    // What target holds depends on kind: the preferences (1), a kind-1 store (0),
    // or the client, auth store or callback this instance forwards to.
    public final int kind;
    public final Object target;

    /**
     * Later methods cast target to the type that kind implies, so a mismatched pair fails with
     * ClassCastException only when that method runs.
     */
    public IdentityStore(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Any kind other than 1 gets a fresh nested kind-1 store, which is the shape readBinding,
     * writeBinding and readInstallationIdentity expect when they reach through ((IdentityStore)
     * target).target.
     */
    public IdentityStore(Context ctx, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                target = ctx.getApplicationContext().getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
                return;
            default:
                target = new IdentityStore(ctx, 1);
                return;
        }
    }

    /**
     * The fields map to the stored JSON as context = public device id, target = aiui id, id =
     * owner user id, sequence = ownership epoch. An epoch of 0 still passes here, so a stored
     * record can read as well-formed while being refused by isUsable.
     */
    public static boolean isWellFormed(DispatchingCallback binding) {
        if (binding == null) return false;
        String deviceId = (String) binding.context;
        return !deviceId.isEmpty() && deviceId.length() <= 256
                && deviceId.indexOf('\n') < 0 && deviceId.indexOf('\r') < 0
                && binding.id > 0 && binding.sequence >= 0
                && BindingSupport.isValidActivationCode((String) binding.target);
    }

    /**
     * Only epoch > 0 can be saved; for example, epoch 0 returns 4 from saveBindingIfAllowed
     * without reading storage.
     */
    public static boolean isUsable(DispatchingCallback binding) {
        return isWellFormed(binding) && binding.sequence > 0;
    }

    public static boolean isSameBinding(
            DispatchingCallback left,
            DispatchingCallback right
    ) {
        // Returns false for a null left side; all four fields must match.
        return left != null && Objects.equals((String) left.context, (String) right.context)
                && Objects.equals((String) left.target, (String) right.target)
                && left.id == right.id
                && left.sequence == right.sequence;
    }

    public static boolean isSameOwner(
            DispatchingCallback left,
            DispatchingCallback right
    ) {
        // Matches device, aiui id and owner but ignores the epoch, so the repair rule in
        // saveBindingIfAllowed can replace only the epoch.
        return left != null && Objects.equals((String) left.context, (String) right.context)
                && Objects.equals((String) left.target, (String) right.target)
                && left.id == right.id;
    }

    // Returns 1 stored, 2 unchanged, 3 conflict, 4 invalid, 5 corrupt, 6 storage error.
    public int saveBindingIfAllowed(DispatchingCallback binding) {
        // Invalid input is rejected before the lock is taken.
        if (!isUsable(binding)) return 4;
        // The read, the comparison and the write all happen under one lock, so two concurrent
        // savers cannot both see an empty slot and both write.
        synchronized (bindingLock) {
            DialogBuilder current = readBinding();
            if (current.index == 3) return 5;
            if (current.index == 4) return 6;
            // An empty slot (index 1) falls through to the write. A stored binding is replaced
            // only when it has the same owner and a stored epoch of 0. For example, a stored epoch
            // of 0 with an incoming epoch of 5 is written, but a stored epoch of 3 with an
            // incoming epoch of 5 returns 3.
            if (current.index == 2) {
                if (isSameBinding((DispatchingCallback) current.target, binding)) return 2;
                boolean repairsLiveBlockedOwner = isSameOwner((DispatchingCallback) current.target, binding)
                        && current.target != null
                        && ((DispatchingCallback) current.target).sequence == 0;
                if (!repairsLiveBlockedOwner) return 3;
            }
            // writeBinding shares codes 1 and 6 with this method, and its serialization failure
            // comes back as 4.
            return writeBinding(binding);
        }
    }

    // Returns 1 cleared, 2 nothing stored, 3 invalid or other owner, 4 corrupt, 5 storage error.
    public int clearBinding(long ownerUserId) {
        // A non-positive owner id is refused before storage is touched.
        if (ownerUserId <= 0) return 3;
        synchronized (bindingLock) {
            DialogBuilder current = readBinding();
            if (current.index == 3) return 4;
            if (current.index == 4) return 5;
            if (current.index == 1) return 2;
            // Only the stored owner may clear the slot; a different owner gets the same code as
            // invalid input.
            if (current.target == null || ((DispatchingCallback) current.target).id != ownerUserId) {
                return 3;
            }
            try {
                SharedPreferences prefs = (SharedPreferences) ((IdentityStore) target).target;
                // commit() writes synchronously and returns false on failure, so the result is
                // known before the readback.
                if (!prefs.edit().remove(KEY_BINDING).commit()) return 5;
            } catch (RuntimeException storageError) {
                return 5;
            }
            // The clear counts only if a fresh read reports the slot empty.
            DialogBuilder readback = readBinding();
            return readback.index == 1
                    ? 1
                    : 5;
        }
    }

    /**
     * Does no validation and takes no lock of its own; saveBindingIfAllowed calls it under
     * bindingLock after isUsable.
     */
    public int writeBinding(DispatchingCallback binding) {
        JSONObject serialized = new JSONObject();
        try {
            // These keys must match those in readBinding; a renamed key would read back as "" or 0
            // and make the stored binding corrupt.
            serialized.put("public_device_id", (String) binding.context);
            serialized.put("aiui_id", (String) binding.target);
            serialized.put("owner_user_id", binding.id);
            serialized.put("ownership_epoch", binding.sequence);
        } catch (JSONException serializeError) {
            return 4;
        }
        boolean saved;
        try {
            SharedPreferences prefs = (SharedPreferences) ((IdentityStore) target).target;
            saved = prefs.edit().putString(KEY_BINDING, serialized.toString()).commit();
        } catch (RuntimeException storageError) {
            return 6;
        }
        if (!saved) return 6;
        // A commit that reports success still returns 6 unless the value read back is well-formed
        // and equal in all four fields.
        DialogBuilder readback = readBinding();
        return readback.index == 2 && isSameBinding((DispatchingCallback) readback.target, binding)
                ? 1
                : 6;
    }

    /**
     * These getters cast target to PrefsWrapper, so they work only on an instance built around
     * one; getPhone returns the session's instance id.
     */
    @Override
    public long getUserId() {
        return ((PrefsWrapper) target).session.getUserId();
    }

    @Override
    public String getToken() {
        return ((PrefsWrapper) target).session.getToken();
    }

    @Override
    public String getClientEpoch() {
        return ((PrefsWrapper) target).session.getClientEpoch();
    }

    @Override
    public String getPhone() {
        return ((PrefsWrapper) target).session.getInstanceId();
    }

    /**
     * Index 1 means empty, 2 means a binding is in target, 3 means corrupt and 4 means the read
     * failed; the third argument is 6 here and 7 for the installation identity.
     */
    public DialogBuilder readBinding() {
        final String raw;
        try {
            SharedPreferences prefs = (SharedPreferences) ((IdentityStore) target).target;
            raw = prefs.getString(KEY_BINDING, null);
        } catch (RuntimeException readError) {
            return new DialogBuilder(4, null, 6);
        }
        // A whitespace-only value is treated as nothing stored, not as corrupt.
        if (raw == null || raw.trim().isEmpty()) {
            return new DialogBuilder(1, null, 6);
        }
        try {
            JSONObject json = new JSONObject(raw);
            // Missing fields default to "" or 0, and isWellFormed rejects those for device, aiui
            // id and owner. A missing epoch becomes 0, which still passes, so such a record reads
            // as index 2 with epoch 0.
            DispatchingCallback binding = new DispatchingCallback(
                    json.optString("public_device_id", ""),
                    json.optString("aiui_id", ""),
                    json.optLong("owner_user_id", 0L),
                    json.optLong("ownership_epoch", 0L)
            );
            if (!isWellFormed(binding)) return new DialogBuilder(3, null, 6);
            return new DialogBuilder(2, binding, 6);
        } catch (JSONException | RuntimeException corrupt) {
            return new DialogBuilder(3, null, 6);
        }
    }

    /**
     * Uses the same index codes as readBinding. Values are checked as stored, untrimmed, so only a
     * full match of both patterns yields index 2 with a NamePair of id and credential.
     */
    public DialogBuilder readInstallationIdentity() {
        String raw;
        try {
            raw = ((SharedPreferences) ((IdentityStore) target).target)
                    .getString(KEY_INSTALLATION, null);
        } catch (RuntimeException readError) {
            return new DialogBuilder(4, null, 7);
        }
        if (raw == null || raw.trim().isEmpty()) {
            return new DialogBuilder(1, null, 7);
        }
        try {
            JSONObject json = new JSONObject(raw);
            NamePair credential = new NamePair(
                    json.optString("installation_id", ""),
                    json.optString("installation_credential", ""),
                    2
            );
            return credential.primary.matches(AIUI_ID_PATTERN)
                    && credential.secondary.matches(INSTALLATION_CREDENTIAL_PATTERN)
                    ? new DialogBuilder(2, credential, 7)
                    : new DialogBuilder(3, null, 7);
        } catch (JSONException | RuntimeException corrupt) {
            return new DialogBuilder(3, null, 7);
        }
    }

    /**
     * Kind 3 reports a failed credential fetch to the client with no credential; other kinds
     * complete the relay's pending request as failed.
     */
    @Override
    public void onError(String message) {
        switch (kind) {
            case 3:
                CoachApiClient.deliverInstallationIdentity((CoachApiClient) target, null,
                        "installation credential: " + message);
                return;
            default:
                ResultRelay relay = (ResultRelay) target;
                ((CompletionListener) relay.listener).onComplete((PendingRequest) relay.request, false);
                return;
        }
    }

    /**
     * Network failures reach the target's onError with a "network: " prefix, using the
     * TokenCallback route for kind 2.
     */
    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        switch (kind) {
            case 2:
                ((TokenCallback) target).onError("network: " + e.getMessage());
                return;
            default:
                ((JsonCallback2) target).onError("network: " + e.getMessage());
                return;
        }
    }

    /**
     * Try-with-resources closes each response after its body is read once; a non-2xx status goes
     * to onError with its code and body.
     */
    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        switch (kind) {
            case 2:
                try (okhttp3.Response r = response) {
                    String body = r.body() != null ? r.body().string() : "";
                    TokenCallback callback = (TokenCallback) target;
                    // Kind 2 passes the raw body unparsed, with "" standing in for a missing body.
                    if (!r.isSuccessful()) callback.onError("HTTP " + r.code() + ": " + body);
                    else callback.onToken(body);
                }
                return;
            default:
                try (okhttp3.Response r = response) {
                    String body = r.body() != null ? r.body().string() : "{}";
                    JsonCallback2 handler = (JsonCallback2) target;
                    if (!r.isSuccessful()) handler.onError("HTTP " + r.code() + ": " + body);
                    else {
                        // A successful response with an unparseable body is delivered as an empty
                        // object, not as an error.
                        try { handler.onSuccess(new JSONObject(body)); }
                        catch (JSONException e) { handler.onSuccess(new JSONObject()); }
                    }
                }
                return;
        }
    }

    /**
     * Unwraps an optional "data" envelope and then an optional "installation" envelope, so
     * {"data":{"installation":{...}}} and a bare {...} both reach the same fields.
     */
    @Override
    public void onSuccess(JSONObject object) {
        switch (kind) {
            case 3: {
                JSONObject data = object.optJSONObject("data");
                if (data != null) object = data;
                JSONObject installation = object.optJSONObject("installation");
                if (installation != null) object = installation;
                String normalizedId = object.optString("installation_id", "").trim();
                String normalizedCredential = object.optString("installation_credential", "").trim();
                CoachApiClient client = (CoachApiClient) target;
                IdentityStore store = client.identityStore;
                // 1 stored, 2 unchanged, 3 conflict, 4 invalid, 5 corrupt, 6 storage error
                int result = 4;
                // Each failure exits the labeled block through break save with its code already
                // set. A failed pattern check, or a serialization failure, leaves the code at 4.
                save:
                if (normalizedId.matches(AIUI_ID_PATTERN)
                        && normalizedCredential.matches(INSTALLATION_CREDENTIAL_PATTERN)) {
                    // credentialLock covers the read, the write and the readback together, like
                    // bindingLock does for bindings.
                    synchronized (credentialLock) {
                        DialogBuilder current = store.readInstallationIdentity();
                        if (current.index == 3) {
                            result = 5;
                            break save;
                        }
                        if (current.index == 4) {
                            result = 6;
                            break save;
                        }
                        // A stored credential is never overwritten: an identical one gives 2 and
                        // any other gives 3.
                        if (current.index == 2) {
                            NamePair saved = (NamePair) current.target;
                            boolean same = saved != null
                                    && Objects.equals(saved.primary, normalizedId)
                                    && Objects.equals(saved.secondary, normalizedCredential);
                            result = same ? 2 : 3;
                            break save;
                        }
                        JSONObject serialized = new JSONObject();
                        try {
                            serialized.put("installation_id", normalizedId);
                            serialized.put(
                                    "installation_credential",
                                    normalizedCredential
                            );
                        } catch (JSONException serializeError) {
                            break save;
                        }
                        boolean saved;
                        try {
                            saved = ((SharedPreferences) ((IdentityStore) store.target).target)
                                    .edit()
                                    .putString(KEY_INSTALLATION, serialized.toString())
                                    .commit();
                        } catch (RuntimeException storageError) {
                            result = 6;
                            break save;
                        }
                        if (!saved) {
                            result = 6;
                            break save;
                        }
                        // As with bindings, a commit counts only when a fresh read returns the
                        // same id and credential.
                        DialogBuilder readback = store.readInstallationIdentity();
                        if (readback.index != 2 || readback.target == null) {
                            result = 6;
                            break save;
                        }
                        NamePair stored = (NamePair) readback.target;
                        result = Objects.equals(stored.primary, normalizedId)
                                && Objects.equals(stored.secondary, normalizedCredential)
                                ? 1
                                : 6;
                    }
                }
                // Codes other than 1 and 2 are turned into a label for the error message; for
                // example, 3 produces "(CONFLICT)".
                if (result != 1 && result != 2) {
                    String outcome;
                    switch (result) {
                        case 1:
                            outcome = "STORED";
                            break;
                        case 2:
                            outcome = "UNCHANGED";
                            break;
                        case 3:
                            outcome = "CONFLICT";
                            break;
                        case 4:
                            outcome = "INVALID";
                            break;
                        case 5:
                            outcome = "CORRUPT";
                            break;
                        case 6:
                            outcome = "STORAGE_ERROR";
                            break;
                        default:
                            throw null;
                    }
                    CoachApiClient.deliverInstallationIdentity(client, null,
                            "installation identity: could not persist server credential (" + outcome + ")");
                } else {
                    // The delivered credential comes from a fresh read, so for result 2 the caller
                    // gets the record that already existed.
                    DialogBuilder readback = client.identityStore.readInstallationIdentity();
                    if (readback.index == 2) {
                        NamePair credential = (NamePair) readback.target;
                        if (credential != null) {
                            CoachApiClient.deliverInstallationIdentity(client, credential, null);
                            return;
                        }
                    }
                    CoachApiClient.deliverInstallationIdentity(client, null,
                            "installation identity: persisted credential failed readback");
                }
                return;
            }
            // Other kinds complete the relay's pending request as successful, and the JSON body is
            // not passed on.
            default: {
                ResultRelay relay = (ResultRelay) target;
                ((CompletionListener) relay.listener).onComplete((PendingRequest) relay.request, true);
                return;
            }
        }
    }
}
