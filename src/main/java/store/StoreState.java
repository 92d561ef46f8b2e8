package store;

/** The state of a store's value; version counts the writes seen. */
public abstract class StoreState {
    public final int version;

    protected StoreState(int version) {
        this.version = version;
    }
}
