/*
 * Receives cumulative stats for ProfileFragment. The body is parsed through
 * RunDataUtils.parseObservedTotals and a HistoryRowTask carrying the summary is posted to the UI
 * thread. Errors post the error form of HistoryRowTask, and both forms share the same busy flag.
 */
package app.ui4;

import android.view.View;
import android.widget.TextView;

import app.session.StatusListener;
import app.data.StatsHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StatsCallback implements StatusListener {
    public final ProfileFragment host;
    public final String sourceUrl;
    public final View view;
    public final long startTime;
    public final long endTime;
    public final String label;
    public final AtomicBoolean busy;
    public final String unit;
    public final TextView statusText;
    public final boolean showError;
    public StatsCallback(ProfileFragment host, String sourceUrl, View view, long startTime, long endTime, String label, AtomicBoolean busy, String unit, TextView statusText, boolean showError) {
        this.host = host;
        this.sourceUrl = sourceUrl;
        this.view = view;
        this.startTime = startTime;
        this.endTime = endTime;
        this.label = label;
        this.busy = busy;
        this.unit = unit;
        this.statusText = statusText;
        this.showError = showError;
    }
    @Override
    public void onStatus(String responseBody, boolean userStats) {
        StatsHelper.Summary stats;
        try {
            stats = RunDataUtils.parseObservedTotals(sourceUrl, responseBody);
        } catch (IllegalArgumentException e) {
            // A parse failure with userStats false falls back to the same error row as onError.
            // With userStats true the failure is dropped and no UI task is posted.
            if (!userStats) {
                onError("\u7d2f\u8ba1\u7edf\u8ba1\u683c\u5f0f\u9519\u8bef");
            }
            return;
        }
        // userStats travels with the summary so the row task can tell which kind of stats it
        // received.
        host.runOnUi(new HistoryRowTask(this, view, startTime, endTime, label, sourceUrl, busy, stats, unit, userStats));
    }

    @Override
    public void onError(String message) {
        // The error form of HistoryRowTask receives statusText and showError instead of a summary.
        host.runOnUi(new HistoryRowTask(this, view, startTime, endTime, label, sourceUrl, statusText, unit, busy, showError));
    }

}
