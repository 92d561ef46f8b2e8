package store;

/** The held value may be out of date and is read again before use. */
public final class StaleState extends StoreState {
    public StaleState(int version) {
        super(version);
    }
}
