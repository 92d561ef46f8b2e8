/*
 * Immutable value type wrapping a non-null name. Equality, hash and string form all come from that
 * name alone, so two instances with equal names act as the same map key.
 */
package app.events;

import app.journey.TextJoiner;

public final class Encoding {
    public Encoding(String s) {
        if (s == null) {
            // Rejecting null here lets equals and hashCode call methods on name without checks.
            throw new NullPointerException("name is null");
        }
        this.name = s;
    }

    public final String name;

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof Encoding) {
            final Encoding that = (Encoding) o;
            return (this.name.equals(that.name));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The result is 1000003 ^ name.hashCode(), so a name whose hash is 0 gives 1000003.
        int h = 1;
        h *= 1000003;
        h ^= (this.name.hashCode());
        return h;
    }

    @Override
    public String toString() {
        return TextJoiner.joinTo(new StringBuilder("Encoding{name=\""), name, "\"}");
    }
}
