/*
 * Drives a screen where a signed-in account views its server-side AIUI bindings, binds a new ID,
 * and requests or tracks unbinding. Each resume re-checks the session and calls loadBindings. That
 * method bumps a generation counter and asks CoachApiClient for authorization, and a
 * DeviceListCallback carries the result back; isSessionValid lets late results be dropped once the
 * generation or account no longer matches. refreshBindingUi reconciles the server list and unbind
 * requests with the single binding record kept in IdentityStore, clearing or saving that record,
 * then rebuilds the rows and returns a status message or null. The canBind, loading and login
 * checks together decide whether the inputs and apply button are enabled.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.e_2;
import androidx.appcompat.widget.Q0_2;

import com.example.relay_apk.R;
import com.google.android.material.button.MaterialButton;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.ActionClickListener;
import app.journey.TextJoiner;
import app.plan.DispatchingCallback;
import app.relay.Utils;
import app.session.BindingAuthCallback;
import app.session.BindingRecord;
import app.session.ClientProfile;
import app.session.CoachApiClient;
import app.session.IdentityStore;
import app.session.OwnerSession;
import app.session.SessionManager;
import app.ui.dialog.DialogBuilder;
import app.fieldtest.CalibrationUploadManager;
import aiui.util.BindingSupport;

import java.util.List;
import java.util.Locale;

public class AiuiBindingActivity extends AppCompatActivity {

    public static final int INITIAL_STATE;

    static {
        INITIAL_STATE = 0;
    }

    /**
     * Set in onCreate, so the other methods depend on onCreate having run first; the API client
     * comes from getInstance with this session, and the identity store holds the local binding
     * record that refreshBindingUi reads and rewrites.
     */
    public SessionManager auth;
    public CoachApiClient bindingService;
    public IdentityStore bindingStore;
    // A usable session needs a server token, a non-guest account and a positive user id.
    public final boolean isLoggedIn() {
        String token = auth.getToken();
        return token != null && !token.trim().isEmpty() && !auth.isGuest() && auth.getUserId() > 0;
    }
    public EditText idInput;
    public EditText deviceNameInput;
    public MaterialButton applyButton;
    public MaterialButton retryButton;
    public View bindingPanel;
    public ProgressBar progressBar;
    public TextView statusText;
    public TextView hintText;
    public LinearLayout listContainer;
    /**
     * Bumped on every load, on resume while signed out and on destroy; a result whose captured
     * value differs from this one is stale.
     */
    public long generation;
    /**
     * True while a request is in progress; it keeps the inputs and the row buttons disabled.
     */
    public boolean loading;
    /**
     * Set by refreshBindingUi only when the server has no bindings, no local record is stored and
     * no warning arose; every error view clears it.
     */
    public boolean canBind;
    public boolean checkedFlag;

    /**
     * Blocks binding, clears the device list and shows the given message.
     */
    public final void showUnboundState(String message) {
        // Resets both flags so a later setLoading can't re-enable the form until a successful
        // refresh sets canBind again.
        loading = false;
        canBind = false;
        progressBar.setVisibility(View.GONE);
        applyButton.setEnabled(false);
        idInput.setEnabled(false);
        deviceNameInput.setEnabled(false);
        bindingPanel.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        statusText.setText(message);
        listContainer.removeAllViews();
        hintText.setText(LanguageStrings.localize(LanguageText.app,"本 APK 会保留当前 AIUI ID。请登录原绑定账号查看或申请解绑。"));
        hintText.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aiui_binding);

        auth = new SessionManager(this);
        bindingService = CoachApiClient.getInstance(auth);
        bindingStore = new IdentityStore(this, 0);
        idInput = findViewById(R.id.aiui_id_input);
        deviceNameInput = findViewById(R.id.device_name_input);
        applyButton = findViewById(R.id.apply_binding_button);
        retryButton = findViewById(R.id.retry_binding_button);
        bindingPanel = findViewById(R.id.binding_panel);
        progressBar = findViewById(R.id.binding_progress);
        statusText = findViewById(R.id.binding_status_text);
        hintText = findViewById(R.id.binding_hint_text);
        listContainer = findViewById(R.id.binding_list_container);
        findViewById(R.id.back_button).setOnClickListener(new AiuiBindingClickListener(this,  0));
        // AIUI IDs are capped at nine characters here and in the unbind dialog.
        idInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        idInput.addTextChangedListener(new Q0_2( 1,this));
        // The device name is capped at 32 characters and starts as SmartRun.
        deviceNameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        deviceNameInput.setText("SmartRun");
        applyButton.setOnClickListener(new AiuiBindingClickListener(this,  2));
        retryButton.setOnClickListener(new AiuiBindingClickListener(this,  3));

        // A signed-out start shows the blocked view at once; onResume runs next and repeats the
        // login check.
        if (!isLoggedIn()) {
            showUnboundState(auth.isGuest() ? "游客模式不能绑定，请先登录账号" : "请先登录账号，再绑定眼镜智能体");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-check the session on each resume; only a signed-in account reloads its bindings.
        if (isLoggedIn()) {
            // Clears any stale loading flag and hides retry before the reload; passing false makes
            // the load show its reading message.
            loading = false;
            retryButton.setVisibility(View.GONE);
            loadBindings(false);
        } else {
            // Bumping the generation first makes any load still in flight fail isSessionValid, so
            // it can't overwrite the signed-out view.
            generation += 1;
            showUnboundState(auth.isGuest() ? "游客模式不能绑定，请先登录账号" : "请先登录账号，再绑定眼镜智能体");
        }
    }

    @Override
    public final void onDestroy() {
        // Invalidates pending loads: their captured generation no longer equals this one, so
        // isSessionValid returns false for them.
        generation += 1;
        super.onDestroy();
    }

    /**
     * Starts an authorized fetch of this account's bindings; keepSelection true keeps the current
     * status text instead of the reading message, as used after an HTTP 404 in handleBindError.
     */
    public final void loadBindings(final boolean keepSelection) {
        if (!isLoggedIn()) {
            return;
        }
        // Pre-increment: this request owns the new value, e.g. generation 4 becomes 5 and the
        // callback carries 5 together with the current user id.
        final long requestGeneration = ++generation;
        final long accountId = auth.getUserId();
        // The form stays closed until a result is applied.
        canBind = false;
        bindingPanel.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        if (!keepSelection) {
            statusText.setText(LanguageStrings.localize(LanguageText.app,"正在读取已绑定设备…"));
        }
        CoachApiClient client = bindingService;
        DeviceListCallback callback = new DeviceListCallback(this, requestGeneration, accountId, keepSelection);
        OwnerSession owner = client.getAuthenticatedOwner();
        // Without an owner no authorization is attempted and the callback's error path runs
        // directly on this call.
        if (owner == null) {
            callback.onError("authenticated owner unavailable");
        } else {
            client.ensureAuthorized(owner, new BindingAuthCallback(client, owner, callback, 1));
        }
    }

    /**
     * Each input is enabled only when not loading, binding is allowed and the session is still
     * usable, so ending a load can't reopen a blocked form.
     */
    public final void setLoading(String message, boolean loadingNow) {
        loading = loadingNow;
        progressBar.setVisibility(loadingNow ? View.VISIBLE : View.GONE);
        applyButton.setEnabled(!loadingNow && canBind && isLoggedIn());
        idInput.setEnabled(!loadingNow && canBind && isLoggedIn());
        deviceNameInput.setEnabled(!loadingNow && canBind && isLoggedIn());
        statusText.setText(message);
    }

    /**
     * Reconciles the server bindings and unbind requests with the locally stored binding, rebuilds
     * the rows and returns a warning, or null when none arose. requestsAvailable false means
     * request state couldn't be read, so every row then offers only a refresh.
     */
    public static String refreshBindingUi(AiuiBindingActivity aiuiBindingActivity,List<BindingRecord> list,long accountId,List<ClientProfile> unbindRequests,boolean requestsAvailable) {
        DialogBuilder localBinding = aiuiBindingActivity.bindingStore.readBinding();
        String message = null;
        // In this method index 2 is the case with a stored binding record, and index 1, checked
        // near the end, is the case with none stored.
        if (localBinding.index == 2) {
            DispatchingCallback storedBinding = (DispatchingCallback) localBinding.target;
            // Only a record saved for this same account is reconciled.
            if (storedBinding != null && storedBinding.id == accountId) {
                ClientProfile latestRequest = BindingSupport.findLatestBinding((String) storedBinding.context, unbindRequests);
                // The latest request for the stored record must name the same device ID before its
                // approval counts.
                if (latestRequest != null && latestRequest.deviceId.equals((String) ((DispatchingCallback) localBinding.target).target)) {
                    String requestStatus = latestRequest.locale;
                    if ("approved".equals((requestStatus == null ? "" : requestStatus).trim().toLowerCase(Locale.ROOT))) {
                        DispatchingCallback approvedBinding = (DispatchingCallback) localBinding.target;
                        try {
                            // Upload scheduling is best effort; any failure, even an Error, is
                            // swallowed so it can't stop the record from being cleared.
                            CalibrationUploadManager.INSTANCE.scheduleUpload(approvedBinding.sequence, approvedBinding.id, aiuiBindingActivity.getApplicationContext(), (String) approvedBinding.context);
                        } catch (Throwable ignored) {
                        }
                        // An approved unbind request for the stored binding clears the local record.
                        IdentityStore store = aiuiBindingActivity.bindingStore;
                        String approvedStatus = latestRequest.locale;
                        String accessToken = latestRequest.accessToken;
                        String deviceId = latestRequest.deviceId;
                        int clearResult;
                        if (!"approved".equals((approvedStatus == null ? "" : approvedStatus).trim().toLowerCase(Locale.ROOT))) {
                            clearResult = 3;
                        } else {
                            // The candidate is built from the request's access token and device id
                            // for this user; it must pass isUsable and match the stored owner
                            // before anything is removed.
                            DispatchingCallback released = new DispatchingCallback(accessToken, deviceId, accountId, 1L);
                            if (!IdentityStore.isUsable(released)) {
                                clearResult = 3;
                            } else {
                                // The read, owner check and removal run under the shared lock so
                                // the record can't be replaced between them. Codes: 1 cleared and
                                // confirmed, 2 nothing stored, 3 mismatch or unusable request, 4
                                // and 5 other stored states or a failed write.
                                synchronized (IdentityStore.bindingLock) {
                                    DialogBuilder currentBinding = store.readBinding();
                                    int currentIndex = currentBinding.index;
                                    if (currentIndex == 1) {
                                        clearResult = 2;
                                    } else if (currentIndex == 3) {
                                        clearResult = 4;
                                    } else if (currentIndex == 4) {
                                        clearResult = 5;
                                    } else if (!IdentityStore.isSameOwner((DispatchingCallback) currentBinding.target, released)) {
                                        clearResult = 3;
                                    } else {
                                        boolean committed;
                                        try {
                                            // commit writes synchronously and returns whether it
                                            // succeeded; a thrown RuntimeException counts as
                                            // failure too.
                                            committed = ((SharedPreferences) ((IdentityStore) store.target).target).edit().remove("current_aiui_binding").commit();
                                        } catch (RuntimeException e) {
                                            committed = false;
                                        }
                                        if (!committed) {
                                            clearResult = 5;
                                        } else {
                                            // Success is trusted only once a fresh read reports
                                            // index 1.
                                            clearResult = store.readBinding().index == 1 ? 1 : 5;
                                        }
                                    }
                                }
                            }
                        }
                        // Codes 1 and 2 both leave no record, so it is re-read; any other code
                        // blocks binding through the returned message.
                        if (clearResult != 1 && clearResult != 2) {
                            message = "解绑申请已通过，但本机记录无法安全更新；请勿绑定新设备";
                        } else {
                            localBinding = aiuiBindingActivity.bindingStore.readBinding();
                        }
                    }
                }
            }
        }
        // An empty server list while this account's record is still stored means the server
        // already released it, so the local record is dropped too.
        if (list.isEmpty() && localBinding.index == 2) {
            DispatchingCallback orphanBinding = (DispatchingCallback) localBinding.target;
            if (orphanBinding != null && orphanBinding.id == accountId) {
                try {
                    Context applicationContext = aiuiBindingActivity.getApplicationContext();
                    CalibrationUploadManager.INSTANCE.scheduleUpload(orphanBinding.sequence, orphanBinding.id, applicationContext, (String) orphanBinding.context);
                } catch (Throwable ignored) {
                }
                // Codes 1 and 2 count as cleared; any other code keeps the record and blocks
                // binding.
                int clearBinding = aiuiBindingActivity.bindingStore.clearBinding(accountId);
                if (clearBinding == 1) {
                    localBinding = aiuiBindingActivity.bindingStore.readBinding();
                } else if (clearBinding == 2) {
                    localBinding = aiuiBindingActivity.bindingStore.readBinding();
                } else {
                    message = "服务端已无绑定，但本机记录无法安全更新；暂不允许绑定新设备";
                }
            }
        }
        if (!list.isEmpty()) {
            // More than one server binding is treated as corrupt data and nothing is saved
            // locally.
            if (list.size() != 1) {
                message = "账号绑定数据异常，请联系客服处理后再操作";
            } else {
                BindingRecord bindingRecord = list.get(0);
                ClientProfile serverRequest = BindingSupport.findLatestBinding(bindingRecord.accountId, unbindRequests);
                // The server binding is saved locally unless an approved unbind request for it
                // names the same normalized ID, so a binding being released isn't recorded again.
                if (serverRequest == null || !"approved".equals((serverRequest.locale == null ? "" : serverRequest.locale).trim().toLowerCase(Locale.ROOT)) || !serverRequest.deviceId.equals(BindingSupport.normalizeCode(bindingRecord.aiuiId))) {
                    // Codes 1 and 2 count as saved, 3 means another AIUI ID is already stored, and
                    // anything else is a record fault.
                    int saveResult = aiuiBindingActivity.bindingStore.saveBindingIfAllowed(new DispatchingCallback(bindingRecord.accountId, bindingRecord.aiuiId, accountId, bindingRecord.sequence));
                    if (saveResult != 1 && saveResult != 2) {
                        message = saveResult == 3 ? "本 APK 已绑定另一个 AIUI ID，请登录原账号申请解绑" : "本机绑定记录异常，暂不允许更换 AIUI ID";
                    }
                }
                localBinding = aiuiBindingActivity.bindingStore.readBinding();
            }
        }
        boolean unbound = localBinding.index == 1;
        // Binding opens only with no server binding, no stored record and no warning; e.g. an
        // empty list with a record left by another account keeps it closed.
        aiuiBindingActivity.canBind = list.isEmpty() && unbound && message == null;
        aiuiBindingActivity.bindingPanel.setVisibility(aiuiBindingActivity.canBind ? View.VISIBLE : View.GONE);
        aiuiBindingActivity.applyButton.setEnabled(aiuiBindingActivity.canBind && !aiuiBindingActivity.loading && aiuiBindingActivity.isLoggedIn());
        aiuiBindingActivity.idInput.setEnabled(aiuiBindingActivity.canBind && !aiuiBindingActivity.loading && aiuiBindingActivity.isLoggedIn());
        aiuiBindingActivity.deviceNameInput.setEnabled(aiuiBindingActivity.canBind && !aiuiBindingActivity.loading && aiuiBindingActivity.isLoggedIn());
        aiuiBindingActivity.listContainer.removeAllViews();
        if (list.isEmpty()) {
            if (aiuiBindingActivity.canBind) {
                aiuiBindingActivity.hintText.setText(LanguageStrings.localize(LanguageText.app,"暂无绑定设备。请在眼镜的 SmartRun 设置中查看当前 AIUI ID 后输入绑定。"));
            } else if (localBinding.index == 2 && (DispatchingCallback) localBinding.target != null) {
                StringBuilder localize = new StringBuilder().append(LanguageStrings.localize(LanguageText.app,"本 APK 已保存 AIUI ID "));
                localize.append(BindingSupport.formatCodeWithSpace((String) ((DispatchingCallback) localBinding.target).target));
                Utils.showAppName(LanguageText.app,"。请登录原绑定账号申请解绑。", localize, aiuiBindingActivity.hintText);
                if (message == null) {
                    message = "切换账号不会解除本 APK 的原有 AIUI 绑定";
                }
            } else {
                aiuiBindingActivity.hintText.setText(LanguageStrings.localize(LanguageText.app,"本机绑定状态暂不可用，请稍后重试。"));
                if (message == null) {
                    message = "本机绑定记录异常，暂不允许绑定新设备";
                }
            }
        }
        // The hint shows only for an empty list; rows take its place otherwise.
        aiuiBindingActivity.hintText.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        for (BindingRecord bindingRecord2 : list) {
            View inflate = LayoutInflater.from(aiuiBindingActivity).inflate(R.layout.item_aiui_binding, aiuiBindingActivity.listContainer, false);
            TextView textView = inflate.findViewById(R.id.binding_aiui_text);
            TextView textView2 = inflate.findViewById(R.id.binding_agent_text);
            TextView textView3 = inflate.findViewById(R.id.binding_request_status_text);
            TextView textView4 = inflate.findViewById(R.id.binding_info_text);
            MaterialButton materialButton = inflate.findViewById(R.id.bind_or_unbind_button);
            String formatCodeWithSpace = BindingSupport.formatCodeWithSpace(bindingRecord2.aiuiId);
            textView.setText(formatCodeWithSpace.isEmpty() ? LanguageStrings.localize(LanguageText.app,"AIUI ID · 待服务端分配") : "AIUI ID · " + formatCodeWithSpace);
            textView2.setText(bindingRecord2.assignedAgentId.isEmpty() ? LanguageStrings.localize(LanguageText.app,"智能体 ID · 由服务端分配") : LanguageStrings.localize(LanguageText.app,"智能体 ID · ") + bindingRecord2.assignedAgentId);
            textView4.setText(bindingRecord2.note);
            DispatchingCallback ownedBinding;
            // Unbind actions need this row to match the stored record: its id equals the user, its
            // context equals the row's accountId and its target equals the row's normalized AIUI
            // ID.
            boolean ownsBinding = localBinding.index == 2 && (ownedBinding = (DispatchingCallback) localBinding.target) != null && ownedBinding.id == accountId && ((String) ownedBinding.context).equals(bindingRecord2.accountId) && ((String) ((DispatchingCallback) localBinding.target).target).equals(BindingSupport.normalizeCode(bindingRecord2.aiuiId));
            ClientProfile unbindRequest = BindingSupport.findLatestBinding(bindingRecord2.accountId, unbindRequests);
            // With request state unknown, the row only offers a refresh, enabled unless loading.
            if (!requestsAvailable) {
                textView3.setVisibility(View.VISIBLE);
                textView3.setText(LanguageStrings.localize(LanguageText.app,"解绑申请状态暂不可用"));
                materialButton.setText(LanguageStrings.localize(LanguageText.app,"刷新状态"));
                materialButton.setEnabled(!aiuiBindingActivity.loading);
                materialButton.setOnClickListener(new AiuiBindingClickListener(aiuiBindingActivity, 4));
            } else if (unbindRequest == null) {
                textView3.setVisibility(View.GONE);
                materialButton.setText(LanguageStrings.localize(LanguageText.app,"申请解绑"));
                materialButton.setEnabled(ownsBinding && !aiuiBindingActivity.loading);
                materialButton.setOnClickListener(new AiuiBindingClickListener2(aiuiBindingActivity, bindingRecord2, 0));
            } else {
                textView3.setVisibility(View.VISIBLE);
                String formatBoundTime = formatBoundTime(unbindRequest.region);
                String status = unbindRequest.locale;
                String suffix = "";
                // Matched against the raw status string, unlike the trimmed lowercase checks
                // above, so any other spelling falls to the default refresh.
                switch (status) {
                    case "pending":
                        StringBuilder sb = new StringBuilder();
                        sb.append(LanguageStrings.localize(LanguageText.app,"解绑申请 · 待后台审核"));
                        // The submit time is appended only when formatBoundTime yields text.
                        if (!formatBoundTime.isEmpty()) {
                            suffix = " · " + formatBoundTime;
                        }
                        TextJoiner.appendTo(sb, suffix, textView3);
                        materialButton.setText(LanguageStrings.localize(LanguageText.app,"审核中"));
                        materialButton.setEnabled(ownsBinding && !aiuiBindingActivity.loading);
                        materialButton.setOnClickListener(new ActionClickListener(aiuiBindingActivity, 1, unbindRequest));
                        break;
                    case "rejected":
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(LanguageStrings.localize(LanguageText.app,"解绑申请未通过"));
                        if (!unbindRequest.label.isEmpty()) {
                            suffix = " · " + unbindRequest.label;
                        }
                        TextJoiner.appendTo(sb2, suffix, textView3);
                        materialButton.setText(LanguageStrings.localize(LanguageText.app,"再次申请"));
                        materialButton.setEnabled(ownsBinding && !aiuiBindingActivity.loading);
                        materialButton.setOnClickListener(new AiuiBindingClickListener2(aiuiBindingActivity, bindingRecord2, 1));
                        break;
                    case "stale":
                        textView3.setText(LanguageStrings.localize(LanguageText.app,"解绑申请已失效，请核对当前 AIUI ID"));
                        materialButton.setText(LanguageStrings.localize(LanguageText.app,"重新申请"));
                        materialButton.setEnabled(ownsBinding && !aiuiBindingActivity.loading);
                        materialButton.setOnClickListener(new AiuiBindingClickListener2(aiuiBindingActivity, bindingRecord2, 3));
                        break;
                    case "cancelled":
                        textView3.setText(LanguageStrings.localize(LanguageText.app,"解绑申请已撤回"));
                        materialButton.setText(LanguageStrings.localize(LanguageText.app,"再次申请"));
                        materialButton.setEnabled(ownsBinding && !aiuiBindingActivity.loading);
                        materialButton.setOnClickListener(new AiuiBindingClickListener2(aiuiBindingActivity, bindingRecord2, 2));
                        break;
                    // An approved row can't reapply; it offers a refresh so the next load can
                    // clear the local record.
                    case "approved":
                        textView3.setText(LanguageStrings.localize(LanguageText.app,"解绑申请已通过，正在同步设备状态"));
                        materialButton.setText(LanguageStrings.localize(LanguageText.app,"刷新状态"));
                        materialButton.setEnabled(!aiuiBindingActivity.loading);
                        materialButton.setOnClickListener(new AiuiBindingClickListener(aiuiBindingActivity, 5));
                        break;
                    default:
                        textView3.setText(LanguageStrings.localize(LanguageText.app,"解绑申请状态未知，请刷新"));
                        materialButton.setText(LanguageStrings.localize(LanguageText.app,"刷新状态"));
                        materialButton.setEnabled(!aiuiBindingActivity.loading);
                        materialButton.setOnClickListener(new AiuiBindingClickListener(aiuiBindingActivity, 1));
                        break;
                }
            }
            aiuiBindingActivity.listContainer.addView(inflate);
        }
        return message;
    }

    /**
     * Shortens a timestamp for display: trim, T becomes a space, a trailing Z is dropped and the
     * rest is cut to 16 characters, e.g. YYYY-MM-DDTHH:MM:SSZ becomes YYYY-MM-DD HH:MM. Null
     * yields an empty string.
     */
    public static String formatBoundTime(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().replace('T', ' ');
        if (normalized.endsWith("Z")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.length() > 16) {
            normalized = normalized.substring(0, 16);
        }
        return normalized;
    }

    /**
     * Asks the user to retype the current AIUI ID before an unbind request; it does nothing while
     * loading, and a record without a valid ID only updates the status text.
     */
    public final void showUnbindDialog(final BindingRecord binding) {
        if (loading) {
            return;
        }
        final String aiuiId = BindingSupport.normalizeCode(binding.aiuiId);
        if (!BindingSupport.isValidActivationCode(aiuiId)) {
            statusText.setText(LanguageStrings.localize(LanguageText.app,"绑定记录缺少有效 AIUI ID，暂时无法申请解绑"));
            return;
        }
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setGravity(Gravity.CENTER);
        input.setHint(BindingSupport.formatCodeWithSpace(aiuiId));
        // Typing is limited to letters, digits, hyphen and space, and to nine characters as on the
        // bind form.
        input.setKeyListener(DigitsKeyListener.getInstance(
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789- "));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        input.setSelectAllOnFocus(true);
        DialogBuilder builder = new DialogBuilder(this);
        String title = LanguageStrings.localize(LanguageText.app,"申请解绑眼镜智能体");
        ((e_2) builder.target).d = title;
        StringBuilder message = new StringBuilder();
        message.append(LanguageStrings.localize(LanguageText.app,"请输入当前 AIUI ID ")).append(BindingSupport.formatCodeWithSpace(aiuiId))
                .append(LanguageStrings.localize(LanguageText.app," 提交解绑申请。\n\n提交后会等待后台审核；审核通过前绑定和本机记录"));
        String messageText = TextJoiner.joinMessage(LanguageText.app, "保持不变。审核通过后旧 ID 才会失效。", message);
        e_2 params = (e_2) builder.target;
        params.f = messageText;
        params.t = input;
        // Both buttons get null listeners here; the dialog, its input, the normalized ID and the
        // record are handed to AiuiDialogShowListener when the dialog is shown.
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app,"取消"), null);
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app,"提交申请"), null);
        AlertDialog dialog = builder.buildDialog();
        dialog.setOnShowListener(new AiuiDialogShowListener(this, dialog, input, aiuiId, binding));
        dialog.show();
        input.requestFocus();
    }

    /**
     * Accepts a callback result only when signed in, the captured generation is current and the
     * captured positive account id is the current user. E.g. a generation-5 result after a resume
     * moved it to 6 returns false and changes nothing; the signed-out view appears only when the
     * generation still matches but the session is gone.
     */
    public static boolean isSessionValid(AiuiBindingActivity aiuiBindingActivity,long requestGeneration,long accountId) {
        if (aiuiBindingActivity.isLoggedIn() && requestGeneration == aiuiBindingActivity.generation && accountId > 0 && accountId == aiuiBindingActivity.auth.getUserId()) {
            return true;
        }
        if (requestGeneration == aiuiBindingActivity.generation && !aiuiBindingActivity.isLoggedIn()) {
            aiuiBindingActivity.showUnboundState("登录状态已失效，请重新登录后再绑定");
        }
        return false;
    }

    /**
     * Closes binding and removes the rows when the account's state can't be confirmed, but leaves
     * the loading flag, progress bar and inputs as they are.
     */
    public static void showAuthUnavailable(AiuiBindingActivity aiuiBindingActivity,String message) {
        aiuiBindingActivity.canBind = false;
        aiuiBindingActivity.bindingPanel.setVisibility(View.GONE);
        aiuiBindingActivity.listContainer.removeAllViews();
        aiuiBindingActivity.hintText.setText(LanguageStrings.localize(LanguageText.app,"暂时无法确认账号绑定状态，请稍后刷新。"));
        aiuiBindingActivity.hintText.setVisibility(View.VISIBLE);
        aiuiBindingActivity.statusText.setText(message);
    }

    /**
     * Maps a failed bind (bindRequest true) or unbind request to a status message and ends
     * loading; unauthorized errors switch to the blocked signed-out view instead.
     */
    public static void handleBindError(AiuiBindingActivity aiuiBindingActivity,String error,boolean bindRequest) {
        if (BindingSupport.isUnauthorizedError(error)) {
            aiuiBindingActivity.showUnboundState(BindingSupport.toUserErrorMessage(error));
            return;
        }
        // Matching uses a lowercase copy so the HTTP code text is found whatever its case; null
        // becomes empty.
        String lowerError = error == null ? "" : error.toLowerCase(Locale.ROOT);
        // For bind, HTTP 409 means a local installation conflict, an account already bound, or
        // otherwise an ID or device already bound. For unbind, 409 with a pending or already-has
        // marker means a request is waiting, other 409s mean the ID changed, and 404 means the
        // binding or request is gone. Anything else goes through toUserErrorMessage.
        aiuiBindingActivity.setLoading(bindRequest
                ? lowerError.contains("http 409")
                        ? BindingSupport.isLocalInstallationError(error) ? "本 APK 已绑定一个 AIUI ID，请先申请解绑并等待审核"
                        : !(lowerError.contains("account already has") || lowerError.contains("账号已绑定")) ? "该 AIUI ID 或设备已经绑定，请刷新设备列表" : "当前账号已绑定眼镜智能体，请先申请解绑并等待审核"
                        : BindingSupport.toUserErrorMessage(error)
                : lowerError.contains("http 409")
                        ? (lowerError.contains("pending") || lowerError.contains("待审核") || lowerError.contains("already has")) ? "已有解绑申请正在等待后台审核" : "当前 AIUI ID 已变化，请刷新后重新提交申请"
                        : lowerError.contains("http 404") ? "该绑定或解绑申请已不存在，正在刷新" : BindingSupport.toUserErrorMessage(error), false);
        if (bindRequest) {
            return;
        }
        // Only an unbind 404 reloads, and it keeps the status message just set.
        if (lowerError.contains("http 404")) {
            aiuiBindingActivity.loadBindings(true);
        }
    }
}
