package app.session;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kind 0: the settings screen (target) that an account check reports to. Kind 5: the okhttp
 * answer of that check, handed to its request callback (target, a JsonCallback2): the body as
 * JSON, or the HTTP status or network error.
 */
public final class SessionCallback implements okhttp3.Callback {
    public final Object target;
    public final int kind;

    public SessionCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    public SessionCallback(int kind, Object target) {
        this(target, kind);
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        ((JsonCallback2) target).onError("network: " + e.getMessage());
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        JsonCallback2 callback = (JsonCallback2) target;
        try (okhttp3.Response answer = response) {
            String body = answer.body() != null ? answer.body().string() : "";
            if (!answer.isSuccessful()) {
                callback.onError("HTTP " + answer.code());
                return;
            }
            try {
                callback.onSuccess(body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
            } catch (JSONException e) {
                callback.onError("bad json: " + e.getMessage());
            }
        }
    }
}
