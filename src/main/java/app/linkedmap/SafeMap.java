/*
 * Insertion-ordered map built as a doubly linked list of Node entries from head to tail, with
 * every lookup done by a linear scan from head. New keys are appended at tail, and existing keys
 * are never overwritten. Each iterator handed out is registered in a weak-keyed map, so remove can
 * notify live iterators before it unlinks a node. equals, hashCode and toString all walk the list
 * through that same iterator.
 */
package app.linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class SafeMap implements Iterable {
    public Node head;
    public Node tail;
    public final WeakHashMap iterators = new WeakHashMap<>();
    public int size = 0;

    /**
     * Compares with key.equals while scanning, and returns null when the key is absent or the list
     * is empty.
     */
    public Node find(Object k) {
        Node node = head;
        while (node != null && !node.key.equals(k)) {
            node = node.next;
        }
        return node;
    }

    /**
     * Acts as put-if-absent: a key that is already present returns its current value and leaves it
     * unchanged, while a new key is appended at tail and null is returned.
     */
    public Object put(Object k, Object v) {
        Node entry = find(k);
        if (entry != null) {
            return entry.value;
        } else {
            Node newNode = new Node(k, v);
            size++;
            // An empty list has a null tail, so the first node becomes both head and tail.
            if (tail == null) {
                head = newNode;
                tail = newNode;
            } else {
                tail.next = newNode;
                newNode.prev = tail;
                tail = newNode;
            }
            return null;
        }
    }

    public Object remove(Object k) {
        Node node = find(k);
        if (node == null) {
            return null;
        }
        size--;
        // Registered iterators are notified before the node's links are cleared below, so they
        // still see its prev and next.
        if (!iterators.isEmpty()) {
            Set<SupportRemove> internal = (Set<SupportRemove>) iterators.keySet();
            Iterator<SupportRemove> it = internal.iterator();
            while (it.hasNext()) {
                SupportRemove remover = it.next();
                remover.onRemove(node);
            }
        }
        if (node.prev != null) {
            node.prev.next = node.next;
        } else {
            head = node.next;
        }
        if (node.next != null) {
            node.next.prev = node.prev;
        } else {
            tail = node.prev;
        }
        node.next = null;
        node.prev = null;
        return node.value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeMap)) {
            return false;
        }
        SafeMap other = (SafeMap) obj;
        if (size != other.size) {
            return false;
        }

        // Entries are compared pairwise in list order, so two maps holding the same entries in
        // different orders are not equal.
        Iterator a = iterator();
        Iterator b = other.iterator();
        while (a.hasNext() && b.hasNext()) {
            Map.Entry itemA = (Map.Entry) a.next();
            Object itemB = b.next();
            if ((itemA == null && itemB != null) || (itemA != null && !itemA.equals(itemB))) {
                return false;
            }
        }
        return !a.hasNext() && !b.hasNext();
    }

    @Override
    public final int hashCode() {
        int h = 0;
        Iterator it = iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Summing the entry hashes makes the result independent of order.
            h += entry.hashCode();
        }
        return h;
    }

    @Override
    public final Iterator iterator() {
        AscendingIterator it = new AscendingIterator(head, tail, 0);
        iterators.put(it, Boolean.FALSE);
        return it;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            sb.append(((Map.Entry) it.next()).toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
