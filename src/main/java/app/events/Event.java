/*
 * Value type pairing an EntryStore payload with a PhotoTask productData. Equality, hash and text
 * also include a fixed null code and Priority.DEFAULT, which add only constants. Both fields must
 * be non-null once equals or hashCode runs, since both methods call into them.
 */
package app.events;

import app.store.EntryStore;

public final class Event {
    public final EntryStore payload;
    public final PhotoTask productData;

    /**
     * No null check is made, so a null argument fails only later, in equals, hashCode or the other
     * object's equals.
     */
    public Event(EntryStore payload, PhotoTask productData) {
        this.payload = payload;
        this.productData = productData;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof Event) {
            final Event that = (Event) o;
            // The priority test compares DEFAULT with itself and always passes, so only payload
            // and productData decide equality.
            return ((this.payload.equals(that.payload)) &&
                    (Priority.DEFAULT.equals(Priority.DEFAULT)) &&
                    (this.productData.equals(that.productData)));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        // code is always null and contributes 0
        h *= 1000003;
        h ^= (this.payload.hashCode());
        h *= 1000003;
        h ^= (Priority.DEFAULT.hashCode());
        h *= 1000003;
        h ^= (this.productData.hashCode());
        return h;
    }

    @Override
    public String toString() {
        // The code is printed as the literal text null.
        return "Event{"
                + "code=" + "null"
                + ", payload=" + payload
                + ", priority=" + Priority.DEFAULT
                + ", productData=" + productData
                + "}";
    }
}
