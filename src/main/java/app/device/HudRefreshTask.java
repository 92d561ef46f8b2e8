/*
 * Recurring main-thread check that watches the HUD for missing update receipts. Kind 0 runs once a
 * second while the session's recoveryScheduled flag stays set. When the HUD is running, data is
 * available and the timing is overdue, it detaches the view, resets the send state, clears the
 * route entry and attempts a bounded reconnect. Otherwise it refreshes the layout and reposts
 * itself.
 */
package app.device;

import android.os.SystemClock;

import com.qualerix.cxr.link.CXRLink;

public final class HudRefreshTask implements Runnable {
    public final int kind;

    public final HudSessionManager session;

    public HudRefreshTask(HudSessionManager session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Any kind other than 0 does nothing, and a cleared recoveryScheduled flag ends the
            // loop without reposting.
            case 0: { if (session.recoveryScheduled) {
                    long now = SystemClock.elapsedRealtime();
                    if (session.isHudRunning() && session.isDataAvailable(now) && session.timing.isOverdue(now)) {
                        CXRLink link = session.link;
                        if (link != null) {
                            long generation = session.viewState.currentGeneration(link);
                            // The reset below runs only when detachIfGeneration accepts the
                            // generation just read from the same link.
                            if (session.viewState.detachIfGeneration(generation, link)) {
                                session.sentPending = false; session.hintShown = false;
                                session.customViewOpened = false; session.timing.reset();
                                session.cancelRefresh(); session.cancelPowerPost(); session.cancelPending();
                                // The route key and the current route entry are both dropped, so
                                // no stale route is redrawn after reconnecting.
                                session.routeMapState.setRouteKey(null);
                                session.routeMapState.clearIfMatches(session.routeMapState.getCurrentId());
                                // No new HUD receipt arrived: reset the send state and try a limited reconnect.
                                session.statusMessage = "HUD 更新未收到新回执，正在有限重连";
                                // The hudState retry check caps the reconnects; once it refuses,
                                // the message tells the user to reconnect or re-authorize.
                                if (session.hudState.shouldRetry()) {
                                    session.reconnectLink(link, true, true);
                                } else {
                                    session.statusMessage = "HUD 更新持续无回执，自动恢复已停止；请重连或重新授权";
                                }
                                session.notifyStatusChanged();
                                // Returning here does not repost this task, so the watch loop
                                // stops after a recovery attempt.
                                return;
                            }
                        }
                    }
                    session.updateHudLayout();
                    // The flag is checked again because updateHudLayout may have cleared it.
                    if (session.recoveryScheduled) session.mainHandler.postDelayed(this, 1000L);
                } return; }
        }
    }
}
