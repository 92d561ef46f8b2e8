/*
 * Reacts to a choice in the run screen's dialogs by reading RunActivity state. It then starts
 * recording, opens the chat screen with a text summary of the current run, delegates to
 * handleSecondaryChoice, or sends a stage lap intent to RunRecordingService. The summary path only
 * reads the activity's fields (activeRunKey, runOwner, runState, pause flags, workoutType,
 * adoptedPlan, indoor flags, latestSample, liveStatsView). The order of the checks alone decides
 * which status text is used.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.example.relay_apk.run.RunRecordingService;

import app.achievements.AppSupport;
import app.journey.TextJoiner;
import app.plan.PlanContext;
import app.samples.SampleFormatter;
import app.text.StringBuilders;
import app.workout.ActivityCatalog;
import app.workout.ActivityType;
import app.workout.ActivityTypes;

import org.json.JSONObject;

/**
 * Handles a dialog choice of the run screen. Mode 0 is the start dialog: the first choice starts
 * the run (during a run it opens the coach chat with the run's summary), any other one goes to
 * handleSecondaryChoice; any other mode requests a stage lap for stageId and ignores the index.
 */
public final class RunDialogClickListener5 implements DialogInterface.OnClickListener {
    /**
     * 0 selects the start dialog behaviour, and any other value sends the stage lap request.
     */
    public final int mode;
    public final RunActivity activity;
    /**
     * Used in both modes: as the chat intent's second argument in mode 0 and as the "stage_id"
     * extra otherwise.
     */
    public final String stageId;

