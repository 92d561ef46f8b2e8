package push;

import app.plan.RequestCallback;
import app.session.Account;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the coach service's push registry for one installation. Calls block, so they run on
 * {@link RemotePushManager#executor}.
 */
public final class PushRegistrar {
    static final String BASE_URL = "https://coach-backend.example/api/coach-svc";
    static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(false)
            .build();

    private PushRegistrar() {
    }

    /**
     * Posts an action ("register", "unbind", "status") for the registration's account and returns
     * the reply. Any status other than 2xx, or a body that is not a JSON object, throws.
     */
    public static JSONObject post(RequestCallback registration, String action, JSONObject body)
            throws IOException, JSONException {
        Request request = authorized(registration, "/me/push/" + action)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                .build();
        return execute(request);
    }

    static Request.Builder authorized(RequestCallback registration, String path) {
        Account account = (Account) registration.target;
        return new Request.Builder()
                .url(BASE_URL + path)
                .header("Authorization", "Bearer " + account.token)
                .header("X-Push-Installation-ID", (String) registration.label)
                .header("X-Push-Installation-Secret", (String) registration.value);
    }

    static JSONObject execute(Request request) throws IOException, JSONException {
        try (Response response = client.newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + text);
            }
            return new JSONObject(text);
        }
    }
}
