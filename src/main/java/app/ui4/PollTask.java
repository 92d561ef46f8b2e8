/*
 * Runnable with two modes for HistoryFragment: mode 0 refreshes the visible holders and, while
 * resumed, either rebuilds the list through refresh(true) when the signed-in user or filter no
 * longer matches or posts a mode 1 task to the RecyclerView, which then loads visible geometry.
 */
package app.ui4;

import java.util.Objects;

import app.achievements.AppSupport;
import app.session.SessionManager;

public final class PollTask implements Runnable {
    public final int mode;
    public final HistoryFragment host;
    public PollTask(HistoryFragment f, int m) { mode = m; host = f; }
    @Override public final void run() {
        if (mode != 0) {
            if (host.adapter != null) host.adapter.loadVisibleGeometry();
            return;
        }
        if (host.adapter == null || host.recyclerView == null) return;
        host.adapter.refreshVisibleHolders();
        if (!host.resumed) return;
        SessionManager sm = new SessionManager(host.O());
        // Reload when the signed-in user changed since the list was built
        if (!Objects.equals(host.userId, AppSupport.currentUserKey(sm)) || (host.lastFilter != null && !host.lastFilter.isValidFor(sm))) { host.refresh(true); return; }
        host.recyclerView.post(new PollTask(host, 1));
    }
}
