/*
 * Stops a SwipeRefreshLayout's refresh indicator. Every action value, including unknown ones, does
 * the same setRefreshing(false).
 */
package app.ui4;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class RefreshStopTask implements Runnable {
    public final SwipeRefreshLayout layout;
    public final int action;

    /**
     * The action code is stored but does not change behaviour.
     */
    public RefreshStopTask(SwipeRefreshLayout layout, int action) {
        this.action = action;
        this.layout = layout;
    }
    @Override
    public void run() {
        switch (action) {
            default:
                layout.setRefreshing(false);
                return;
            case 0:
                layout.setRefreshing(false);
                return;
            case 1:
                layout.setRefreshing(false);
                return;
            case 2:
                layout.setRefreshing(false);
                return;
        }
    }

}
