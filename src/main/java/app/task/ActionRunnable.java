/*
 * Runs one of many small deferred actions, chosen by the integer kind and fed by three untyped
 * slots (owner, value, argument) whose runtime types depend on that kind. Each case casts the
 * slots to the types it expects, so the kind and the objects passed to a constructor must match or
 * run() throws ClassCastException. Most cases first check that the activity is still usable, the
 * session or owner namespace is unchanged, or the pending file is still the same object before
 * they touch UI state, so stale results are dropped quietly. Kinds 19, 20, 22 and 25 through 28
 * call private helpers, and any kind outside 0 to 28 goes to the HealthKit default branch.
 */
package app.task;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.example.relay_apk.R;
import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.journey.JourneyActivity;
import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.ui.AiSharingSettingsActivity;
import com.example.relay_apk.ui.AiSharingUtils;
import com.example.relay_apk.ui.BikesActivity;
import com.example.relay_apk.ui.CoachPlanBuilderActivity;
import com.example.relay_apk.ui.CompanionCoachActivity;
import com.example.relay_apk.ui.FullscreenMapActivity;
import com.example.relay_apk.ui.ActivityDismissListener;
import com.example.relay_apk.ui.ActivityAction3;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.PhotoGalleryAction;
import com.example.relay_apk.ui.RunActivity;
import com.example.relay_apk.ui.RunPhotoGalleryActivity;
import com.example.relay_apk.ui.RunAnalysisCallback;
import com.example.relay_apk.ui.RouteLibraryActivity;
import com.example.relay_apk.ui.RouteLibraryTask;
import com.example.relay_apk.ui.SaveRunActivity;
import com.example.relay_apk.ui.SettingsActivity;
import com.example.relay_apk.ui.SportPreflightActivity;
import com.example.relay_apk.ui.SportsPlatformsActivity;
import com.example.relay_apk.ui.SportsPlatformsClickListener2;
import com.example.relay_apk.ui.MainShellRunnable;
import com.example.relay_apk.ui.SportsPlatformsCancelListener;
import com.example.relay_apk.ui.ConfirmDialogShowListener;
import com.example.relay_apk.ui.DialogClickHandler2;
import com.example.relay_apk.ui.SportTypeClickListener;
import com.example.relay_apk.ui.SportsDataCallback;
import com.example.relay_apk.ui.CoachPlanCallback2;
import com.example.relay_apk.ui.UiActionRunnable;
import com.example.relay_apk.ui.ShareCardInfo;
import com.huawei.hihealth.HealthKitCommonApi;
import com.huawei.hihealth.StartSportParam;
import com.huawei.hihealth.listener.ResultCallback;

import tianditu.TiandituTileSource;

