/*
 * Holds a fixed key and value, with next and prev links that the owning map rewires; equality and
 * hashing use key and value, never the links.
 */
package app.linkedmap;

import java.util.Map;

/** An entry of a SafeMap, linked to its neighbours in insertion order. */
public class Node implements Map.Entry {
    public final Object key;
    public final Object value;
    public Node next;
    public Node prev;

    public Node(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object setValue(Object value) {
        // The value field is final, so an entry never changes in place.
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Node other && key.equals(other.key) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // XOR follows the Map.Entry hash rule, so nodes equal by key and value hash alike.
        return key.hashCode() ^ value.hashCode();
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
