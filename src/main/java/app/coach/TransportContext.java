/*
 * Describes where transport events go, as a value whose fields never change: withPriority gives a
 * copy, and equals, hashCode and toString all treat the extras by their bytes rather than by array
 * identity.
 */
package app.coach;

import app.events.Priority;

import java.util.Arrays;

/** Where transport events go: the backend's name, their priority and the backend's extras. */
public final class TransportContext {
    public final String backendName;
    public final byte[] extras;
    public final Priority priority;

    public TransportContext(String backendName, byte[] extras, Priority priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    /** A builder whose priority starts at DEFAULT; build() needs a backend name. */
    public static CoachErrorHandler builder() {
        CoachErrorHandler builder = new CoachErrorHandler(-1, null, null, null, false);
        builder.priority = Priority.DEFAULT;
        return builder;
    }

    /**
     * Keeps the name and the same extras array; only the priority differs.
     */
    public TransportContext withPriority(Priority priority) {
        return new TransportContext(backendName, extras, priority);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TransportContext)) return false;
        TransportContext that = (TransportContext) o;
        // Extras compare by content, so two contexts built from separate but equal arrays are
        // equal.
        return backendName.equals(that.backendName) && Arrays.equals(extras, that.extras)
                && priority.equals(that.priority);
    }

    @Override
    public int hashCode() {
        // Each field is folded in with the multiplier 1000003; the extras hash by content through
        // Arrays.hashCode, which matches equals.
        return ((backendName.hashCode() * 1000003) ^ Arrays.hashCode(extras)) * 1000003 ^ priority.hashCode();
    }

    @Override
    public String toString() {
        // Extras print as Base64 without line breaks, and as nothing when null.
        return "TransportContext(" + backendName + ", " + priority + ", "
                + (extras == null ? "" : android.util.Base64.encodeToString(extras, android.util.Base64.NO_WRAP)) + ")";
    }
}
