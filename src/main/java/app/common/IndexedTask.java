package app.common;

/** A task of the main-thread executor, told apart by its index. */
public final class IndexedTask {
    public final int index;

    public IndexedTask(int index) {
        this.index = index;
    }
}
