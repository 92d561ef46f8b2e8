package holder;

/** A single mutable value, as the entry store reads it back. */
public final class ValueHolder {
    public Object value;
}
