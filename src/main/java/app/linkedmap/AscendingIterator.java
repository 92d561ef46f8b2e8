package app.linkedmap;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a SafeMap from start to end (kind 0, towards next) or back (any other kind, towards prev).
 * A node removed while the walk runs is stepped past.
 */
public class AscendingIterator implements Iterator, SupportRemove {
    public Node expectedEnd;
    public Node next;
    public final int kind;

    public AscendingIterator(Node start, Node expectedEnd, int kind) {
        this.expectedEnd = expectedEnd;
        this.next = start;
        this.kind = kind;
    }

    private Node forward(Node node) {
        return kind == 0 ? node.next : node.prev;
    }

    private Node backward(Node node) {
        return kind == 0 ? node.prev : node.next;
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Object next() {
        if (next == null) throw new NoSuchElementException();
        Node result = next;
        next = result == expectedEnd || expectedEnd == null ? null : forward(result);
        return result;
    }

    @Override
    public void onRemove(Node node) {
        if (expectedEnd == node && node == next) {
            next = null;
            expectedEnd = null;
        }
        if (expectedEnd == node) expectedEnd = backward(expectedEnd);
        if (next == node) next = next == expectedEnd || expectedEnd == null ? null : forward(next);
    }
}
