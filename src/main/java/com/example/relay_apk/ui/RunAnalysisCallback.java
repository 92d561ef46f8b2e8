/*
 * Receives a run history as JSON array text, picks the first other run with the same resolved type
 * and indoor flag, and builds a text comparing this run with it. The result goes to targetView
 * through runOnUiThread. ActivityAction3 with code 20 is posted when no run matches, and
 * ActionRunnable with code 18 carries the finished text. onError and unparsable bodies post
 * nothing. compareSpeed chooses between a speed and a pace comparison. Heart rate and distance
 * lines are added only when both runs have positive values.
 */
package com.example.relay_apk.ui;

import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.session.StatusListener;
import app.task.ActionRunnable;
import app.workout.ActivityCatalog;
import app.workout.ActivityTypes;
import com.example.relay_apk.R;

public final class RunAnalysisCallback implements StatusListener {
    public final RunDetailActivity activity;
    public final boolean indoor;
    public final TextView targetView;
    public final boolean compareSpeed;
    public final int durationSeconds;
    public final int distanceMeters;
    public final int avgPaceSeconds;
    public final int avgHeartRate;

    public RunAnalysisCallback(RunDetailActivity runDetailActivity, boolean indoor, TextView textView, boolean compareSpeed, int durationSeconds, int distanceMeters, int avgPaceSeconds, int avgHeartRate) {
        this.activity = runDetailActivity;
        this.indoor = indoor;
        this.targetView = textView;
        this.compareSpeed = compareSpeed;
        this.durationSeconds = durationSeconds;
        this.distanceMeters = distanceMeters;
        this.avgPaceSeconds = avgPaceSeconds;
        this.avgHeartRate = avgHeartRate;
    }

    @Override
    public final void onError(String message) {
    }

    @Override
    public final void onStatus(String body, boolean fromLocal) {
        try {
            JSONArray runs = new JSONArray(body);
            JSONObject previousRun = null;
            // Find the most recent other run of the same type and setting.
            for (int index = 0; index < runs.length(); index++) {
                JSONObject run = runs.optJSONObject(index);
                if (run != null) {
                    // A missing id reads as 0. The first match in array order is used, so the list
                    // order decides which run counts as previous.
                    long runId = run.optLong("id", 0);
                    if (this.activity.agentAction.equals(ActivityTypes.resolveType(run.optString("sport_type", ""), run.optString("workout_type", ""))) && run.optBoolean("indoor", false) == this.indoor && runId != this.activity.serverRunId) {
                        previousRun = run;
                        break;
                    }
                }
            }
            if (previousRun == null) {
                // No earlier run matched, so ActivityAction3 code 20 runs for the target view.
                this.activity.runOnUiThread(new ActivityAction3(this, 20, this.targetView));
                return;
            }
            StringBuilder summary = new StringBuilder(this.activity.getString(R.string.detail_last_workout_comparison));
            int previousPace = previousRun.optInt("avg_pace_s", 0);
            if (this.compareSpeed) {
                if (this.durationSeconds > 0) {
                    long previousDuration = previousRun.optLong("duration_s", 0);
                    if (previousDuration > 0) {
                        // The speed delta is this run's km/h minus the previous run's, formatted
                        // in Locale.US. It is skipped when either duration is not positive.
                        summary.append(String.format(Locale.US, this.activity.getString(R.string.workout_speed_compare), new Object[]{Double.valueOf(ActivityCatalog.speedKmh(this.distanceMeters, (long) this.durationSeconds) - ActivityCatalog.speedKmh(previousRun.optDouble("distance_m", 0.0d), previousDuration))}));
                    }
                }
            }
            if (!this.compareSpeed) {
                if (this.avgPaceSeconds > 0 && previousPace > 0) {
                    // Pace is seconds per km, so a negative delta means faster. For example, 300
                    // against 330 gives -30, shown as faster 0:30, and -90 gives 1:30.
                    int paceDelta = this.avgPaceSeconds - previousPace;
                    summary.append(paceDelta < 0 ? this.activity.getString(R.string.workout_faster) : this.activity.getString(R.string.workout_slower));
                    summary.append(Math.abs(paceDelta / 60)).append(":").append(String.format(Locale.US, "%02d", new Object[]{Integer.valueOf(Math.abs(paceDelta % 60))})).append(this.activity.getString(R.string.per_km_short));
                }
            }
            int previousHeartRate = previousRun.optInt("avg_hr", 0);
            if (this.avgHeartRate > 0 && previousHeartRate > 0) {
                int heartRateDelta = this.avgHeartRate - previousHeartRate;
                // For example, 150 against 145 gives "+5 bpm"; negative deltas carry their own
                // minus sign.
                summary.append(this.activity.getString(R.string.detail_heart_rate_perf) + (heartRateDelta >= 0 ? "+" : "") + heartRateDelta + " bpm");
            }
            // distance_m is read as an int here but as a double for the speed.
            int previousDistance = previousRun.optInt("distance_m", 0);
            if (this.distanceMeters > 0 && previousDistance > 0) {
                // For example, 5200 m against 5000 m gives "+0.20 km".
                double distanceDelta = (this.distanceMeters - previousDistance) / 1000.0d;
                summary.append(this.activity.getString(R.string.detail_distance_delta) + (distanceDelta >= 0.0d ? "+" : "") + String.format(Locale.US, "%.2f", new Object[]{Double.valueOf(distanceDelta)}) + " km");
            }
            final String summaryText = summary.toString();
            this.activity.runOnUiThread(new ActionRunnable(this, this.targetView, summaryText, 18));
        } catch (Exception e) {
            // Unreadable history: no comparison is shown.
        }
    }
}
