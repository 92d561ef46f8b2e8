package app.session;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts token and call callbacks to a JsonCallback2.
 */
public final class JsonCallback implements k4.j_2, TokenCallback {

    public final JsonCallback2 handler;

    public JsonCallback(JsonCallback2 handler) { this.handler = handler; }

    @Override
    public void onToken(String rawJson) {
        if (handler != null) {
            try {
                // A blank body becomes an empty object. Malformed JSON is reported as "bad json"
                // rather than delivered.
                JSONObject json = rawJson.trim().isEmpty() ? new JSONObject() : new JSONObject(rawJson);
                handler.onSuccess(json);
            } catch (JSONException e) {
                if (handler != null) handler.onError("bad json: " + e.getMessage());
            }
        }
    }

    @Override
    public void onError(String message) {
        if (handler != null) handler.onError(message);
    }

    /**
     * Unlike onToken, these callbacks need a non-null handler.
     */
    @Override public void onFailure(k4.i call, IOException e) {
        handler.onError("network: " + e.getMessage());
    }
    @Override public void onResponse(k4.i call, k4.G_2 response) throws IOException {
        try (k4.G_2 r = response) {
            String body = r.g != null ? r.g.l() : "{}";
            if (!r.isSuccessful()) handler.onError("HTTP " + r.d + ": " + body);
            else {
                try { handler.onSuccess(new JSONObject(body)); }
                catch (JSONException e) { handler.onError("bad json: " + e.getMessage()); }
            }
        }
    }
}
