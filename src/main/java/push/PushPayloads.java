package push;

import app.plan.RequestCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;

/** Fetches the content of one remote push from the coach service; the push itself carries only its id. */
public final class PushPayloads {
    private PushPayloads() {
    }

    /**
     * The payload of pushId for this registration's binding. opened marks that the user opened the
     * push, so the service can record it.
     */
    public static JSONObject load(RequestCallback registration, String pushId, boolean opened)
            throws IOException, JSONException {
        if (pushId == null || !pushId.matches("[a-f0-9]{32}")) {
            throw new IOException("invalid push id");
        }
        Request request = PushRegistrar.authorized(registration,
                        "/me/push/payloads/" + pushId + "?binding_id=" + registration.owner
                                + (opened ? "&opened=true" : ""))
                .get()
                .build();
        return PushRegistrar.execute(request);
    }
}
