/*
 * Implements press-and-hold recording on a button. A press starts the hold, records the time and
 * position, and starts the sensor runnable. Moving more than 40 dp cancels the hold. Releasing
 * after at least 1200 ms finishes it; releasing earlier cancels it. A system cancel resets it. The
 * label text follows each state, and every event is consumed.
 */
package com.example.relay_apk.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.relay_apk.R;

public final class RunRecordTouchListener implements View.OnTouchListener {

    public final RunActivity activity;

    public final TextView label;

    public RunRecordTouchListener(RunActivity runActivity, TextView textView) {
        this.activity = runActivity;
        this.label = textView;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean z = RunActivity.authPromptShown;
        RunActivity runActivity = this.activity;
        runActivity.getClass();
        int actionMasked = motionEvent.getActionMasked();
        TextView textView = this.label;
        if (actionMasked == 0) {
            runActivity.holdActive = true;
            runActivity.holdStartTime = SystemClock.uptimeMillis();
            // The press X is kept in displayScale and compared against later move events.
            runActivity.displayScale = motionEvent.getX();
            runActivity.holdStartY = motionEvent.getY();
            // reset the hold progress indicator
            runActivity.paceMonitor.progress = Math.max(0.0f, Math.min(1.0f, 0.0f));
            runActivity.paceMonitor.invalidate();
            textView.setText(runActivity.getString(R.string.record_hold_locked));
            // Removing before posting leaves only one pending sensorRunnable when presses repeat.
            runActivity.sensorHandler.removeCallbacks(runActivity.sensorRunnable);
            runActivity.sensorHandler.post(runActivity.sensorRunnable);
        } else if (actionMasked == 2 && runActivity.holdActive) {
            // Drift is the straight-line distance from the press point, so sideways and vertical
            // movement add up: 3 and 4 units make 5.
            if (Math.hypot(motionEvent.getX() - runActivity.displayScale, motionEvent.getY() - runActivity.holdStartY) > runActivity.dp(40)) {
                runActivity.cancelHold();
                textView.setText(runActivity.getString(R.string.record_hold_fail));
            }
        } else if (actionMasked == 1) {
            if (runActivity.holdActive && SystemClock.uptimeMillis() - runActivity.holdStartTime >= 1200) {
                runActivity.finishHold();
            } else {
                runActivity.cancelHold();
            }
            if (runActivity.transcribing) {
                textView.setText(runActivity.getString(R.string.record_transcribing));
            }
            // Calling performClick keeps click and accessibility handling working, because
            // returning true consumes the touch.
            view.performClick();
        } else if (actionMasked == 3) {
            runActivity.cancelHold();
            textView.setText(runActivity.getString(R.string.record_hold_reset));
        }
        return true;
    }
}
