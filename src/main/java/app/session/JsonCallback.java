/*
 * Turns raw response text into JSONObject results for a JsonCallback2 handler, whether it comes
 * straight from okhttp or as a string delivered through the TokenCallback interface.
 */
package app.session;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonCallback implements okhttp3.Callback, TokenCallback {

    public final JsonCallback2 handler;

    public JsonCallback(JsonCallback2 handler) { this.handler = handler; }

    @Override
    public void onToken(String rawJson) {
        if (handler != null) {
            try {
                // A blank string becomes an empty object; text that cannot be parsed goes to
                // onError as "bad json", unlike IdentityStore's relay, which substitutes an empty
                // object.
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

    @Override public void onFailure(okhttp3.Call call, IOException e) {
        handler.onError("network: " + e.getMessage());
    }
    @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        // Closing the response releases it once the body string has been read.
        try (okhttp3.Response r = response) {
            String body = r.body() != null ? r.body().string() : "{}";
            // A non-2xx status reaches onError with its code and body; a missing body counts as
            // "{}".
            if (!r.isSuccessful()) handler.onError("HTTP " + r.code() + ": " + body);
            else {
                try { handler.onSuccess(new JSONObject(body)); }
                catch (JSONException e) { handler.onError("bad json: " + e.getMessage()); }
            }
        }
    }
}
