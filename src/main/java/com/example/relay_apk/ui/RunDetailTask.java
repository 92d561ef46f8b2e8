/*
 * Finishes work for RunDetailActivity by kind: kind 0 reports a failed cloud delete, and the
 * default kind opens the coach chat for a run. Both do nothing once isSessionAlive is false.
 * chatContext turns a local run into the plain key: value lines the chat starts with.
 */
package com.example.relay_apk.ui;

import android.widget.Toast;


import org.json.JSONObject;

public final class RunDetailTask implements Runnable {

    public final int kind;
    public final RunDetailActivity activity;
    public final String routeName;

    public RunDetailTask(RunDetailActivity activity, String routeName, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.routeName = routeName;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                RunDetailActivity activity = this.activity;
                if (activity.isSessionAlive()) {
                    // isCloudDeleting is cleared before refreshButtons so the buttons see the
                    // delete as finished; the routeName field carries the error that
                    // LabelFormatter turns into the toast text.
                    activity.isCloudDeleting = false; activity.refreshButtons();
                    Toast.makeText(activity, activity.getString(2131824045) + LabelFormatter.getErrorMessage(activity, this.routeName), 1).show();
                }
                return;
            }
            default: {
                RunDetailActivity activity = this.activity;
                if (activity.isSessionAlive() && activity.localRun != null) {
                    String currentRunId = activity.clientRunId;
                    String routeName = this.routeName;
                    // The chat opens only for the run still shown: a routeName other than
                    // clientRunId, or no localRun, drops the request.
                    if (routeName.equals(currentRunId)) {
                        // The context is a fixed lead text, an extra string only when
                        // isNonChineseLocale is true, a newline, and the run facts from
                        // chatContext.
                        String context = new StringBuilder().append(activity.getString(2131823962))
                                .append(activity.isNonChineseLocale() ? activity.getString(2131823989) : "").append("\n").append(chatContext(routeName, activity.localRun))
                                .toString();
                        activity.startActivity(SubScreenActivity.createChatIntent(activity, routeName, context, "chat", null, new JSONObject()));
                    }
                }
                return;
            }
        }
    }

    /**
     * The facts of a run the coach chat starts with: its id, sport, start, distance, duration and,
     * when known, pace, heart rate and note. Unknown values are left out.
     */
    public static String chatContext(String runId, com.example.relay_apk.db.RunEntity run) {
        StringBuilder b = new StringBuilder();
        b.append("run_id: ").append(runId);
        b.append("\nsport: ").append(run.getSportType());
        // Instant.toString gives the start in ISO-8601 form in UTC.
        b.append("\nstarted_at: ").append(java.time.Instant.ofEpochMilli(run.getStartedAtEpochMs()));
        // Locale.ROOT keeps a dot as decimal separator; 5234 meters becomes 5.234 km and prints as
        // 5.23.
        b.append("\ndistance_km: ").append(String.format(java.util.Locale.ROOT, "%.2f", run.getDistanceMeters() / 1000.0));
        b.append("\nduration_s: ").append(run.getDurationSeconds());
        if (run.getAvgPaceSecPerKm() != null) b.append("\navg_pace_s_per_km: ").append(run.getAvgPaceSecPerKm());
        if (run.getAvgHr() != null) b.append("\navg_hr: ").append(run.getAvgHr());
        if (run.getNote() != null && !run.getNote().trim().isEmpty()) b.append("\nnote: ").append(run.getNote().trim());
        return b.toString();
    }
}
