/*
 * Self-reposting ticker whose mode picks which timed update it drives on the run activity. Modes 0
 * and 1 animate a 1200 ms progress, and mode 0 ends by clicking the action button. Mode 2
 * refreshes the dashboard every 250 ms, and other modes update the arcade view every 50 or 250 ms.
 * Each mode stops re-posting itself as soon as its guard condition fails, so clearing the matching
 * activity flag ends the loop.
 */
package com.example.relay_apk.ui;

import android.os.SystemClock;
import android.view.View;

public final class RunActivityTicker implements Runnable {

    public final RunActivity activity;
    public final int mode;

    public RunActivityTicker(RunActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
        // Progress runs over 1200 ms, re-posted about once per frame until done.
        if (activity.autoPaused && activity.overlayHighlight != null && !activity.overlayShown) {
            // elapsed is measured from lastSyncMillis, so after 600 ms the progress is 0.5.
            long elapsed = SystemClock.uptimeMillis() - activity.lastSyncMillis;
            activity.overlayHighlight.setProgress(Math.min(1.0f, elapsed / 1200f));
            if (elapsed >= 1200) {
                // overlayDone makes the finish and click happen only once, even if another ticker
                // run also reaches the end.
                if (activity.autoPaused && !activity.overlayDone) {
                    activity.overlayDone = true;
                    activity.finishOverlay();
                    activity.actionButton.performClick();
                }
            } else {
                activity.handler.postDelayed(this, 16);
            }
        }
                return;
            }
            case 1: {
        // Mode 1 uses the same 1200 ms span, counted from holdStartTime. It stops either by
        // hiding the overlay or by not re-posting once any condition fails.
        if (activity.holdActive && activity.overlayShown && activity.paceMonitor != null) {
            long elapsed = SystemClock.uptimeMillis() - activity.holdStartTime;
            float progress = Math.min(1.0f, elapsed / 1200f);
            // The extra clamp keeps progress at 0 rather than negative if holdStartTime lies ahead
            // of the current time.
            activity.paceMonitor.progress = Math.max(0.0f, Math.min(1.0f, progress));
            activity.paceMonitor.invalidate();
            if (elapsed >= 1200) {
                activity.hideLoadingOverlay();
            } else {
                activity.uiHandler.postDelayed(this, 16);
            }
        }
                return;
            }
            case 2: {
        if (activity.inForeground && activity.indoorHeader != null) {
            activity.refreshDashboard();
            // Re-posts every 250 ms while the activity is in the foreground and the indoor header
            // exists.
            activity.trackHandler.postDelayed(this, 250);
        }
                return;
            }
            default:
        if (!activity.inForeground || activity.arcadeView == null) {
            return;
        }
        activity.updateArcadeViewport();
        View overlay = activity.hudView;
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
            // The render time only advances while the HUD is visible.
            activity.arcadeView.setRenderTime(SystemClock.elapsedRealtime());
        }
        View current = activity.hudView;
        // Polls every 50 ms while the HUD is visible and every 250 ms otherwise.
        activity.trackHandler.postDelayed(this, current != null && current.getVisibility() == View.VISIBLE ? 50 : 250);
            }
    }
}
