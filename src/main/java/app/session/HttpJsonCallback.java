/*
 * Adapts an OkHttp call result to a JsonCallback2 and delivers no result once the authenticated
 * owner has changed. A failure becomes a "network:" message. A response is checked with
 * canRetainOwner, read as text, and then either reported as an HTTP error or parsed into a
 * JSONObject for onSuccess. Kind 0 needs a non-null callback and reports HTTP errors as one
 * string. Other kinds accept a null callback, check the owner again after reading the body, and
 * pass status, body and Retry-After to onHttpError.
 */
package app.session;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpJsonCallback implements okhttp3.Callback {
    /**
     * 0：回调必须存在，失败时只报告状态码和正文；其他：回调可为空，失败时带 Retry-After。
     */
    public final int kind;
    public final CoachApiClient client;
    public final JsonCallback2 callback;
    /**
     * onFailure treats a null owner as unchanged; in onResponse, the null case is left to
     * canRetainOwner.
     */
    public final OwnerSession owner;

    public HttpJsonCallback(CoachApiClient client, JsonCallback2 callback, OwnerSession owner, int kind) {
        this.kind = kind;
        this.client = client;
        this.callback = callback;
        this.owner = owner;
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        switch (this.kind) {
            default -> {
                    JsonCallback2 localStatus3 = this.callback;
                    if (localStatus3 != null) {
                        OwnerSession localSession2 = this.owner;
                        // A null callback means nothing is reported. When the owner is null or
                        // still valid, the callback gets the network message, e.g. "network:
                        // timeout".
                        if (localSession2 == null || client.isOwnerValid(localSession2)) {
                            localStatus3.onError("network: " + e.getMessage());
                        } else {
                            localStatus3.onError("authenticated owner changed before callback");
                        }
                    }
                }
            case 0 -> {
                    JsonCallback2 localStatus = this.callback;
                    OwnerSession localSession = this.owner;
                    if (localSession != null && !client.isOwnerValid(localSession)) {
                        localStatus.onError("authenticated owner changed before callback");
                    } else {
                        localStatus.onError("network: " + e.getMessage());
                    }
                }
        }
    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        switch (this.kind) {
            case 0 -> {
                    // try-with-resources closes the response on every path, including the early
                    // error branches.
                    try (okhttp3.Response resp = response) {
                        int code = resp.code();
                        JsonCallback2 localStatus = this.callback;
                        if (!CoachApiClient.canRetainOwner(client, this.owner, code)) {
                            localStatus.onError("authenticated owner changed before callback");
                        } else {
                            okhttp3.ResponseBody body = resp.body();
                            // A missing body is read as "{}", which parses to an empty JSON object
                            // on success.
                            String str = body != null ? body.string() : "{}";
                            if (!resp.isSuccessful()) {
                                localStatus.onError("HTTP " + code + ": " + str);
                            } else {
                                try {
                                    // A blank or whitespace-only body becomes an empty JSONObject
                                    // instead of a parse error.
                                    JSONObject json = str.trim().isEmpty() ? new JSONObject() : new JSONObject(str);
                                    localStatus.onSuccess(json);
                                } catch (JSONException e) {
                                    localStatus.onError("bad json: " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            default -> {
                    OwnerSession localSession = this.owner;
                    JsonCallback2 localStatus2 = this.callback;
                    try (okhttp3.Response resp = response) {
                        int code = resp.code();
                        if (!CoachApiClient.canRetainOwner(client, localSession, code)) {
                            if (localStatus2 != null) {
                                localStatus2.onError("authenticated owner changed before callback");
                            }
                        } else {
                            okhttp3.ResponseBody body = resp.body();
                            // body.string() consumes the whole stream, so the body can be read
                            // only once here.
                            String str = body != null ? body.string() : "{}";
                            // 读取正文后再次确认 owner 未变化
                            if (!CoachApiClient.canRetainOwner(client, localSession, code)) {
                                if (localStatus2 != null) {
                                    localStatus2.onError("authenticated owner changed before callback");
                                }
                            } else if (!resp.isSuccessful()) {
                                if (localStatus2 != null) {
                                    String retryAfter = resp.header("Retry-After");
                                    // The default onHttpError in JsonCallback2 turns this into
                                    // "HTTP code: body" via onError. Callers see the same text as
                                    // kind 0 unless they override it.
                                    localStatus2.onHttpError(code, str, retryAfter != null ? retryAfter : null);
                                }
                            } else {
                                // Only a 204 with an empty body is replaced by "{}". An empty 200
                                // body reaches the JSONObject constructor and is reported as bad
                                // json.
                                String safeBody = code == 204 && str.isEmpty() ? "{}" : str;
                                if (localStatus2 != null) {
                                    try {
                                        JSONObject json = new JSONObject(safeBody);
                                        localStatus2.onSuccess(json);
                                    } catch (JSONException e) {
                                        localStatus2.onError("bad json: " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                }
        }
    }
}
