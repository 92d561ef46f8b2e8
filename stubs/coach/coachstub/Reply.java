// Stand-in for the coach service: a reply (status, body, headers).
package coachstub;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Reply {
    public final int status;
    public final String contentType;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** A JSON object or array; null gives an empty body. */
    public static Reply json(int status, Object json) {
        byte[] body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        return new Reply(status, "application/json; charset=utf-8", body);
    }

    public static Reply bytes(int status, String contentType, byte[] body) {
        return new Reply(status, contentType, body);
    }

    /** An error reply {"detail": detail}; detail is a message or a JSON object. */
    public static Reply error(int status, Object detail) {
        JSONObject body = new JSONObject();
        try {
            body.put("detail", detail);
        } catch (Exception ignored) { }
        return json(status, body);
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Thrown by a handler to end the request with an error reply. */
    public static Failure fail(int status, Object detail) {
        return new Failure(error(status, detail));
    }

    public static final class Failure extends RuntimeException {
        public final Reply reply;

        Failure(Reply reply) {
            super("HTTP " + reply.status, null, false, false);
            this.reply = reply;
        }
    }
}
