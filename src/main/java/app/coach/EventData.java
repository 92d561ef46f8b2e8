/*
 * Holds one stored transport event as a value compared field by field. Only code may be null:
 * equals, hashCode and toString dereference transportName, payload and metadata directly.
 * withMetadata adds an entry by returning a new event and leaves this event's map untouched.
 */
package app.coach;

import java.util.Collections;
import java.util.Map;

/** One transport event as stored: its transport name, code, payload, times and metadata. */
public final class EventData {
    public final String transportName;
    public final Integer code;
    public final EncodedPayload payload;
    public final long timestampMs;
    public final long uptimeMs;
    public final Map<String, String> metadata;

    public EventData(String transportName, Integer code, EncodedPayload payload, long timestampMs, long uptimeMs,
                     Map<String, String> metadata) {
        this.transportName = transportName;
        this.code = code;
        this.payload = payload;
        this.timestampMs = timestampMs;
        this.uptimeMs = uptimeMs;
        this.metadata = metadata;
    }

    /** A copy with one more metadata entry. */
    public EventData withMetadata(String name, String value) {
        // A fresh HashMap, so the source map is not modified; a name already present is
        // overwritten by the new value.
        java.util.HashMap<String, String> copy = new java.util.HashMap<>(metadata);
        copy.put(name, value);
        return new EventData(transportName, code, payload, timestampMs, uptimeMs, copy);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof EventData)) return false;
        EventData that = (EventData) o;
        // payload equality goes to EncodedPayload.equals, which compares the bytes by content.
        return transportName.equals(that.transportName)
                && (code == null ? that.code == null : code.equals(that.code))
                && payload.equals(that.payload) && timestampMs == that.timestampMs
                && uptimeMs == that.uptimeMs && metadata.equals(that.metadata);
    }

    @Override
    public int hashCode() {
        // Each field is folded in as h * 1000003 XOR its hash, and a null code counts as 0, so
        // events that are equal hash equally.
        int h = transportName.hashCode();
        h = h * 1000003 ^ (code == null ? 0 : code.hashCode());
        h = h * 1000003 ^ payload.hashCode();
        h = h * 1000003 ^ Long.hashCode(timestampMs);
        h = h * 1000003 ^ Long.hashCode(uptimeMs);
        return h * 1000003 ^ metadata.hashCode();
    }

    @Override
    public String toString() {
        return "EventData{transportName=" + transportName + ", code=" + code + ", payload=" + payload
                + ", timestampMs=" + timestampMs + ", uptimeMs=" + uptimeMs + ", metadata="
                + Collections.unmodifiableMap(metadata) + "}";
    }
}
