/*
 * Keeps one state object that threads read and swap atomically.
 */
package flow;

import java.util.concurrent.atomic.AtomicReference;

/** Holds the current state; updates swap it by compare-and-set. */
public final class StateHolder {
    private final AtomicReference<Object> state;

    public StateHolder(Object initial) {
        state = new AtomicReference<>(initial);
    }

    public Object current() {
        return state.get();
    }

    /**
     * Matches expected by identity, not equals; false leaves the state as another thread set it.
     */
    public boolean compareAndSet(Object expected, Object updated) {
        return state.compareAndSet(expected, updated);
    }
}
