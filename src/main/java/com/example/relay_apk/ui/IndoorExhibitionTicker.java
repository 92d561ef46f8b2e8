/*
 * Self-rescheduling ticker for the indoor showcase screen. Mode 0 drives status refreshes and any
 * other mode drives frame updates, each posting itself again on the activity's handler until the
 * showcase stops.
 */
package com.example.relay_apk.ui;

import android.os.SystemClock;

public final class IndoorExhibitionTicker implements Runnable {
    public final int mode;
    public final IndoorExhibitionActivity activity;

    public IndoorExhibitionTicker(IndoorExhibitionActivity indoorExhibitionActivity, int i) {
        this.mode = i;
        this.activity = indoorExhibitionActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Status refresh, repeated every 250 ms while the showcase runs
                IndoorExhibitionActivity indoorExhibitionActivity = this.activity;
                if (indoorExhibitionActivity.showcaseRunning) {
                    indoorExhibitionActivity.refreshUi();
                    // showcaseRunning is read again after refreshUi, so the loop ends if the
                    // refresh stopped the showcase or the activity is finishing.
                    if (indoorExhibitionActivity.showcaseRunning && !indoorExhibitionActivity.isFinishing()) {
                        indoorExhibitionActivity.handler.postDelayed(this, 250L);
                        return;
                    }
                    return;
                }
                return;
            default:
                // Frame update, repeated every 50 ms while the showcase runs
                IndoorExhibitionActivity indoorExhibitionActivity2 = this.activity;
                // A missing renderView also ends the frame loop, and a restart needs this task
                // posted again.
                if (indoorExhibitionActivity2.showcaseRunning && indoorExhibitionActivity2.renderView != null) {
                    indoorExhibitionActivity2.advanceFrame();
                    indoorExhibitionActivity2.renderView.setRenderTime(SystemClock.elapsedRealtime());
                    // Each instance posts only itself again, so posting the same ticker twice
                    // would keep two loops running side by side.
                    indoorExhibitionActivity2.handler.postDelayed(this, 50L);
                    return;
                }
                return;
        }
    }
}
