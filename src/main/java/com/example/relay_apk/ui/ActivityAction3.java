/*
 * Runs one UI or storage step chosen by an action number, with the affected activity or callback
 * as target and a result, error or input whose type depends on the action as argument. run() casts
 * both according to the number and performs that branch's step. Most branches first check that the
 * activity, session, account or request is still current, so a result that arrives after the
 * screen moved on is dropped or released. Branches 9 and 14 do store or file work and pass their
 * UI follow-ups to runOnUiThread; branch 9 reports its failures by posting a new instance with
 * action 8.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.relay_apk.analytics.Analytics;
import com.google.android.material.button.MaterialButton;

import androidx.appcompat.app.e_2;

import coach.CoachPayloads;
import compat.ColorResolver;
import app.journey.ActionClickListener;
import app.ui.dialog.DialogBuilder;
import app.compat.ContentInfoCompat;
import app.i18n.LanguageStrings;
import app.workout.CoachHelpers;
import locale.AppHolder;
import app.jalvenor.JalvenorSummary;
import app.route.Route;
import app.route.RouteUtils;
import app.route.RouteStore;
import com.example.relay_apk.run.RunRecordingService;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实现 Runnable 的动作分发器:构造时保存动作编号、目标和参数,run 时按编号执行对应的界面动作。
 */
public final class ActivityAction3 implements Runnable {
    /**
     * Selects the branch in run(): values 0 through 28 each have their own case, and any other
     * value falls to the default branch.
     */
    public final int action;
    /**
     * Its runtime type must match what the chosen action casts it to: an activity, or a callback
     * object whose activity, target or host field is read.
     */
    public final Object target;
    /**
     * The payload for the action, such as an error string, a JSON result, a Route, a Uri, a view
     * or a nested Runnable. Its expected type differs per action.
     */
    public final Object argument;