import app.backend.DefaultTransportBackend;
import app.dispatch.ActionDispatcher;
import compat.ColorResolver;
import com.google.common.util.concurrent.ListenableFuture;
import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;
import app.relay.support.RelayHelpers;
import app.relay.dispatch.EventDispatcher;
import app.relay.dispatch.TaggedTask;
import app.coach.EventData;
import app.coach.MediaExporter;
import app.coach.ScheduleCallback;
import app.coach.TransportContext;
import app.workout.CoachHelpers;
import app.ui.dialog.DialogBuilder;
import app.backup.AppUtils;
import app.intercom.CallbackDispatcher;
import app.session.SessionManager;
import app.session.Account;
import app.plan.PlanReply;
import app.plan.TrainingPlanUtils;
import app.achievements.AppSupport;
import app.journey.JourneyCache;
import app.journey.JourneyMediaItem;
import app.journey.ErrorToastTask;
import app.journey.TextJoiner;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.route.LocationTracker;
import app.route.Route;
import app.route.RouteStore;
import app.route.RouteUtils;
import app.entitlement.EntitlementRequestCallback;
import app.codec.PhotoInfo;
import app.codec.PhotoStore;
import app.workout.PhotoCaptureAnchor;
import app.push.retry.Dispatcher;
import app.store.GuardedStore;
import app.i18n.LocalizedText;
import app.transport.TransportBackend;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.WorkerWrapper;
import androidx.work.impl.model.WorkGenerationalId;
import app.upload.RunUploads;
import app.location.TimeProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch of run(), and with it how the other three slots are cast.
     */
    public final int kind;

    /**
     * Usually the activity, callback or registry the action works on; cases 5, 6, 7, 22 and 9
     * reach the real activity through a field of this object.
     */
    public final Object owner;

    /**
     * First payload slot; its type is fixed per kind, for example a ListenableFuture for kind 0 or
     * a File for kind 4.
     */
    public final Object value;

    /**
     * Second payload slot; it may legitimately be null for some kinds, such as the active run in
     * kind 16.
     */
    public final Object argument;

    /**
     * Builds the transport-scheduling action: kind is fixed to 1, with the dispatcher as owner,
     * the transport context as value and the event as argument.
     */
    public ActionRunnable(EventDispatcher owner, TransportContext value, ScheduleCallback callback, EventData argument) {
        this.kind = 1;
        this.owner = owner;
        this.value = value;
        this.argument = argument;
    }

    /**
     * General constructor; the caller supplies the kind and must pass slots of the types that
     * kind's branch casts to.
     */
    public ActionRunnable(Object owner, Object value, Object argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.argument = argument;
    }

    /**
     * Deletes one run photo for the namespace in value and the photo id in argument, then tells
     * the gallery on the UI thread. Success posts PhotoGalleryAction code 0, and any exception
     * posts code 1. If the namespace is no longer the signed-in user at the first check, nothing
     * is posted at all.
     */
    private void syncRunPhotos() {
        String ownerNamespace = (String) this.value;
        String fileName = ((PhotoInfo) this.argument).photoId;
        RunPhotoGalleryActivity activity = (RunPhotoGalleryActivity) this.owner;
        try {
            if (AppSupport.isCurrentUser(new SessionManager(activity.getApplicationContext()), ownerNamespace)) {
                app.codec.PhotoStore store = new app.codec.PhotoStore(activity.getApplicationContext());
                // The stored photo must still match what the gallery is showing, otherwise the
                // delete is refused and the failure branch runs.
                if (!activity.matchesPhoto(store.getPhoto(ownerNamespace, fileName))) {
                    throw new IllegalStateException("photo_scope_changed");
                }
                // The user is checked again right before deleting, because the session can change
                // during the store lookup.
                if (AppSupport.isCurrentUser(new SessionManager(activity.getApplicationContext()), ownerNamespace)) {
                    store.deletePhoto(ownerNamespace, fileName);
                    activity.runOnUiThread(new PhotoGalleryAction(activity, 0));
                }
            }
        } catch (Exception ignored) {
            activity.runOnUiThread(new PhotoGalleryAction(activity, 1));
        }
    }

    /**
     * Uploads a finished local run to the server, or only refreshes the screen if the run already
     * has a server id. Each early return leaves the activity untouched, except for the two that
     * clear uploadEnqueued.
     */
    private void saveRunRecord() {
        SaveRunActivity activity = (SaveRunActivity) this.owner;
        if (!activity.isSessionActive()) {
            return;
        }
        RunEntity run = (RunEntity) this.value;
        if (run == null) {
            return;
        }
        // Runs are matched by start time, so a result for a run other than the one on screen is
        // ignored.
        if (activity.run == null || run.getStartedAtEpochMs() != activity.run.getStartedAtEpochMs()) {
            return;
        }
        // A null end time means the run is not finished, so it is not uploaded.
        if (run.getEndedAtEpochMs() == null) {
            return;
        }
        // Runs marked for deletion locally or already deleted on the server are never posted
        // again.
        if ("delete_pending".equals(run.getSyncState())
                || "server_deleted".equals(run.getSyncState())) {
            return;
        }
        // A positive server id means the upload already happened; only the buttons, report and
        // sync banner are refreshed.
        if (run.getServerId() != null && run.getServerId() > 0L) {
            activity.run = run;
            activity.updateActionButtons();
            activity.refreshReport();
            activity.updateSyncBanner(run);
            return;
        }
        // Missing location points become an empty list, so the payload builder always gets a list.
        List points = activity.locationPoints != null
                ? activity.locationPoints : Collections.emptyList();
        JSONObject payload;
        try {
            payload = RunUploads.buildUploadPayload(run, points);
        } catch (JSONException | IllegalArgumentException e) {
            // A build failure leaves an empty payload, which then fails the sport_type check below
            // and stops the upload.
            payload = new JSONObject();
        }
        // Without sport_type the payload is not sent, and the enqueued flag is cleared.
        if (!payload.has("sport_type")) {
            activity.uploadEnqueued = false;
            return;
        }
        // The upload needs a data lease; if none is free, the flag is cleared and nothing is
        // posted.
        if (!AppUtils.tryAcquireDataLease()) {
            activity.uploadEnqueued = false;
            return;
        }
        // The response is handled by a u_2 callback with code 9, which is given the same account
        // that signed the request.
        activity.apiClient.postToSession(
                "/runs", payload, ((Account) this.argument).userId,
                ((Account) this.argument).token,
                new androidx.appcompat.app.u_2(activity, 9, (Account) this.argument));
    }

    /**
     * Checks a cloud export bundle against the account that requested it, then opens the system
     * create-document picker to save it as JSON.
     */
    private void exportCloudData() {
        JSONObject bundle = (JSONObject) this.argument;
        SettingsActivity activity = (SettingsActivity) ((androidx.appcompat.app.u_2) this.owner).c;
        // busy is cleared first, so every return path below, including the finishing-activity one,
        // leaves the screen idle.
        activity.busy = false;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        SessionManager currentSession = new SessionManager(activity);
        Account expected = (Account) this.value;
        // If the signed-in account differs from the one that started the export, the export is
        // cancelled with an error.
        if (!expected.matchesSession(currentSession)) {
            activity.showError(new IllegalStateException("账号已变化，导出已取消"));
            return;
        }
        try {
            JSONObject scopedUser = bundle.optJSONObject("user");
            // The bundle's user id must equal the requesting account's id; a missing user object
            // counts as a mismatch.
            if (scopedUser == null || scopedUser.optLong("id", 0L) != expected.userId) {
                throw new IllegalStateException("云端导出账号不匹配");
            }
            // Pretty-printed with an indent of 2, so the size check below measures the text that
            // is actually written.
            String encoded = bundle.toString(2);
            // The limit is 16 * 1024 * 1024 = 16,777,216 UTF-8 bytes; larger exports are refused
            // rather than cut short.
            if (encoded.getBytes(StandardCharsets.UTF_8).length > 16 * 1024 * 1024) {
                throw new IllegalStateException("云端导出超过 16 MB，未保存截断内容");
            }
            // The text and session are held on the activity until the picker result arrives under
            // request code 4103.
            activity.pendingTarget = encoded;
            activity.pendingSession = expected;
            activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE,
                            "sport-master-cloud-export-" + System.currentTimeMillis() + ".json"),
                    4103);
        } catch (Exception exception) {
            // On any failure both pending fields are cleared, so a later picker result has nothing
            // left to write.
            activity.pendingTarget = null;
            activity.pendingSession = null;
            activity.showError(exception);
        }
    }

    /**
     * Shows a confirmation dialog for an imported activity file after the server preview returns.
     * It stops and clears the pending file when the preview lacks an activity, a usable duration
     * or a running/cycling sport.
     */
    private void showImportPreview() {
        SportsDataCallback task = (SportsDataCallback) this.owner;
        TiandituTileSource pending = (TiandituTileSource) this.value;
        JSONObject result = (JSONObject) this.argument;

        // pendingFile is compared by identity, so a preview for a file the user has since replaced
        // is ignored.
        if (task.activity.pendingFile != pending) return;
        task.activity.setStatus("文件预览已生成，请核对后确认", false);
        SportsPlatformsActivity activity = task.activity;
        // Checked again after the status update, because the session or pending file may have
        // changed.
        if (!activity.isSessionValid() || activity.pendingFile != pending) {
            return;
        }
        JSONObject preview = result.optJSONObject("activity");
        if (preview == null) {
            activity.clearPendingFile();
            activity.statusView.setText(LanguageStrings.localize(LanguageText.app,
                    "文件预览数据不完整，已停止导入"));
            return;
        }
        // When the flag is absent it defaults to true, so the stricter path that requires
        // confirmation is taken.
        boolean requiresElapsedConfirmation =
                result.optBoolean("requires_elapsed_confirmation", true);
        // For example, with confirmation required and elapsed_duration_s of 1800, the import uses
        // 1800 seconds. A missing key gives NaN, and NaN or 0 stops the import.
        String elapsedKey = requiresElapsedConfirmation ? "elapsed_duration_s" : "duration_s";
        double effectiveSeconds = preview.optDouble(elapsedKey, Double.NaN);
        if (!Double.isFinite(effectiveSeconds) || effectiveSeconds <= 0) {
            activity.clearPendingFile();
            activity.statusView.setText(LanguageStrings.localize(LanguageText.app,
                    "文件缺少可用时长，不能作为完整训练导入"));
            return;
        }
        String sport = preview.optString("sport");
        // Only the two supported sports pass; an empty sport string is rejected like any other
        // value.
        if (!"running".equals(sport) && !"cycling".equals(sport)) {
            activity.clearPendingFile();
            activity.statusView.setText(LanguageStrings.localize(LanguageText.app,
                    "文件预览未确认跑步或骑行，已停止导入"));
            return;
        }
        LinearLayout body = activity.newVerticalLayout();
        body.setPadding(activity.dp(22), activity.dp(8), activity.dp(22), activity.dp(8));

        String message = "文件：" + pending.permission
                + "\n来源标签：" + pending.activeCalls
                + "（用户声明，非官方认证）\n运动：" + ("cycling".equals(sport) ? "骑行" : "跑步")
                + "\n开始时间（UTC）：" + preview.optString("started_at", "未知")
                + "\n距离：" + SportsPlatformsActivity.formatOptionalNumber("distance_m", " m", preview)
                + "\n报告时长：" + SportsPlatformsActivity.formatOptionalNumber("duration_s", " 秒", preview)
                + "\n历时：" + SportsPlatformsActivity.formatOptionalNumber("elapsed_duration_s", " 秒", preview)
                + "\n平均 / 最大心率："
                + SportsPlatformsActivity.formatOptionalNumber("avg_hr", "", preview) + " / "
                + SportsPlatformsActivity.formatOptionalNumber("max_hr", " bpm", preview)
                + "\n轨迹点：" + result.optInt("point_count") + "\n\n";
        String durationBasis = preview.optString("duration_basis");
        // Picks one explanation: confirmation needed, a reported timer duration, or a plain
        // reported total duration.
        StringBuilder details = new StringBuilder(message).append(requiresElapsedConfirmation
                ? "没有明确的计时器时长。轨迹历时可能包含暂停，只有主动勾选后才能用于本次导入。"
                : "timer".equals(durationBasis)
                ? "使用文件明确报告的计时器时长；移动时长与总历时是不同数据。"
                : "使用文件报告的总时长，不宣称它是纯移动或有效训练时长。");
        String distanceNote = "gps_computed".equals(preview.optString("distance_basis"))
                ? "\n距离由原始 GPS 段内坐标估算，不跨分段间断补距离。"
                : "";
        body.addView(activity.createTextView(
                TextJoiner.join(details, distanceNote, "\n\n确认后保存到当前账号；不会完成跑步专属计划。"),
                14, R.color.text_primary, false));
        // The checkbox is only added to the layout when confirmation is required, but it is always
        // passed to the show listener.
        CheckBox check = new CheckBox(activity);
        if (requiresElapsedConfirmation) {
            check.setText(LanguageStrings.localize(LanguageText.app,
                    "我确认用轨迹历时（含暂停）导入，不把它视为有效运动时长"));
            check.setTextColor(ColorResolver.getColor(activity, R.color.text_primary));
            check.setChecked(false);
            body.addView(check);
        }
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(body);

        DialogBuilder builder = new DialogBuilder(activity);
        String title = LanguageStrings.localize(LanguageText.app, "确认导入运动记录");
        androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
        params.d = title;
        params.t = scrollView;
        builder.setNegativeButton(
                LanguageStrings.localize(LanguageText.app, "取消"),
                new SportsPlatformsClickListener2(activity, 2));
        // The positive button has no click listener here; ConfirmDialogShowListener gets the
        // pending file, checkbox, dialog and flag when the dialog is shown.
        builder.setPositiveButton(
                LanguageStrings.localize(LanguageText.app, "确认导入"), null);
        SportsPlatformsCancelListener cancelListener = new SportsPlatformsCancelListener(activity, 0);
        ((androidx.appcompat.app.e_2) builder.params).n = cancelListener;
        androidx.appcompat.app.i dialog = builder.buildDialog();
        dialog.setOnShowListener(new ConfirmDialogShowListener(pending, check, dialog, activity, requiresElapsedConfirmation));
        activity.showDialog(dialog);
    }

    /**
     * Handles a preview error. Only a sport_required error on a file with no executor set leads to
     * a prompt with running and cycling choices; any other error clears the pending file.
     */
    private void showSportTypePrompt() {
        SportsDataCallback task = (SportsDataCallback) this.owner;
        TiandituTileSource pending = (TiandituTileSource) this.value;
        String error = (String) this.argument;

        if (task.activity.pendingFile != pending) return;
        task.activity.setStatus(SportsPlatformsActivity.syncErrorMessage(task.activity, error), false);
        // extractErrorCode pulls the code out of the raw error string; syncErrorMessage above only
        // gives the status text.
        if (!"sport_required".equals(SportsPlatformsActivity.extractErrorCode(error))
                || pending.executor != null) {
            task.activity.clearPendingFile();
            return;
        }
        DialogBuilder builder = new DialogBuilder(task.activity);
        String title = LanguageStrings.localize(LanguageText.app, "请确认这次运动类型");
        ((androidx.appcompat.app.e_2) builder.params).d = title;
        String message = LanguageStrings.localize(LanguageText.app,
                "文件没有明确声明跑步或骑行，不能自动猜测。请选择实际运动类型后重新预览。");
        ((androidx.appcompat.app.e_2) builder.params).f = message;
        builder.setNegativeButton(
                LanguageStrings.localize(LanguageText.app, "取消"),
                new SportsPlatformsClickListener2(task.activity, 4));
        // Neutral and positive buttons pass codes 0 and 1 to SportTypeClickListener for the
        // running and cycling labels.
        builder.setNeutralButton(
                LanguageStrings.localize(LanguageText.app, "跑步"),
                new SportTypeClickListener(task.activity, pending, 0));
        builder.setPositiveButton(
                LanguageStrings.localize(LanguageText.app, "骑行"),
                new SportTypeClickListener(task.activity, pending, 1));

        SportsPlatformsCancelListener cancelListener = new SportsPlatformsCancelListener(task.activity, 1);
        ((androidx.appcompat.app.e_2) builder.params).n = cancelListener;
        task.activity.showDialog(builder.buildDialog());
    }

    /**
     * Reports a finished import, clears the pending file, and offers a companion-coach link when
     * the result names a valid run.
     */
    private void showImportResult() {
        SportsDataCallback task = (SportsDataCallback) this.owner;
        TiandituTileSource pending = (TiandituTileSource) this.value;
        JSONObject result = (JSONObject) this.argument;

        if (task.activity.pendingFile != pending) return;
        task.activity.clearPendingFile();
        task.activity.setStatus(result.optBoolean("duplicate")
                ? "该文件已导入，本次没有重复保存"
                : "运动记录已导入当前账号", false);
        String sport = result.optString("sport");
        String runReference = null;
        Object runIdValue = result.opt("run_id");
        // The link needs imported or duplicate to be Boolean true, a numeric run_id and a
        // supported sport.
        if ((Boolean.TRUE.equals(result.opt("imported"))
                || Boolean.TRUE.equals(result.opt("duplicate")))
                && runIdValue instanceof Number
                && ("running".equals(sport) || "cycling".equals(sport))) {
            try {
                // toBigIntegerExact rejects fractions, so 42 gives "run:42" while 42.5 throws and
                // leaves the reference null.
                BigInteger runId = new BigDecimal(runIdValue.toString()).toBigIntegerExact();
                // Only ids from 1 to Long.MAX_VALUE are accepted, so longValue() cannot overflow.
                if (runId.signum() > 0 && runId.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0) {
                    runReference = "run:" + runId.longValue();
                }
            } catch (Exception ignored) {
                // A fractional or otherwise unparsable run id gives no run reference.
            }
        }
        DialogBuilder builder = new DialogBuilder(task.activity);
        String title = LanguageStrings.localize(LanguageText.app, "导入结果");
        ((androidx.appcompat.app.e_2) builder.params).d = title;
        // The dialog text starts from the status line set just above, so it repeats the duplicate
        // or imported wording.
        StringBuilder text = new StringBuilder().append((Object) task.activity.statusView.getText());
        String message = TextJoiner.appendLocalized(LanguageText.app,
                "\n\n可返回训练记录查看。来源仍为用户文件导入，不代表厂商官方云同步或实时设备连接。",
                text);
        ((androidx.appcompat.app.e_2) builder.params).f = message;
        builder.setPositiveButton(
                LanguageStrings.localize(LanguageText.app, "完成"), null);
        if (runReference != null) {
            builder.setNeutralButton(
                    LanguageStrings.localize(LanguageText.app, "查看陪伴教练"),
                    new DialogClickHandler2(task, sport, runReference, 12));
        }
        task.activity.showDialog(builder.buildDialog());
    }

    /**
     * Clears the pending file after an import failure and adds a hint to retry with the same file.
     */
    private void showNetworkInterruptNotice() {
        SportsDataCallback task = (SportsDataCallback) this.owner;
        TiandituTileSource pending = (TiandituTileSource) this.value;
        if (task.activity.pendingFile != pending) return;
        task.activity.clearPendingFile();
        task.activity.setStatus(
                SportsPlatformsActivity.syncErrorMessage(task.activity, (String) this.argument)
                        + "\n若网络中断，请重新选择同一文件预览导入；服务端会检查重复记录。",
                false);
    }

    /**
     * Dispatches on kind; most cases are meant to run either on a background executor or on the UI
     * thread, as the posting code shows.
     */
    @Override
    public void run() {
    switch (this.kind) {
case 0: {
      WorkerRegistry registry = (WorkerRegistry) this.owner;
      ListenableFuture<Boolean> future = (ListenableFuture<Boolean>) this.value;
      // The worker whose run has finished; its generational id keys the registry.
      WorkerWrapper worker = (WorkerWrapper) this.argument;
      // A failed or interrupted future reports true.
      boolean outcome = true;
      try {
          outcome = future.get();
      } catch (InterruptedException | ExecutionException e) {
      }
      // The lookup, cleanup and listener calls all happen under the registry lock, so they are
      // ordered against other registry changes.
      synchronized (registry.lock) {
          WorkGenerationalId workId = worker.getWorkGenerationalId();
          String workSpecId = workId.getWorkSpecId();
          // The worker is removed only if it is still the registered instance, so a newer worker
          // under the same id is kept.
          if (registry.findWorker(workSpecId) == worker) {
              registry.cleanUpWorker(workSpecId);
          }
          androidx.work.t_2.a();
          // Every result listener gets the id and the outcome, whether or not cleanup happened.
          for (ExecutionListener listener : registry.resultListeners) {
              listener.onExecuted(workId, outcome);
          }
      }
      break;
    }
case 1: {
      TransportContext transportContext = (TransportContext) this.value;
      String name = transportContext.backendName;
      final EventData event = (EventData) this.argument;
      EventDispatcher dispatcher = (EventDispatcher) this.owner;
      Logger logger = EventDispatcher.logger;
      try {
        // The backend is looked up by the name in the transport context.
        TransportBackend transportEntry = dispatcher.backendRegistry.get(name);
        if (transportEntry == null) {
          String s = "Transport backend '" + name + "' is not registered";
          logger.warning(s);
          new IllegalArgumentException(s);
          return;
          }
          DefaultTransportBackend backend = (DefaultTransportBackend) transportEntry;
          // The backend decorates the event before it is scheduled.
          final EventData event1 = backend.decorate(event);
          TimeProvider clock = dispatcher.timeProvider;
          // A TaggedTask of kind 0 does the dispatch, run through the time provider treated as a
          // GuardedStore.
          final TaggedTask f = new TaggedTask(dispatcher, transportContext, event1, 0);
          ((GuardedStore) clock).runGuarded(f);
      } catch (Exception ex) {
        // Any scheduling failure is only logged; the event is dropped.
        logger.warning("Error scheduling event " + ex.getMessage());
      }
      break;
    }
case 2: {
          final EmojiCompat.MetadataRepoLoaderCallback loaderCallback = (EmojiCompat.MetadataRepoLoaderCallback) this.value;
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) this.argument;
        final MediaExporter exporter = (MediaExporter) this.owner;
          try {
              FontRequestEmojiCompatConfig fontRequest =
                      DefaultEmojiCompatConfig.create(exporter.context);
            // A null config means no emoji font provider was found, which goes to the failure path
            // below.
            if (fontRequest == null) {
                throw new RuntimeException("EmojiCompat font provider not available on this device.");
            }

              // The executor is handed to the font loader before loading starts; the loader
              // then loads the font metadata on it and reports to the waiting callback.
              fontRequest.setLoadingExecutor(executor);
              // The config's loader getter is protected, so it is reached through reflection.
              java.lang.reflect.Method loaderGetter = EmojiCompat.Config.class.getDeclaredMethod("getMetadataRepoLoader");
              loaderGetter.setAccessible(true);
              ((EmojiCompat.MetadataRepoLoader) loaderGetter.invoke(fontRequest)).load(new EmojiCompat.MetadataRepoLoaderCallback() {
                  @Override
                  public void onLoaded(MetadataRepo result) {
                      try {
                          loaderCallback.onLoaded(result);
                      } finally {
                          // The executor is shut down in finally, so its threads end even if the
                          // caller's callback throws.
                          executor.shutdown();
                      }
                  }

                  @Override
                  public void onFailed(Throwable throwable) {
                      try {
                          loaderCallback.onFailed(throwable);
                      } finally {
                          executor.shutdown();
                      }
                  }
              });
          } catch (Throwable t) {
              loaderCallback.onFailed(t);
              executor.shutdown();
          }
          break;
      }
case 3: {
      EntitlementRequestCallback params = (EntitlementRequestCallback) this.value;
        File temp = (File) this.argument;
      final JourneyActivity activity = (JourneyActivity) this.owner;
      try {
          // Imports the temp file; errors become a toast posted to the main thread.
          activity.importFile(params, temp);
      } catch (Exception e) {
          activity.mainHandler.post(new ErrorToastTask(activity, e, 0));
      } finally {
          // The temp file is deleted whether the import succeeded or failed.
          activity.deleteOwnedFile(temp);
      }
      break;
    }
case 4: {
      File file = (File) this.value;
        JourneyMediaItem item = (JourneyMediaItem) this.argument;
      JourneyActivity activity = (JourneyActivity) this.owner;
      // If the activity is paused, inactive or the session is gone, the file is deleted and no
      // share is started.
      if (!activity.active || !activity.resumed || !activity.isSessionValid()) {
          activity.deleteOwnedFile(file);
          return;
      }
      try {
          // The cache expiry is refreshed so the file outlives the share chooser.
          new JourneyCache(activity).refreshExpiry(file, activity.sessionId);
          // The authority is the package name plus ".fileprovider" and must match the provider
          // declared for the app.
          Uri uri = FileProvider.getUriForFile(activity,
                  activity.getPackageName() + ".fileprovider", file);
          Intent send = new Intent(Intent.ACTION_SEND).setType(item.relativeWidth)
                  .putExtra(Intent.EXTRA_STREAM, uri);
          // ClipData carries the URI, so the read grant flag reaches the app chosen in the
          // chooser.
          send.setClipData(ClipData.newUri(
                  activity.getContentResolver(), "运动大师真实媒体", uri));
          send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          activity.startActivity(Intent.createChooser(send,
                  "分享真实媒体 · 不含位置 · 临时文件保留30分钟"));
      } catch (RuntimeException | IOException e) {
          activity.deleteOwnedFile(file);
          activity.setStatus("没有可用的分享应用");
      }
      break;
    }
case 5: {
        File pending = null;

      EntitlementRequestCallback params = (EntitlementRequestCallback) this.value;
        byte[] bytes = (byte[]) this.argument;
        androidx.appcompat.app.u_2 callback = (androidx.appcompat.app.u_2) this.owner;
        JourneyActivity activity = (JourneyActivity) callback.c;
      try {
          JourneyCache cache = new JourneyCache(activity);
          // The cache file is capped at 12 * 1024 * 1024 = 12,582,912 bytes and tagged with the
          // request's version and sequence.
          pending = cache.createCacheFile(activity.sessionId,
                  Collections.emptyList(), ".jpg",
                  12 * 1024 * 1024, params.version, params.sequence);
          cache.writeBytes(activity.sessionId, pending, bytes);
          activity.importFile(params, pending);
      } catch (Exception e) {
          activity.mainHandler.post(new ErrorToastTask(activity, e, 0));
      } finally {
          // pending is only set once the file exists, so an early failure deletes nothing.
          if (pending != null) activity.deleteOwnedFile(pending);
      }
      break;
    }
case 6: {
      JSONObject response = (JSONObject) this.value;
        Integer expectedVersion = (Integer) this.argument;
      final AiSharingSettingsActivity activity =
              (AiSharingSettingsActivity) ((androidx.appcompat.app.u_2) this.owner).c;
      // If consent state is not ready, the screen is closed instead of being updated.
      if (!activity.isConsentReady()) {
          activity.finish();
          return;
      }
      activity.requestInFlight = false;
      try {
          int v = AiSharingUtils.parseConsentVersion(response, activity.session);
          // When a specific version was requested, any other server version is treated as a
          // conflict.
          if (expectedVersion != null && v != expectedVersion) {
              throw new IllegalArgumentException();
          }
          activity.enabled = true;
          // Version 1 shows the coach-applied text; any other version shows the general text.
          activity.pendingConsent = v == 1;
          activity.showStatus(activity.pendingConsent
                  ? activity.getString(R.string.ai_sharing_applied_coach)
                  : activity.getString(R.string.ai_sharing_applied_general));
      } catch (IllegalArgumentException e) {
          // The error text depends on whether a version was requested (conflict) or not (invalid
          // reply).
          activity.showStatus(activity.getString(expectedVersion != null
                  ? R.string.ai_sharing_consent_conflict
                  : R.string.ai_sharing_consent_invalid));
      }
      break;
    }
case 7: {
      androidx.appcompat.app.u_2 activityDeleteContext = (androidx.appcompat.app.u_2) this.owner;
      AlertDialog d = (AlertDialog) this.value;
        String error = (String) this.argument;
      BikesActivity activity = (BikesActivity) activityDeleteContext.c;
      // The dialog is only dismissed when the session is still valid and it is still on screen.
      if (activity.checkSession() && d.isShowing()) {
          d.dismiss();
          TextView view = ((BikesActivity) activityDeleteContext.c).statusView;
          StringBuilder builder = new StringBuilder().append(BikesActivity.errorMessage(error));
          // The server error is shown with a note that the delete result is unconfirmed.
          LocalizedText.appendAndShow(LanguageText.app, " 删除结果未确认，请刷新核对。", builder, view);
      }
      break;
    }
case 8: {
      Dispatcher states = (Dispatcher) this.owner;
      AlertDialog d = (AlertDialog) this.value;
        JSONObject tires = (JSONObject) this.argument;
      BikesActivity activity2 = (BikesActivity) states.activity;
      // With an invalid session, the dialog is left open and nothing is saved to the screen.
      if (!activity2.checkSession()) return;
      d.dismiss();
      ((BikesActivity) states.activity).showTireHistory(tires);
      Toast.makeText((BikesActivity) states.activity, LanguageStrings.localize(LanguageText.app, "车胎记录已保存"), Toast.LENGTH_SHORT).show();
      break;
    }
case 9: {
        CoachPlanCallback2 callback2 = (CoachPlanCallback2) this.owner;
        String message = (String) this.value;

        CoachPlanBuilderActivity activity = (CoachPlanBuilderActivity) callback2.owner;
        // A 404 means the draft could not be read; other errors go to failWith with a mapped
        // message.
        if (message.contains("404")) {
            // If the missing draft is the current suggestion, that id is recorded and the load
            // fails with stage code 1.
            if (activity.suggestedDraft != null
                    && ((String) this.argument).equals(activity.suggestedDraft.draftId)) {
                activity.loadingDraftId = (String) this.argument;
                activity.failWith(1, "这份周计划建议暂不可读取，请返回教练页刷新或重新读取。");
                return;
            }
            // The legacy pointer is cleared in all cases, but it is remembered whether this id
            // came from it.
            boolean fromLegacy = ((String) this.argument).equals(activity.legacyPointerId);
            activity.legacyPointerId = null;
            // If a different suggestion exists, it is loaded instead.
            if (activity.suggestedDraft != null
                    && !((String) this.argument).equals(activity.suggestedDraft.draftId)) {
                activity.loadSuggestedDraft();
                return;
            }
            // Only a non-legacy pointer is cleared from storage here.
            if (!fromLegacy) {
                activity.clearDraftPointer();
            }
            activity.draftPlan = null;
            // Stage 1 resets the builder to the question step with no draft.
            activity.stage = 1;
            activity.status = "上次草稿已失效，可重新回答四题。";
            activity.render(false);
        } else {
            activity.failWith(1, CoachPlanBuilderActivity.errorMessageFor(activity, message));
        }
        break;
    }
case 10: {
      JSONObject response = (JSONObject) this.value;
      CallbackDispatcher task = (CallbackDispatcher) this.owner;
      CoachPlanBuilderActivity activity = (CoachPlanBuilderActivity) task.target;
      PlanReply result;
      try {
          // A reply that cannot be parsed keeps the original plan and reports failure at stage 3.
          result = TrainingPlanUtils.parseTrainingDraft(response);
      } catch (Exception e) {
          activity.failWith(3, "服务端修订未能确认，原课表已保留。");
          return;
      }
      PlanReply previous = (PlanReply) this.argument;
      try {
          // For example, with previous version 3, a reply with changes must be version 4 or
          // higher, and a reply without changes must still be 3.
          boolean hasChanges = result.changes != null && result.changes.length() > 0;
          // A revision with changes must raise the version; one without changes must keep it.
          if (previous == null || !previous.planId.equals(result.planId)
                  || !(hasChanges ? result.version > previous.version
                          : result.version == previous.version)) {
              throw new IllegalArgumentException("修订版本或改动回执不一致");
          }
          activity.draftPlan = result;
          activity.pendingRefine = null;
          // A full conversation from the server replaces the local list; otherwise one coach
          // message is added.
          if (result.conversation != null) {
              activity.messages = result.conversation;
          } else {
              activity.messages.put(new JSONObject()
                      .put("role", "coach")
                      .put("text", result.reply.isEmpty()
                              ? "已更新课表，请核对下面全部展示周安排。"
                              : result.reply)
                      .put("changes", result.changes == null
                              ? new JSONArray() : result.changes));
          }
          // Only the last 30 messages are kept; with 34, indices 4 to 33 stay.
          if (activity.messages.length() > 30) {
              JSONArray recent = new JSONArray();
              for (int i = activity.messages.length() - 30;
                      i < activity.messages.length(); i++) {
                  recent.put(activity.messages.opt(i));
              }
              activity.messages = recent;
          }
          activity.refineText = "";
          activity.actionId = null;
          activity.adoptResponse = null;
          // Stage 4 is the review step; the pointer is saved before rendering.
          activity.stage = 4;
          activity.status = result.changes != null && result.changes.length() > 0
                  ? "已生成第 " + result.version + " 版，请核对改动。"
                  : "课表未更改，请参考教练回复。";
          activity.saveDraftPointer();
          activity.render(true);
          // Scrolling is posted so it runs after the new layout.
          activity.scrollView.post(new UiActionRunnable(3, task));
      } catch (Exception e) {
          activity.failWith(3, "服务端修订未能确认，原课表已保留。");
      }
      break;
    }
case 11:
    {
      CallbackDispatcher task = (CallbackDispatcher) this.owner;
      String msg = (String) this.value;
      CoachPlanBuilderActivity activity = (CoachPlanBuilderActivity) task.target;
      // On a revision conflict, the latest draft for the same plan id is reloaded instead of
      // showing a failure.
      if (msg.contains("draft_revision_conflict")) {
          activity.status = "草稿在别处更新过；请核对最新版本后再发送文字。";
          activity.loadDraft(((PlanReply) this.argument).planId, false);
      } else {
          activity.failWith(3, CoachPlanBuilderActivity.errorMessageFor(activity, msg));
      }
      break;
    }
case 12:
    {
      EditText edit = (EditText) this.value;
      JSONObject payload = (JSONObject) this.argument;
      final CompanionCoachActivity activity = (CompanionCoachActivity) this.owner;
      try {
          // For example, " 7.5 " is trimmed and parsed to 7.5; "11", "-1" or non-numeric text is
          // rejected.
          double rpe = Double.parseDouble(edit.getText().toString().trim());
          if (!Double.isFinite(rpe) || rpe < 0 || rpe > 10) {
              throw new IllegalArgumentException("请填 0–10");
          }
          // The request sends the revision (default 0) so the server can detect a concurrent edit.
          activity.queue("PUT",
                  "/companion/coach/feedback/" + payload.optString("source_id"),
                  new JSONObject()
                          .put("session_rpe", rpe)
                          .put("expected_revision", payload.optLong("rpe_revision", 0)));
      } catch (Exception e) {
          // Every failure, including a JSON error, is thrown again as one input error with a
          // message.
          throw new IllegalArgumentException("请填写 0–10 的真实用力感");
      }
      break;
    }
case 13:
    {
      final CompanionCoachActivity activity = (CompanionCoachActivity) this.owner;
      // Each picker becomes minutes since midnight, so 6:30 gives 390 and 22:15 gives 1335.
      activity.savePreferences(
              ((TimePicker) this.value).getHour() * 60
                      + ((TimePicker) this.value).getMinute(),
              ((TimePicker) this.argument).getHour() * 60
                      + ((TimePicker) this.argument).getMinute(),
              true);
      break;
    }
case 14:
    {
      String id = (String) this.value;
      String owner = (String) this.argument;
      FullscreenMapActivity activity = (FullscreenMapActivity) this.owner;
      try {
          // Routes are read from the no-backup files directory under local_routes, scoped by the
          // owner in argument.
          Route loaded = new RouteStore(
                  new File(activity.getNoBackupFilesDir(), "local_routes"), id, null, null)
                          .readRoute(owner);
          // Success posts ActivityAction3 code 4 with the route; any failure posts
          // UiActionRunnable code 4.
          activity.runOnUiThread(new ActivityAction3(activity, 4, loaded));
      } catch (Exception failure) {
          activity.runOnUiThread(new UiActionRunnable(4, activity));
      }
      break;
    }
case 15:
    {
      String id = (String) this.value;
      Uri destination = (Uri) this.argument;
      RouteLibraryActivity activity = (RouteLibraryActivity) this.owner;
      try {
          // Scope is checked before and after the read, so nothing is written after an account or
          // scope change.
          if (!activity.isScopeValid()) return;
          byte[] gpx = RouteUtils.toGpxBytes(
                  activity.routeStore().readRoute(id));
          if (!activity.isScopeValid()) return;
          try (OutputStream output =
                  activity.getContentResolver().openOutputStream(destination, "wt")) {
              // A null stream from the resolver is turned into an IOException, which goes to
              // postError.
              if (output == null) {
                  throw new IOException("无法写入所选位置");
              }
              output.write(gpx);
              output.flush();
          }
          activity.runOnUiThread(new RouteLibraryTask(activity, 0));
      } catch (Exception e) {
          activity.postError(e);
      }
      break;
    }
case 16: {
      final RunActivity activity = (RunActivity) this.owner;
        // The dialog is skipped if the activity is closing or the namespace is no longer the
        // current user.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        SessionManager sessions = new SessionManager(activity);
        String ownerNamespace = (String) this.value;
        if (!AppSupport.isCurrentUser(sessions, ownerNamespace)) return;

        // finishRequested is set before the branch, so both paths below see it.
        activity.finishRequested = true;
        RunEntity active = (RunEntity) this.argument;
        // With no active run, the route is loaded and any pending exit is handled directly.
        if (active == null) {
            activity.ensureRouteLoaded();
            activity.checkPendingExit();
            return;
        }
        // With an active recording, the pending exit is cancelled and the user picks continue or
        // discard.
        activity.pendingExit = false;
        DialogBuilder builder = new DialogBuilder(activity);
        String title = activity.getString(R.string.run_recording_title);
        androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
        params.d = title;
        params.f = activity.getString(R.string.run_recording_exit_message);
        builder.setPositiveButton(activity.getString(R.string.run_recording_continue),
                new DialogClickHandler2(activity, active, ownerNamespace, 8));
        builder.setNegativeButton(activity.getString(R.string.run_recording_discard),
                null);
        (activity.dialog = builder.show()).setOnDismissListener(new ActivityDismissListener(activity, 0));
        break;
    }
case 17: {
        File thumbnailFile = (File) this.argument;
        PhotoCaptureAnchor anchor = (PhotoCaptureAnchor) this.value;

  final RunActivity outerActivity = (RunActivity) this.owner;
  Exception error;
  PhotoInfo photo;
  try {
      // The user, the recorded run start time and the recording session id must all still match
      // the anchor, or the photo is refused.
      if (!AppSupport.isCurrentUser(new SessionManager(
              outerActivity.getApplicationContext()), anchor.getOwnerNamespace())
              || anchor.getLocalRunId() != CoachHelpers.getRecordedRunStartMs(anchor.getOwnerNamespace())
              || !anchor.getActivitySessionId().equals(RunRecordingService.findRunId(anchor.getOwnerNamespace()))) {
          throw new IOException("activity_changed");
      }
      photo = new PhotoStore(outerActivity.getApplicationContext()).addPhoto(anchor.getOwnerNamespace(),
              anchor.getLocalRunId(), anchor.getStartedAtEpochMs(), anchor.getActivitySessionId(),
              anchor.getCapturedAtEpochMs(), anchor.getLatitude(), anchor.getLongitude(),
              anchor.getAccuracyMeters(), thumbnailFile);
      error = null;
  } catch (Exception e) {
      error = e;
      photo = null;
  }
  // Exactly one of photo and error is non-null, and the UI-side ActionRunnable of kind 3 gets both
  // with the thumbnail file.
  outerActivity.runOnUiThread(new com.example.relay_apk.ui.ActionRunnable(outerActivity, thumbnailFile, photo, anchor, error, 3));
  break;
    }
case 18: {
      RunAnalysisCallback task = (RunAnalysisCallback) this.owner;
        TextView summary = (TextView) this.value;

    // The summary is only shown while the analysis screen is visible.
    if (!task.activity.isVisible) return;
    summary.setText((String) this.argument);
    summary.setVisibility(View.VISIBLE);
    break;
}
case 19: {
        syncRunPhotos();
      break;
    }
case 20: {
        saveRunRecord();
      break;
    }
case 21: {
    ScrollView scroll = (ScrollView) this.value;
    View target = (View) this.argument;
    final SaveRunActivity activity = (SaveRunActivity) this.owner;
        // For example, at a screen density of 3, 16 dp is 48 px, so a target at top 30 gives
        // max(0, -18) = 0.
        int top = target.getTop() - activity.dpToPx(16.0F);
    scroll.smoothScrollTo(0, Math.max(0, top));
    break;
    }
case 22: {
        exportCloudData();
      break;
    }
case 23: {
      TextView chip = (TextView) this.value;
      final MainShellActivity activity = (MainShellActivity) this.owner;
    // The chip is bound before the follow-up runnable, which then runs on the same thread.
    RunShareHelper.bindSportChip(activity, chip);
    ((MainShellRunnable) this.argument).run();
    break;
}
case 24: {
      ShareCardInfo card = (ShareCardInfo) this.value;
      final SportPreflightActivity activity = (SportPreflightActivity) this.owner;
    // A stale card cancels its own work: the activity's pending load if this card is that load,
    // otherwise the card's location request.
    if (!activity.isLoadCurrent(card)) {
        if (activity.activeLoad == card) {
            activity.cancelPendingLoad();
        } else {
            LocationTracker tracker = card.route;
            if (tracker != null) tracker.cancelRequest();
        }
        break;
    }
    activity.routeStatusView.setText(activity.getString(R.string.preflight_route_loading));
    // A new tracker is stored on the card so a later stale check can cancel it.
    LocationTracker tracker = card.route = new LocationTracker(activity);
    // Location results go to an ActionDispatcher of kind 16 that holds the card.
    ActionDispatcher dispatcher = new ActionDispatcher(activity, 16, card);
    tracker.requestFix((Route) this.argument, dispatcher);
    break;
}
case 25: {
      showImportPreview();
      break;
    }
case 26: {
      showSportTypePrompt();
      break;
    }
case 27: {
      showImportResult();
      break;
    }
case 28: {
      showNetworkInterruptNotice();
      break;
    }
default: {
      // The fallback for any kind not in 0 to 28 passes the three slots to HealthKitCommonApi.h.
      HealthKitCommonApi.h((HealthKitCommonApi) this.owner, (ResultCallback) this.value,
              (StartSportParam) this.argument);
}
}
    }
}