    public RunDialogClickListener5(RunActivity activity, String stageId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.stageId = stageId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int index) {
        switch (mode) {
            case 0: {
                RunActivity activity = this.activity;
                if (index == 0) {
                    // Before the run, the first choice starts it (the start dialog). During a run it
                    // is ignored when runOwner is null or not the current user.
                    if (activity.activeRunKey == null && activity.canStartRun()) {
                        activity.startRecording();
                    } else if (activity.activeRunKey != null) {
                        String runOwner = activity.runOwner;
                        if (runOwner != null && AppSupport.isCurrentUser(activity.planCache, runOwner)) {
                            // activityType is derived once from workoutType and feeds both the
                            // localized type name and SampleFormatter.
                            String activityType = ActivityTypes.fromFreeKey(activity.workoutType);
                            // The owner is checked again before the summary is built.
                            String currentOwner = activity.runOwner;
                            String state;
                            // If the re-read owner is null, the else branch still builds the full
                            // summary. Only a non-null owner that is not the current user yields
                            // the fixed text.
                            if (currentOwner != null && !AppSupport.isCurrentUser(activity.planCache, currentOwner)) {
                                state = "\u5f53\u524d\u8fd0\u52a8\u8d44\u6599\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u786e\u8ba4\u672c\u4eba\u8fd0\u52a8\u3002";
                            } else {
                                StringBuilder builder = new StringBuilder("\u8fd0\u52a8\u7c7b\u578b\uff1a")
                                        .append(ActivityTypes.localizedNameZh(activityType)).append("\uff1b\u72b6\u6001\uff1a");
                                String runState = activity.runState;
                                String status;
                                // Status checks run in this order: starting, then paused, then a
                                // followed route, then an adopted plan while running, then the
                                // activity catalog.
                                if ("starting".equals(runState)) {
                                    status = "\u6b63\u5728\u786e\u8ba4\u672c\u673a\u8bb0\u5f55\u2026";
                                } else if ("paused".equals(runState)) {
                                    // A manual pause wins over restoredPaused, which wins over
                                    // autoPaused. For example, isManualPause false, restoredPaused
                                    // true and autoPaused true give the restoredPaused text.
                                    if (activity.isManualPause()) {
                                        status = "\u5df2\u6682\u505c \u00b7 \u70b9\u51fb\u7ee7\u7eed\u8bb0\u5f55";
                                    } else if (activity.restoredPaused) {
                                        status = "\u5df2\u6062\u590d\u5230\u6682\u505c \u00b7 \u70b9\u51fb\u7ee7\u7eed\u8bb0\u5f55";
                                    } else if (activity.autoPaused) {
                                        status = "\u81ea\u52a8\u6682\u505c \u00b7 \u79fb\u52a8\u540e\u7ee7\u7eed";
                                    } else {
                                        status = "\u5df2\u6682\u505c";
                                    }
                                } else {
                                    // A non-empty follow_route_name intent extra wins over the
                                    // plan and catalog texts in any state except starting and
                                    // paused. The route name is wrapped in two fixed strings and
                                    // followed by the localized type name.
                                    String followRouteName = activity.getIntent().getStringExtra("follow_route_name");
                                    if (followRouteName != null && !followRouteName.isEmpty()) {
                                        status = StringBuilders.of("\u8ddf\u7740\u300c", followRouteName, "\u300d")
                                                .append(ActivityTypes.localizedNameZh(ActivityTypes.fromFreeKey(activity.workoutType))).toString();
                                    } else {
                                        boolean running = "running".equals(runState);
                                        PlanContext plan;
                                        // An adopted plan is used only while runState is
                                        // "running". The text depends on whether its stage list is
                                        // empty, and in indoorMode a prefix chosen by isIndoorBike
                                        // goes in front.
                                        if (running && (plan = (PlanContext) activity.adoptedPlan) != null) {
                                            if (plan.stages.isEmpty()) {
                                                status = "\u6309\u5df2\u91c7\u7528\u8ba1\u5212\u8bad\u7ec3";
                                            } else {
                                                status = "\u6309\u5df2\u91c7\u7528\u9636\u6bb5\u8bad\u7ec3";
                                            }
                                            if (activity.indoorMode) {
                                                status = (activity.isIndoorBike() ? "\u9a91\u884c\u53f0 \u00b7 " : "\u8dd1\u6b65\u673a \u00b7 ").concat(status);
                                            }
                                        } else {
                                            // type is looked up by workoutType and read for its
                                            // subtitle, key or description further down. Rower is
                                            // tested before bike, and bike before the generic
                                            // indoorMode, so an activity matching both rower and
                                            // bike gets the rower text.
                                            ActivityType type = ActivityCatalog.findActivity(activity.workoutType);
                                            if (activity.isIndoorRower()) {
                                                status = "\u5ba4\u5185\u5212\u8239\u673a \u00b7 \u5212\u9891 / 500\u7c73\u914d\u901f / \u529f\u7387 / \u5fc3\u7387";
                                            } else if (activity.isIndoorBike()) {
                                                status = "\u5ba4\u5185\u9a91\u884c\u53f0 \u00b7 \u901f\u5ea6 / \u8e0f\u9891 / \u529f\u7387 / \u5fc3\u7387";
                                            } else if (activity.indoorMode) {
                                                if ("running".equals(runState)) {
                                                    status = "\u8dd1\u6b65\u673a \u00b7 ".concat(type.subtitle);
                                                } else {
                                                    status = ActivityCatalog.describe(type.key, true);
                                                }
                                            } else if ("running".equals(runState) && "free_ride".equals(activity.workoutType)) {
                                                status = "\u6237\u5916\u8bb0\u5f55 \u00b7 \u5b9e\u65f6\u901f\u5ea6 / \u8ddd\u79bb / \u5fc3\u7387";
                                            } else if ("running".equals(runState)) {
                                                status = type.subtitle;
                                            } else {
                                                status = type.description;
                                            }
                                        }
                                    }
                                }
                                // The summary is the type and status line, then either a fixed
                                // sentence used when latestSample is null or a newline with
                                // SampleFormatter's description of latestSample. Next comes the
                                // live stats text on its own line when that view exists, then a
                                // closing fixed sentence.
                                state = TextJoiner.appendBoth(builder.append(status)
                                        .append(activity.latestSample == null ? "\uff1b\u5c1a\u65e0\u672c\u573a\u91c7\u6837\u3002"
                                        : "\n" + SampleFormatter.describe(activityType, activity.latestSample)),
                                        activity.liveStatsView == null ? "" : "\n" + activity.liveStatsView.getText(),
                                        "\n\u5730\u5f62\u4e0e\u4f53\u611f\u9700\u672c\u4eba\u786e\u8ba4\uff0c\u73b0\u6709\u6570\u636e\u4e0d\u80fd\u5224\u65ad\u9053\u8def\u53ef\u901a\u884c\u6027\u3002");
                            }
                            String activeRunKey = activity.activeRunKey;
                            JSONObject context = activity.buildRunContext();
                            // The chat opens with the literal "during", the run key read just
                            // above and a fresh JSON object from buildRunContext. The fixed text
                            // from the owner re-check is sent the same way.
                            activity.startActivity(SubScreenActivity.createChatIntent(activity, this.stageId, state, "during", activeRunKey, context));
                        }
                    }
                } else {
                    // Any index other than 0 ends up here, whether or not a run is active.
                    activity.handleSecondaryChoice();
                }
                return;
            }
            default: {
                RunActivity activity = this.activity;
                // The dialog index is ignored. An intent with action fpsr.run.STAGE_LAP and the
                // stage id under "stage_id" goes to RunRecordingService through startService.
                activity.startService(new Intent(activity, RunRecordingService.class).setAction("fpsr.run.STAGE_LAP").putExtra("stage_id", this.stageId));
                return;
            }
        }
    }
}