    /**
     * Parameters come in the order target, action, argument, which differs from the field order.
     * Branch 9 uses it as new ActivityAction3(activity, 8, e).
     */
    public ActivityAction3(Object target, int action, Object argument) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    /**
     * No cast is checked beforehand, so a target or argument of the wrong type for the action
     * number throws ClassCastException when this runs.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        switch (action) {
            // The argument is an error string from the plan request. It is matched by substring,
            // with the revision-conflict check first, so a message containing both markers takes
            // the reload path.
            case 0: {
                String error = (String) argument;
                CoachPlanBuilderActivity activity = ((CoachPlanCallback) target).activity;
                if (error.contains("draft_revision_conflict")) {
                    // 草稿版本冲突:丢弃待采用的草稿并重新加载
                    String draftId = activity.draftPlan == null ? null : activity.draftPlan.planId;
                    // The plan id is read before draftPlan is cleared, because the id would be
                    // lost after clearing. When no draft plan existed, loadDraft receives null.
                    activity.draft = null;
                    activity.draftPlan = null;
                    activity.offlineNote = "\u8349\u7a3f\u7248\u672c\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u6838\u5bf9\u5168\u90e8\u5c55\u793a\u5468\u5b89\u6392\u540e\u518d\u91c7\u7528\u3002";
                    activity.loadDraft(draftId, false);
                } else if (error.contains("coach_plan_load_changed")) {
                    // Records adoptLoadChanged, then fails with the same code 4 and described
                    // error as the fallback branch, but without the appended retry hint.
                    activity.adoptLoadChanged = true;
                    activity.failWith(4, CoachPlanBuilderActivity.describeError(activity, error));
                } else {
                    // The generic failure appends a fixed hint after the described error text.
                    activity.failWith(4, CoachPlanBuilderActivity.describeError(activity, error)
                            + " \u82e5\u8bf7\u6c42\u5df2\u7ecf\u5230\u8fbe\u670d\u52a1\u7aef\uff0c\u8bf7\u7528\u540c\u4e00\u64cd\u4f5c\u7f16\u53f7\u91cd\u8bd5\u6838\u5bf9\u3002");
                }
                break;
            }
            case 1: {
                CoachPlanBuilderActivity activity = ((CoachPlanCallback) target).activity;
                // Stores the JSON argument as the activity's preview before re-rendering.
                activity.preview = (JSONObject) argument;
                activity.renderPreview();
                break;
            }
            case 2: {
                // Here the target is an AsyncCallback, and its target field holds the activity.
                // The described error is reported with code 6, wrapped between two fixed messages.
                CoachPlanBuilderActivity activity = (CoachPlanBuilderActivity) ((AsyncCallback) target).target;
                activity.failWith(6, "\u670d\u52a1\u7aef\u8349\u7a3f\u5220\u9664\u672a\u786e\u8ba4\uff1a"
                        + CoachPlanBuilderActivity.describeError(activity, (String) argument)
                        + " \u8349\u7a3f\u4ecd\u53ef\u6062\u590d\uff0c\u53ef\u91cd\u8bd5\u3002");
                break;
            }
            case 3: {
                EditText[] fields = (EditText[]) argument;
                CompanionCoachActivity activity = (CompanionCoachActivity) target;
                try {
                    // Reads exactly the first five fields. An array shorter than five throws
                    // ArrayIndexOutOfBoundsException, which the catch turns into
                    // IllegalArgumentException carrying only the message.
                    String[] answers = new String[5];
                    for (int i = 0; i < 5; i++) {
                        answers[i] = fields[i].getText().toString();
                    }
                    // Each call builds a fresh UUID and the current Instant, so two submissions of
                    // the same answers produce payloads with different ids.
                    activity.queue("POST", "/coach/readiness",
                            CoachPayloads.readiness(UUID.randomUUID().toString(), Instant.now(), answers));
                } catch (Exception e) {
                    throw new IllegalArgumentException(e.getMessage());
                }
                break;
            }
            case 4: {
                FullscreenMapActivity activity = (FullscreenMapActivity) target;
                // A finishing or destroyed map screen ignores the loaded route.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // A pending map error takes priority: the route is neither set nor fitted
                    // while mapError() returns a value.
                    String error = activity.mapError();
                    if (error != null) {
                        activity.showError(error);
                    } else {
                        activity.mapView.setReferenceRoute((Route) argument);
                        // Fitting runs after setReferenceRoute so that it works on the route just
                        // set.
                        activity.fitRoute();
                    }
                }
                break;
            }
            case 5: {
                ContentInfoCompat callback = (ContentInfoCompat) target;
                InviteSummary stats = (InviteSummary) argument;
                InviteActivity activity = (InviteActivity) callback.getTarget();
                // The requestGate check drops responses to an older request, so only the latest
                // token updates the code and summary.
                if (!activity.isFinishing() && !activity.isDestroyed()
                        && activity.requestGate.isCurrent(activity.requestToken)) {
                    activity.inviteCode = stats.code;
                    ((TextView) activity.findViewById(2131231223)).setText(stats.code);
                    TextView summaryView = (TextView) activity.findViewById(2131231228);
                    String summary;
                    // With a positive invitee count, each text fragment is translated separately
                    // and both numbers are appended untranslated. For example, 3 invitees and 2
                    // rewards give prefix, 3, middle, 2, suffix. A count of zero or below shows a
                    // single fixed message.
                    if (stats.inviteesCount > 0) {
                        StringBuilder builder = new StringBuilder()
                                .append(LanguageStrings.translate(AppHolder.app, "\u5df2\u9080\u8bf7 ")).append(stats.inviteesCount)
                                .append(LanguageStrings.translate(AppHolder.app, " \u4f4d\u597d\u53cb \u00b7 \u5df2\u53d1\u653e "))
                                .append(stats.rewardsGranted);
                        summary = builder.append(LanguageStrings.translate(AppHolder.app, " \u6b21\u5956\u52b1")).toString();
                    } else {
                        summary = LanguageStrings.translate(AppHolder.app,
                                "\u8fd8\u6ca1\u9080\u8bf7\u8fc7\u597d\u53cb \u00b7 \u5feb\u628a\u7801\u53d1\u51fa\u53bb");
                    }
                    summaryView.setText(summary);
                }
                break;
            }
            case 6: {
                NutritionSaveCallback callback = (NutritionSaveCallback) target;
                JSONObject result = (JSONObject) argument;
                NutritionConfirmActivity activity = (NutritionConfirmActivity) callback.target;
                // Results arriving after the session ended are ignored.
                if (activity.isSessionActive()) {
                    // optLong returns 0 when "id" is missing or not numeric, so a missing, zero or
                    // negative id goes to callback.onError("bad json") instead of counting as a
                    // save.
                    if (result.optLong("id") <= 0L) {
                        callback.onError("bad json");
                    } else {
                        // RESULT_OK is set before finish() so the calling activity receives it.
                        activity.setResult(Activity.RESULT_OK);
                        Toast.makeText(activity,
                                LanguageStrings.translate(AppHolder.app, "\u9910\u98df\u5df2\u4fdd\u5b58"), Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                }
                break;
            }
            case 7: {
                NutritionSaveCallback callback = (NutritionSaveCallback) target;
                String error = (String) argument;
                NutritionConfirmActivity activity = (NutritionConfirmActivity) callback.target;
                if (activity.isSessionActive()) {
                    // Both buttons are re-enabled first. The check below may then disable retry
                    // again for errors that retrying cannot fix.
                    activity.retryButton.setEnabled(true);
                    activity.backButton.setEnabled(true);
                    // Messages are picked in this order: "401" or "owner changed", then "410",
                    // then "409", and otherwise a generic unconfirmed-save message. For example,
                    // "HTTP 409" gets the 409 text, while a string containing both "401" and "410"
                    // gets the login text.
                    activity.hintView.setText(!error.contains("401") && !error.contains("owner changed")
                            ? error.contains("410")
                            ? LanguageStrings.translate(AppHolder.app,
                            "\u8be5\u8bb0\u5f55\u5df2\u7ecf\u5220\u9664\uff0c\u91cd\u8bd5\u4e0d\u4f1a\u91cd\u65b0\u521b\u5efa\u3002\u8bf7\u8fd4\u56de\u67e5\u770b\u3002")
                            : error.contains("409")
                            ? LanguageStrings.translate(AppHolder.app,
                            "\u8fd9\u6b21\u63d0\u4ea4\u4e0e\u539f\u8bb0\u5f55\u4e0d\u4e00\u81f4\uff0c\u8bf7\u8fd4\u56de\u67e5\u770b\u539f\u8bb0\u5f55\u3002")
                            : LanguageStrings.translate(AppHolder.app,
                            "\u672a\u786e\u8ba4\u4fdd\u5b58\u7ed3\u679c\u3002\u53ef\u91cd\u8bd5\u540c\u4e00\u6761\u8bb0\u5f55\uff0c\u6216\u8fd4\u56de\u4eca\u65e5\u8bb0\u5f55\u68c0\u67e5\u3002")
                            : LanguageStrings.translate(AppHolder.app,
                            "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u8fd4\u56de\u540e\u91cd\u65b0\u767b\u5f55\u3002"));
                    // 这些错误重试无效,禁用保存按钮
                    if (error.contains("410") || error.contains("409") || error.contains("401")) {
                        // Only the 410, 409 and 401 markers disable retry. An error containing
                        // just "owner changed" leaves it enabled.
                        activity.retryButton.setEnabled(false);
                    }
                }
                break;
            }
            case 8: {
                OfflineMapsActivity activity = (OfflineMapsActivity) target;
                Exception error = (Exception) argument;
                // Shows the exception's message, or a translated fallback when getMessage() is
                // null. Nothing is shown once the account is no longer active.
                if (activity.isAccountActive()) {
                    activity.statusView.setText(error.getMessage() == null
                            ? LanguageStrings.translate(AppHolder.app, "\u5730\u56fe\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
                            : error.getMessage());
                }
                break;
            }
            case 9: {
                // The task receives a RouteStore bound to the activity's current accountKey. On
                // success, the local map list reload is posted to the UI thread.
                IoHandler task = (IoHandler) argument;
                OfflineMapsActivity activity = (OfflineMapsActivity) target;
                try {
                    // When the account is no longer active, neither the task nor the reload runs.
                    if (activity.isAccountActive()) {
                        task.handle(new RouteStore(activity, activity.accountKey));
                        activity.runOnUiThread(activity::loadLocalMaps);
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown while building the RouteStore, is shown
                    // through action 8 on the UI thread.
                    activity.runOnUiThread(new ActivityAction3(activity, 8, e));
                }
                break;
            }
            case 10: {
                NutritionSaveCallback callback = (NutritionSaveCallback) target;
                // The callback's target is an OnboardingActivity here. The argument string is
                // shown as a long toast only while the session is valid.
                OnboardingActivity activity = (OnboardingActivity) callback.target;
                if (activity.isSessionValid()) {
                    Toast.makeText(activity, (String) argument, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 11: {
                PlanCallback callback = (PlanCallback) target;
                JSONObject plan = (JSONObject) argument;
                PlanIntakeActivity activity = (PlanIntakeActivity) callback.host;
                // Stale responses, whose token is no longer current, are ignored, so no analytics,
                // toast or navigation happens for them.
                if (activity.requestGate.isCurrent(activity.requestToken)) {
                    // Keys and values alternate in the array. The loop steps by two while i + 1 <
                    // length, so these four entries become two properties, and an odd trailing key
                    // would be skipped.
                    String[] pairs = new String[4];
                    pairs[0] = "preset_key";
                    pairs[1] = activity.preset.optString("key");
                    pairs[2] = "weeks";
                    // weeks_total defaults to 0 and is recorded as a string, for example "12" or
                    // "0".
                    pairs[3] = String.valueOf(plan.optInt("weeks_total", 0));
                    // 按键值对组装埋点属性,出错即停止
                    JSONObject properties = new JSONObject();
                    for (int i = 0; i + 1 < pairs.length; i += 2) {
                        try {
                            properties.put(pairs[i], pairs[i + 1]);
                        } catch (Exception e) {
                            // A failed put stops adding the remaining pairs, but tracking still
                            // goes ahead with whatever properties were added.
                            break;
                        }
                    }
                    Analytics.track(activity, "plan_preset_started", properties);
                    Toast.makeText(activity,
                            LanguageStrings.translate(AppHolder.app, "\u8ba1\u5212\u5df2\u751f\u6210 \u00b7 ")
                            + plan.optInt("weeks_total", 0) + LanguageStrings.translate(AppHolder.app, " \u5468"),
                            Toast.LENGTH_LONG).show();
                    // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainShellActivity in the task has
                    // the activities above it removed. This screen is then finished.
                    Intent intent = new Intent(activity, MainShellActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                }
                break;
            }
            case 12: {
                JalvenorEditorActivity activity = (JalvenorEditorActivity) target;
                PhotoThumbnail snapshot = (PhotoThumbnail) argument;
                // 仅接受当前这一轮加载的结果,过期结果直接释放
                if (activity.isSessionCurrent() && snapshot.id == activity.getGeneration()) {
                    // While not resumed, only the newest result is kept pending, and any one it
                    // replaces has its bitmap recycled first, so at most one pending bitmap is
                    // held. A resumed editor applies the result straight away.
                    if (!activity.getResumed()) {
                        PhotoThumbnail previous = activity.getPendingResult();
                        if (previous != null) {
                            previous.recycleBitmap();
                        }
                        activity.setPendingResult(snapshot);
                    } else {
                        activity.applyLoadResult(snapshot);
                    }
                } else {
                    snapshot.recycleBitmap();
                }
                break;
            }
            case 13: {
                JalvenorLibraryActivity activity = (JalvenorLibraryActivity) target;
                // Views and the items list are cleared before rebuilding, so repeated deliveries
                // do not duplicate cards. Nothing in this branch adds to items afterwards.
                activity.contentLayout.removeAllViews();
                activity.items.clear();
                List<JalvenorSummary> entries = (List<JalvenorSummary>) argument;
                // An empty list shows emptyText and builds no cards.
                activity.emptyText.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                for (JalvenorSummary entry : entries) {
                    String title;
                    if (entry.corrupted) {
                        // A corrupted entry's title is a format resource filled with the first 8
                        // characters of its id. An id shorter than 8 characters throws
                        // StringIndexOutOfBoundsException.
                        title = activity.getString(2131824338, entry.id.substring(0, 8));
                    } else {
                        title = entry.title;
                    }
                    LinearLayout card = new LinearLayout(activity);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14));
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(ColorResolver.getColor(activity, 2131034917));
                    background.setCornerRadius(activity.dp(16));
                    card.setBackground(background);
                    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    cardParams.bottomMargin = activity.dp(12);
                    activity.contentLayout.addView(card, cardParams);
                    TextView titleView = new TextView(activity);
                    titleView.setText(title);
                    titleView.setTextSize(19.0F);
                    titleView.setTextColor(ColorResolver.getColor(activity, 2131034925));
                    titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                    card.addView(titleView);
                    TextView detailView = new TextView(activity);
                    boolean damaged = entry.corrupted;
                    // Corrupted entries get a fixed detail string. Others format one of two
                    // resource strings chosen by hasPhoto, the point count, and the time, read as
                    // epoch milliseconds, in short date-time style.
                    detailView.setText(damaged ? activity.getString(2131824337)
                            : activity.getString(2131824351, activity.getString(entry.hasPhoto ? 2131824357 : 2131824356),
                            Integer.valueOf(entry.pointCount), dateFormat.format(new Date(entry.time))));
                    detailView.setTextSize(13.0F);
                    detailView.setTextColor(ColorResolver.getColor(activity, 2131034926));
                    detailView.setPadding(0, activity.dp(8), 0, activity.dp(10));
                    card.addView(detailView);
                    // Corrupted entries get no open button but still get a delete button. The
                    // listener's last argument distinguishes open (1) from delete (0).
                    if (!damaged) {
                        View openButton = activity.addButton(card, 2131824352);
                        openButton.setContentDescription(activity.getString(2131824353, title));
                        openButton.setOnClickListener(new JalvenorClickListener(activity, entry, 1));
                    }
                    MaterialButton deleteButton = activity.addButton(card, 2131824342);
                    // A tint of 0 is fully transparent ARGB, so together with the 1dp stroke the
                    // delete button is drawn as an outline.
                    deleteButton.setBackgroundTintList(ColorStateList.valueOf(0));
                    deleteButton.setStrokeWidth(activity.dp(1));
                    deleteButton.setStrokeColor(ColorStateList.valueOf(ColorResolver.getColor(activity, 2131034235)));
                    deleteButton.setContentDescription(activity.getString(2131824347, title));
                    deleteButton.setOnClickListener(new JalvenorClickListener(activity, entry, 0));
                }
                // Busy state ends only after every card has been added.
                activity.setBusy(false);
                // A second pass counts corrupted entries for the status line. For example, 5
                // entries with 2 corrupted use the second format with 3 and 2, while 5 entries
                // with none corrupted use the first format with 5.
                int damagedCount = 0;
                for (JalvenorSummary entry : entries) {
                    if (entry.corrupted) {
                        damagedCount++;
                    }
                }
                activity.statusText.setText(damagedCount == 0
                        ? activity.getString(2131824339, Integer.valueOf(entries.size()))
                        : activity.getString(2131824340, Integer.valueOf(entries.size() - damagedCount),
                        Integer.valueOf(damagedCount)));
                break;
            }
            case 14: {
                Uri uri = (Uri) argument;
                RouteLibraryActivity activity = (RouteLibraryActivity) target;
                // try-with-resources closes the stream on every path. A null stream becomes an
                // IOException, so it is reported like any other read failure.
                try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                    if (stream == null) {
                        throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u6587\u4ef6");
                    }
                    // Scope validity is checked before parsing, after parsing and after saving, so
                    // an activity that goes away at any point stops the import.
                    if (activity.isScopeValid()) {
                        Route route = RouteUtils.parseGpx(stream);
                        if (activity.isScopeValid()) {
                            RouteStore store = activity.routeStore();
                            // The id returned by saveNew is kept so that a save completed after
                            // the screen closed can be deleted again.
                            String id = store.saveNew(route);
                            // 保存期间界面已关闭时撤销这次导入
                            if (!activity.isScopeValid()) {
                                store.delete(id);
                            } else {
                                // Once the saved route is kept, RouteLibraryTask with code 2 is
                                // posted to the UI thread.
                                activity.runOnUiThread(new RouteLibraryTask(activity, 2));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Open, parse and save failures all end here and go to postError.
                    activity.postError(e);
                }
                break;
            }
            case 15: {
                RouteLibraryActivity activity = (RouteLibraryActivity) target;
                Exception error = (Exception) argument;
                // Errors are shown only while the scope is still valid. Otherwise the importing
                // and reloadBlocked flags are left unchanged.
                if (activity.isScopeValid()) {
                    // reloadBlocked is set from the importing flag before importing is cleared. Reversing
                    // these two lines would lose it.
                    if (activity.importing) {
                        activity.reloadBlocked = true;
                    }
                    activity.importing = false;
                    // Falls back to a translated generic message when the exception has no
                    // message.
                    activity.statusView.setText(error.getMessage() == null
                            ? LanguageStrings.translate(AppHolder.app,
                            "\u672c\u5730\u8def\u7ebf\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
                            : error.getMessage());
                }
                break;
            }
            case 16: {
                RouteNavigationActivity activity = (RouteNavigationActivity) target;
                // 指令回执超时:仅处理仍在等待的那条指令
                if (((String) argument).equals(activity.pendingCommandId)) {
                    // The pending id is cleared before updateControls so that the controls are
                    // refreshed with no command pending.
                    activity.pendingCommandId = null;
                    activity.updateControls();
                    activity.statusText.setText(LanguageStrings.translate(AppHolder.app,
                            "\u5c1a\u672a\u6536\u5230\u6307\u4ee4\u56de\u6267\uff0c\u8bf7\u6838\u5bf9\u5f53\u524d\u5bfc\u822a\u76ee\u6807\u540e\u91cd\u8bd5"));
                    // elapsedRealtime is monotonic, so wall-clock changes do not shift the window.
                    // For example, a timeout at 100000 ms sets retryAfter to 106000.
                    activity.retryAfter = SystemClock.elapsedRealtime() + 6000L;
                }
                break;
            }
            case 17: {
                RouteStore store = (RouteStore) target;
                String id = (String) argument;
                try {
                    // Only IOException from the delete is swallowed. Any other exception
                    // propagates out of run().
                    store.delete(id);
                } catch (IOException e) {
                    // 删除失败时忽略
                }
                break;
            }
            case 18: {
                RunActivity activity = (RunActivity) target;
                // Acts only while the screen is still waiting for a start. It resets only when no
                // recording is running and no run id is found for the argument, meaning the start
                // never took effect.
                if (activity.awaitingStart) {
                    if (!CoachHelpers.isRecording() && RunRecordingService.findRunId((String) argument) == null) {
                        activity.showMessage(activity.getString(2131825089));
                        activity.resetStart();
                    }
                }
                break;
            }
            case 19: {
                RunStartCallback callback = (RunStartCallback) target;
                // Does nothing once the callback is no longer active. Otherwise it clears
                // submitting, refreshes the buttons, explicitly re-enables start, and shows the
                // error as a long toast.
                if (callback.isActive()) {
                    RunActivity activity = callback.activity;
                    activity.submitting = false;
                    activity.refreshButtons();
                    activity.startButton.setEnabled(true);
                    Toast.makeText(activity, (String) argument, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 20: {
                RunAnalysisCallback callback = (RunAnalysisCallback) target;
                // Hides the TextView passed as the argument, but only while the analysis session
                // is alive.
                if (callback.activity.isSessionAlive()) {
                    ((TextView) argument).setVisibility(View.GONE);
                }
                break;
            }
            case 21: {
                RunGroupCallback callback = (RunGroupCallback) target;
                // Unlike most branches, there is no liveness check here. The error string is
                // prefixed with a fixed label and passed to showMessage.
                String message = "\u52a0\u8f7d\u5931\u8d25:" + (String) argument;
                callback.activity.showMessage(message);
                break;
            }
            case 22: {
                RunGroupCallback callback = (RunGroupCallback) target;
                JSONArray groups = (JSONArray) argument;
                RunGroupActivity activity = callback.activity;
                // The container is emptied before rebuilding. An empty array shows a message
                // instead of cards.
                activity.groupListContainer.removeAllViews();
                if (groups.length() == 0) {
                    activity.showMessage("\u8fd8\u6ca1\u52a0\u5165\u4efb\u4f55\u8dd1\u56e2\u3002\n\u521b\u5efa\u4e00\u4e2a,\u6216\u95ee\u670b\u53cb\u8981\u9080\u8bf7\u7801\u3002");
                } else {
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject group = groups.optJSONObject(i);
                        // Array entries that are not JSON objects are skipped without a card.
                        if (group == null) {
                            continue;
                        }
                        ViewGroup list = activity.groupListContainer;
                        LinearLayout card = new LinearLayout(activity);
                        card.setOrientation(LinearLayout.VERTICAL);
                        card.setPadding(activity.dp(16.0F), activity.dp(14.0F), activity.dp(16.0F), activity.dp(14.0F));
                        card.setBackgroundResource(2131165312);
                        card.setClickable(true);
                        card.setFocusable(true);
                        // Tapping a card passes the group JSON to ActionClickListener with code
                        // 11.
                        card.setOnClickListener(new ActionClickListener(activity, 11, group));
                        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        cardParams.bottomMargin = activity.dp(10.0F);
                        card.setLayoutParams(cardParams);
                        LinearLayout header = new LinearLayout(activity);
                        header.setOrientation(LinearLayout.HORIZONTAL);
                        header.setGravity(Gravity.CENTER_VERTICAL);
                        TextView nameView = new TextView(activity);
                        nameView.setText(group.optString("name", "(no name)"));
                        nameView.setTextColor(ColorResolver.getColor(activity, 2131034925));
                        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                        nameView.setTypeface(null, Typeface.BOLD);
                        // A width of 0 with weight 1 makes the name take all remaining width,
                        // which pushes the role label to the end of the row.
                        header.addView(nameView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                        TextView roleView = new TextView(activity);
                        // Only the exact role "coach" selects the first label and color. A missing
                        // or any other role gets the second pair.
                        boolean isCoach = "coach".equals(group.optString("role"));
                        roleView.setText(LanguageStrings.translate(AppHolder.app, isCoach ? "\u6559\u7ec3" : "\u6210\u5458"));
                        roleView.setTextColor(ColorResolver.getColor(activity, isCoach ? 2131034137 : 2131034927));
                        roleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0F);
                        // The "tnum" font feature asks for tabular, equal-width digits.
                        roleView.setFontFeatureSettings("tnum");
                        header.addView(roleView);
                        card.addView(header);
                        String description = group.optString("description", "");
                        // A missing or empty description adds no view, so the card holds only its
                        // header.
                        if (!description.isEmpty()) {
                            TextView descriptionView = new TextView(activity);
                            descriptionView.setText(description);
                            descriptionView.setTextColor(ColorResolver.getColor(activity, 2131034927));
                            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
                            LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            descriptionParams.topMargin = activity.dp(4.0F);
                            card.addView(descriptionView, descriptionParams);
                        }
                        list.addView(card);
                    }
                }
                break;
            }
            case 23: {
                RunGroupCallback callback = (RunGroupCallback) target;
                // getMessage() may be null, and string concatenation then appends "null" after the
                // prefix.
                String message = "\u52a0\u8f7d\u5931\u8d25:" + ((Exception) argument).getMessage();
                callback.activity.showMessage(message);
                break;
            }
            case 24: {
                RunGroupCallback callback = (RunGroupCallback) target;
                JSONObject group = (JSONObject) argument;
                RunGroupActivity activity = callback.activity;
                // A group without "id" yields 0, which is passed on to the invite listener.
                long groupId = group.optLong("id", 0L);
                // Invite rights come from "my_role" on the group, while each member's tag comes
                // from that member's own "role".
                boolean isCoach = "coach".equals(group.optString("my_role"));
                JSONArray members = group.optJSONArray("members");
                StringBuilder builder = new StringBuilder();
                builder.append(group.optString("description", ""));
                builder.append("\n\n\u6210\u5458 (");
                // The count uses the full array length, including entries that are not objects.
                // For example, 3 entries with one non-object show 3 in the header but list 2
                // lines. A missing array shows 0.
                builder.append(members != null ? members.length() : 0);
                builder.append("):\n");
                if (members != null) {
                    for (int i = 0; i < members.length(); i++) {
                        JSONObject member = members.optJSONObject(i);
                        if (member != null) {
                            String roleTag = "coach".equals(member.optString("role")) ? "[\u6559\u7ec3] " : "";
                            builder.append("\u2022 ");
                            builder.append(roleTag);
                            builder.append(member.optString("display_name", "(?)"));
                            builder.append("\n");
                        }
                    }
                }
                DialogBuilder dialog = new DialogBuilder(activity);
                ((e_2) dialog.params).d = group.optString("name", "\u8dd1\u56e2");
                ((e_2) dialog.params).f = builder.toString();
                // The close button has a null listener, so it only dismisses the dialog.
                dialog.setNegativeButton(LanguageStrings.translate(AppHolder.app, "\u5173\u95ed"), null);
                // 只有教练可以生成邀请码
                if (isCoach) {
                    dialog.setPositiveButton(LanguageStrings.translate(AppHolder.app, "\u751f\u6210\u9080\u8bf7\u7801"),
                            new GroupInviteDialogListener(activity, groupId, 0));
                }
                dialog.show();
                break;
            }
            case 25: {
                RunGroupCallback callback = (RunGroupCallback) target;
                String error = (String) argument;
                Toast.makeText(callback.activity, LanguageStrings.translate(AppHolder.app, "\u521b\u5efa\u5931\u8d25:") + error,
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 26: {
                RunGroupCallback callback = (RunGroupCallback) target;
                String error = (String) argument;
                Toast.makeText(callback.activity, LanguageStrings.translate(AppHolder.app, "\u52a0\u5165\u5931\u8d25:") + error,
                        Toast.LENGTH_SHORT).show();
                break;
            }
            case 27: {
                RunGroupCallback callback = (RunGroupCallback) target;
                JSONObject result = (JSONObject) argument;
                // Either outcome shows a short toast and then reloads the groups.
                String message = result.optBoolean("already_member") ? "\u5df2\u662f\u6210\u5458" : "\u52a0\u5165\u6210\u529f";
                Toast.makeText(callback.activity, LanguageStrings.translate(AppHolder.app, message), Toast.LENGTH_SHORT).show();
                callback.activity.loadGroups();
                break;
            }
            case 28: {
                // getTop() is relative to the view's parent, so the scroll target lines up when
                // that parent is the ScrollView's scrolled child.
                int top = ((View) argument).getTop();
                ((ScrollView) target).smoothScrollTo(0, top);
                break;
            }
            default: {
                // Any action number without its own case lands here. The target must be a
                // SaveRunActivity, and the argument Runnable runs synchronously on this thread
                // only while its session is active.
                if (((SaveRunActivity) target).isSessionActive()) {
                    ((Runnable) argument).run();
                }
                break;
            }
        }
    }
}
