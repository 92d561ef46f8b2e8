package app.ui4;

/**
 * A history row's geometry load, posted once the row has a place on screen: kind 1 after it is
 * bound, kind 0 after it is attached to the window.
 */
public final class HolderUpdateRunnable implements Runnable {
    public final HistoryRecordAdapter adapter;
    public final RouteViewHolder holder;
    public final int kind;

    public HolderUpdateRunnable(HistoryRecordAdapter adapter, RouteViewHolder holder, int kind) {
        this.adapter = adapter;
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void run() {
        adapter.loadGeometryIfVisible(holder);
    }
}
