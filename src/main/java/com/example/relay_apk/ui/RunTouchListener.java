/*
 * Drives a press-and-hold control on the run screen, keeping all hold state in activity fields. A
 * press records time and position, resets the overlay and reposts lifecycleHandler. Moving too far
 * cancels, and release chooses between a click and a hint.
 */
package com.example.relay_apk.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.example.relay_apk.R;
import app.journey.TextJoiner;

/** Hold-to-trigger touch handling: a hold of 1200 ms clicks the action button, a shorter tap shows a hint. */
public final class RunTouchListener implements View.OnTouchListener {
    public final RunActivity activity;
    public RunTouchListener(RunActivity activity) { this.activity = activity; }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        RunActivity activity = this.activity;
                    int action = e.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // Presses in any state other than running or paused start no hold.
                        if ("running".equals(activity.runState) || "paused".equals(activity.runState)) {
                            activity.autoPaused = true;
                            activity.holdTriggered = false;
                            activity.lastSyncMillis = SystemClock.uptimeMillis();
                            activity.downX = e.getX();
                            activity.downY = e.getY();
                            activity.overlayHighlight.setProgress(0.0f);
                            // Removing before posting keeps at most one pending copy of the
                            // runnable if an earlier press left one queued.
                            activity.handler.removeCallbacks(activity.lifecycleHandler);
                            activity.handler.post(activity.lifecycleHandler);
                        }
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (activity.autoPaused
                                && Math.hypot(e.getX() - activity.downX, e.getY() - activity.downY) > activity.dpToPx(40)) {
                            activity.cancelHold();
                        }
                    } else if (action == MotionEvent.ACTION_UP) {
                        // For example, down at 10000 ms and up at 10800 ms gives 800 < 1200, so
                        // only the hint can appear.
                        if (!activity.autoPaused || SystemClock.uptimeMillis() - activity.lastSyncMillis < 1200) {
                            if (!activity.holdTriggered && activity.autoPaused)
                                TextJoiner.showHint(activity, R.string.hold_to_manual_pause, activity, 0);
                        } else if (activity.autoPaused && !activity.holdTriggered) {
                            activity.holdTriggered = true;
                            activity.cancelHold();
                            activity.actionButton.performClick();
                        }
                        activity.cancelHold();
                        activity.holdTriggered = false;
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        activity.cancelHold();
                        activity.holdTriggered = false;
                    }
                    return true;
    }
}
