/*
 * Runnable that asks the adapter to load geometry for one route view holder via
 * loadGeometryIfVisible; both switch branches make the same call, so mode does not change the
 * result.
 */
package app.ui4;

public final class DispatchTask implements Runnable {
    public final int mode;
    public final HistoryRecordAdapter dispatcher;
    public final RouteViewHolder target;

    public DispatchTask(HistoryRecordAdapter dispatcher, RouteViewHolder target, int mode) {
        this.mode = mode;
        this.dispatcher = dispatcher;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> dispatcher.loadGeometryIfVisible(target);
            default -> dispatcher.loadGeometryIfVisible(target);
        }
    }
}
