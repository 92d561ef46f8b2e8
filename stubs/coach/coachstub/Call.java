// Stand-in for the coach service: one request as the handlers see it.
package coachstub;

import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Call {
    public final String method;
    public final String host;
    /** The path after "/api/coach-svc", decoded, without the query. */
    public final String path;
    public final Map<String, String> query;
    /** Values of the pattern's {name} segments. */
    public final Map<String, String> params = new HashMap<>();
    public final Headers headers;
    public final byte[] body;

    Call(String method, String host, String path, Map<String, String> query, Headers headers, byte[] body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.query = query;
        this.headers = headers;
        this.body = body;
    }

    public String param(String name) {
        return params.get(name);
    }

    public String header(String name) {
        return headers.getFirst(name);
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object: {} when empty, 400 when it is not an object. */
    public JSONObject json() {
        String text = text().trim();
        if (text.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw Reply.fail(400, "body is not a JSON object");
        }
    }

    /** The body as a JSON array; 400 when it is not one. */
    public JSONArray jsonArray() {
        try {
            return new JSONArray(text().trim());
        } catch (JSONException e) {
            throw Reply.fail(400, "body is not a JSON array");
        }
    }

    /** The bearer token sent, or null. */
    public String token() {
        String auth = header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    /** The signed-in user of this request, or 0. */
    public long uid() {
        return AuthEndpoints.uidOf(token());
    }

    /** The signed-in user of this request; a 401 reply when there is none. */
    public long owner() {
        long uid = uid();
        if (uid <= 0) throw Reply.fail(401, "Not authenticated");
        return uid;
    }
}
