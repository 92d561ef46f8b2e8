/*
 * Shows a screen where a signed-in user views and edits cycling FTP, threshold pace and wheel
 * circumference, which are loaded from the server and cached locally per owner. loadThresholds
 * sends two owner-scoped GETs tagged with a fresh requestGeneration. The response handlers
 * applyServerThresholds and showRequestError drop any response whose id no longer matches. The
 * loading flag stops a second load from starting while one is in flight. currentThresholds holds
 * the last confirmed server state and, through setInputsEnabled, decides whether save and draft
 * are available.
 */
package com.example.relay_apk.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.relay_apk.R;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

import app.backup.AppUtils;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.RequestCallback;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.workout.OwnerScheduleStore;

public final class TrainingThresholdActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAG = 0;
    public SessionManager session;
    public CoachApiClient apiClient;
    public OwnerScheduleStore thresholdStore;
    public Account account;
    /**
     * Holds the threshold set that was last confirmed by the server and saved locally. It is null
     * until a read succeeds and is reset on any error or session change, which keeps save and
     * draft disabled.
     */
    public RequestCallback currentThresholds;
    /**
     * The stored draft is deleted only while it still equals this value. The field is reset to
     * null after each applied response.
     */
    public String pendingDraft;
    // Bumped for every request so that stale responses are ignored.
    public long requestGeneration = 0L;
    public long saveCounter = 0L;
    /**
     * True while a load is in flight; loadThresholds and onResume both skip when it is set.
     */
    public boolean loading = false;

    public EditText ftpInput;
    public EditText paceInput;
    public EditText wheelInput;
    public TextView sourceText;
    public TextView statusText;
    public TextView heartRateNote;
    public Button saveButton;
    public Button loadButton;
    public Button draftButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);
        account = Account.fromSession(session);
        apiClient = CoachApiClient.getInstance(session);
        thresholdStore = new OwnerScheduleStore(this);
        ViewGroup root = RunShareHelper.buildTrainerLayout(this, LanguageStrings.localize(
                LanguageText.app, "阈值与校准"));
        ScrollView scrollView = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content);
        // Height 0 with weight 1 makes the scroll area fill whatever height the trainer layout
        // leaves.
        root.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        content.addView(RunShareHelper.makeTextLine(this, 15, LanguageStrings.localize(
                LanguageText.app,
                "填写已有测量结果。未测项目留空；不自动猜测 FTP 或阈值配速。")));
        ftpInput = addInputField(content, "骑行 FTP（W）",
                InputType.TYPE_CLASS_NUMBER, "如 200");
        paceInput = addInputField(content, "阈值配速（分:秒 /km）",
                InputType.TYPE_CLASS_TEXT, "如 5:00");
        wheelInput = addInputField(content, "轮周长（mm）",
                InputType.TYPE_CLASS_NUMBER, "如 2105");
        content.addView(RunShareHelper.makeTextLine(this, 13, LanguageStrings.localize(
                LanguageText.app,
                "轮周长按实测周长填写。当前没有已验证的轮速传感器换算链路，此值先保留在运动快照中。")));

        sourceText = RunShareHelper.makeTextLine(this, 14, LanguageStrings.localize(
                LanguageText.app, "尚未读取服务器设置"));
        content.addView(sourceText);
        statusText = RunShareHelper.makeTextLine(this, 14, "");
        content.addView(statusText);
        // The TrainingThresholdTask mode matches each button's label: 0 saves, 1 reads the latest
        // settings, 2 loads the backup draft, and 3 edits the maximum and resting heart rates.
        saveButton = RunShareHelper.makeButton(this, LanguageStrings.localize(
                LanguageText.app, "保存阈值"), new TrainingThresholdTask(this, 0));
        content.addView(saveButton);
        loadButton = RunShareHelper.makeButton(this, LanguageStrings.localize(
                LanguageText.app, "读取最新设置"), new TrainingThresholdTask(this, 1));
        content.addView(loadButton);
        draftButton = RunShareHelper.makeButton(this, LanguageStrings.localize(
                LanguageText.app, "载入备份草稿"), new TrainingThresholdTask(this, 2));
        content.addView(draftButton);
        heartRateNote = RunShareHelper.makeTextLine(this, 14, LanguageStrings.localize(
                LanguageText.app,
                "最大/静息心率来自个人资料；运动开始时单独冻结心率策略。"));
        content.addView(heartRateNote);
        content.addView(RunShareHelper.makeButton(this, LanguageStrings.localize(
                LanguageText.app, "编辑最大 / 静息心率"),
                new TrainingThresholdTask(this, 3)));
        content.addView(RunShareHelper.makeTextLine(this, 14, LanguageStrings.localize(
                LanguageText.app,
                "保存只影响之后开始的运动。当前运动和历史记录保留开始时的阈值；训练计划不会因填写 FTP 自动生成。")));

        // A guest has no account, so nothing is read from or written to the server and every input
        // stays disabled.
        if (account == null) {
            statusText.setText(LanguageStrings.localize(
                    LanguageText.app,
                    "请先登录正式账号。游客不会读取或写入云端阈值。"));
            setInputsEnabled(false);
        } else {
            loadThresholds();
        }
    }

    @Override
    public final void onDestroy() {
        // Making every outstanding request stale means a callback that arrives after destruction
        // fails the id check and never touches the views.
        requestGeneration++;
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // onCreate has already started a load and set loading, so the first onResume skips; later
        // resumes refresh from the server.
        if (account != null && !loading) loadThresholds();
    }

    public final EditText addInputField(LinearLayout parent, String label, int type,
                                        String hint) {
        TextView labelView = RunShareHelper.makeTextLine(this, 15, label);
        EditText input = new EditText(this);
        // setLabelFor takes a view id, so each field gets a generated id before the label is
        // linked to it.
        input.setId(View.generateViewId());
        labelView.setLabelFor(input.getId());
        input.setSingleLine(true);
        input.setInputType(type);
        input.setHint(hint);
        input.setMinHeight(RunShareHelper.dpToPx(this, 48));
        input.setTextColor(getColor(R.color.app_text));
        parent.addView(labelView);
        parent.addView(input);
        return input;
    }

    public final boolean isSessionValid() {
        // A finishing or destroyed activity just returns false without touching views.
        if (!isFinishing() && !isDestroyed()) {
            if (account != null && account.isSessionFor(session)) {
                return true;
            }
            // The session changed under the screen. Bumping the generation makes pending responses
            // stale, and clearing currentThresholds keeps save disabled.
            requestGeneration++;
            loading = false;
            currentThresholds = null;
            statusText.setText(LanguageStrings.localize(
                    LanguageText.app, "登录状态已变化，请返回重新打开阈值中心。"));
            setInputsEnabled(false);
        }
        return false;
    }

    public final void setInputsEnabled(boolean enabled) {
        ftpInput.setEnabled(enabled);
        paceInput.setEnabled(enabled);
        wheelInput.setEnabled(enabled);
        // Saving requires a confirmed server baseline in currentThresholds.
        saveButton.setEnabled(enabled && currentThresholds != null);
        loadButton.setEnabled(enabled);
        // Loading a draft also needs one stored under the key "user:" plus the owner id in the
        // drafts preferences file.
        draftButton.setEnabled(enabled && currentThresholds != null && account != null
                && getSharedPreferences("sport_master_threshold_drafts_v1",
                MODE_PRIVATE).contains("user:" + account.ownerId));
    }

    public final void loadThresholds() {
        if (!isSessionValid() || loading) return;
        // Both requests below share this id. A newer load, a session change or onDestroy moves
        // requestGeneration on, which makes both responses stale.
        long id = ++requestGeneration;
        loading = true;
        setInputsEnabled(false);
        statusText.setText(LanguageStrings.localize(LanguageText.app, "正在读取服务器阈值…"));
        apiClient.getWithOwner("/me/training-thresholds", account.ownerId, account.ownerKey,
                new TrainingThresholdCallback(this, id, 0));
        apiClient.getWithOwner("/me", account.ownerId, account.ownerKey,
                new TrainingThresholdCallback(this, id, 1));
    }

    /**
     * Applies a server threshold body to the local store and the fields. A true clearDraftOnSave
     * marks the response to a save, which also picks the saved status message and allows the draft
     * cleanup.
     */
    public static void applyServerThresholds(TrainingThresholdActivity activity,
                                             JSONObject body, long id,
                                             boolean clearDraftOnSave) {
        if (id != activity.requestGeneration || !activity.isSessionValid()) return;
        try {
            RequestCallback parsed = RequestCallback.fromJson(body);
            // A failed local save is turned into an exception so that it takes the same error path
            // as a bad response.
            if (!activity.thresholdStore.saveThresholds(activity.account.ownerId, parsed)) {
                throw new IllegalStateException();
            }
            // The draft is removed only if it still equals pendingDraft, so a draft written after
            // that value was captured survives. This runs under the data lease, and commit writes
            // synchronously before the lease is released.
            if (clearDraftOnSave && activity.pendingDraft != null
                    && AppUtils.acquireDataLease()) {
                try {
                    SharedPreferences drafts = activity.getSharedPreferences(
                            "sport_master_threshold_drafts_v1", MODE_PRIVATE);
                    if (activity.pendingDraft.equals(drafts.getString(
                            "user:" + activity.account.ownerId, null))) {
                        drafts.edit().remove("user:" + activity.account.ownerId).commit();
                    }
                } finally {
                    AppUtils.releaseDataLease();
                }
            }
            activity.pendingDraft = null;
            activity.currentThresholds = parsed;
            // A null field shows as an empty input; per the status text, saving a blank field
            // clears that item.
            activity.ftpInput.setText(parsed.target == null ? "" : parsed.target.toString());
            // The value holds seconds per km as an Integer: 300 gives 5 and 0, shown as "5:00",
            // and 305 is shown as "5:05".
            activity.paceInput.setText(parsed.value == null ? "" :
                    String.format(Locale.ROOT, "%d:%02d", (Integer) parsed.value / 60,
                            (Integer) parsed.value % 60));
            activity.wheelInput.setText(parsed.extra == null ? ""
                    : parsed.extra.toString());
            // A stamp of 0 means nothing is set. Otherwise the version stamp is shown with the
            // effective time, which is parsed from owner as an ISO offset date-time and shown in
            // the device time zone.
            activity.sourceText.setText(parsed.stamp == 0
                    ? LanguageStrings.localize(LanguageText.app, "未设置 · 无测量值")
                    : LanguageStrings.localize(LanguageText.app, "来源：手动输入 · 版本 ")
                    + parsed.stamp + LanguageStrings.localize(LanguageText.app, "\n生效：")
                    + OffsetDateTime.parse((String) parsed.owner).atZoneSameInstant(
                    ZoneId.systemDefault()).format(DateTimeFormatter
                    .ofPattern("yyyy-MM-dd HH:mm:ss")));
            activity.statusText.setText(LanguageStrings.localize(LanguageText.app,
                    clearDraftOnSave
                            ? "已保存到当前账号。下一次开始运动时使用这些设置。"
                            : "已读取服务器设置。留空保存会清除对应项目。"));
        } catch (Exception ignored) {
            // Any failure here, such as a parse, cast, date or local save error, ends with no
            // confirmed baseline, so save and draft stay off until a read succeeds.
            activity.currentThresholds = null;
            activity.statusText.setText(LanguageStrings.localize(LanguageText.app,
                    "服务器响应无效或本机保存失败。尚未确认可用阈值，请重新读取。"));
        }
        // Reached on success and failure alike, so a current response always ends loading and
        // re-enables the inputs.
        activity.loading = false;
        activity.setInputsEnabled(true);
    }

    public static void showRequestError(TrainingThresholdActivity activity, String err,
                                        long id, boolean saving) {
        // Stale or post-session-change errors are dropped exactly like stale successes.
        if (id != activity.requestGeneration || !activity.isSessionValid()) return;
        activity.loading = false;
        // Clearing the baseline disables save until a successful read, so the user has to reload
        // before saving again.
        activity.currentThresholds = null;
        activity.setInputsEnabled(true);
        // Codes are matched as substrings in the order 409, 401, 404; for example, text containing
        // "409" shows the conflict message asking for a reload. Any other error shows a
        // save-unconfirmed or a read-unfinished message, depending on saving.
        activity.statusText.setText(err.contains("409") ? LanguageStrings.localize(LanguageText.app,
                "设置已在其他设备修改。请读取最新设置，再核对并保存。")
                : err.contains("401")
                ? LanguageStrings.localize(LanguageText.app, "登录已失效，请重新登录。")
                : err.contains("404")
                ? LanguageStrings.localize(LanguageText.app,
                "此服务尚未开放阈值中心，当前没有提交成功。")
                : saving ? LanguageStrings.localize(LanguageText.app,
                "保存结果未确认，请先读取最新设置核对。")
                : LanguageStrings.localize(LanguageText.app,
                "读取未完成，请检查网络后重试。未将缓存显示为最新。"));
    }
}
