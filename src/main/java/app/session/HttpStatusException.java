package app.session;

import java.io.IOException;

/** HTTP error status together with the response body. */
public final class HttpStatusException extends IOException {
    public final int statusCode;
    public final String body;

    public HttpStatusException(int code, String body) {
        // The message carries the full body, which is also kept unchanged for callers.
        super("HTTP " + code + ": " + body);
        this.statusCode = code;
        this.body = body;
    }
}
