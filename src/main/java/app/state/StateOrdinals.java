package app.state;

/** Ordinals of a fragment view's final state: REMOVED (1) 0, VISIBLE (2) 1, GONE (3) 2, INVISIBLE (4) 3. */
public final class StateOrdinals {
    private StateOrdinals() {
    }

    public static int ordinal(int state) {
        return state - 1;
    }
}
