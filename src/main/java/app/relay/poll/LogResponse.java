/*
 * Parses a JSON object from a reader and keeps only the server's requested wait in milliseconds
 * before the next request. The parse method scans the top-level fields for that wait, and
 * equality, hashing and printing all depend on that single value.
 */
package app.relay.poll;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Parsed response carrying the wait time requested before the next request.
 */
public final class LogResponse {

    public final long waitMillis;

    public LogResponse(long waitMillis) {
        this.waitMillis = waitMillis;
    }

    /**
     * Returns at the first "nextRequestWaitMillis" field. It accepts either a JSON number or a
     * string of digits, so "5000" and 5000 both give 5000. Every other field's value is skipped
     * whole. A body that is not an object, or a string that is not a number
     * (NumberFormatException), makes it fail.
     */
    public static LogResponse parse(BufferedReader reader) throws IOException {
        JsonReader jsonReader = new JsonReader(reader);
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                if (jsonReader.nextName().equals("nextRequestWaitMillis")) {
                    if (jsonReader.peek() == JsonToken.STRING) {
                        return new LogResponse(Long.parseLong(jsonReader.nextString()));
                    } else {
                        return new LogResponse(jsonReader.nextLong());
                    }
                } else {
                    jsonReader.skipValue();
                }
            }
            // Reached only when the object closes without the field, which includes an empty
            // object.
            throw new IOException("Response is missing nextRequestWaitMillis field.");
        } finally {
            // Closing the JsonReader also closes the caller's reader, on the early returns as
            // well.
            jsonReader.close();
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other instanceof LogResponse) {
            LogResponse otherResponse = ((LogResponse) other);
            return this.waitMillis == otherResponse.waitMillis;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the high 32 bits into the low 32 before XOR with a constant, so equal waits always
        // hash alike.
        return (int) (waitMillis >>> 32 ^ waitMillis) ^ 1000003;
    }

    @Override
    public final String toString() {
        return "LogResponse{"
                + "nextRequestWaitMillis="
                + waitMillis
                + "}";
    }
}
