/*
 * One click handler shared by several dialogs, where mode selects the behaviour and six generic
 * slots hold that behaviour's inputs, which onClick casts back per mode. Mode 0 saves AI
 * data-sharing consent for the account, mode 1 opens a confirmation dialog for a coach proposal,
 * mode 2 renames a route through a background task, mode 3 changes a navigation session's total
 * lap target, and any other mode stores a scanned Bluetooth device as the preferred one. A slot's
 * meaning depends on mode, so each constructor and its branch in onClick must agree on slot order.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.backup.OwnerPreferences;
import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.plan.CoachProposal;
import app.route.NavigationSnapshot;
import app.relay.poll.RelayCallback;
import app.ui4.PageLoadConsumer;
import app.relay.Utils;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.jaldaren.session.TaskRunnable;
import app.video.CancelCheck;

import org.json.JSONObject;

public final class MultiActionClickListener2
          implements View.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final KeyEvent.Callback fifth;
    public final Object sixth;

    /**
     * General constructor for modes whose fifth value is a dialog; the caller picks the mode, and
     * the slot contents must match that mode's casts in onClick.
     */
    public MultiActionClickListener2(Object first, Object second, Object third, Object fourth,
                              androidx.appcompat.app.i dialog, Object sixth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = dialog;
        this.sixth = sixth;
    }

    /**
     * Mode 1 puts the activity in the second slot and the cancel check in the third, matching case
     * 1, and the message TextView fills the KeyEvent.Callback-typed fifth slot.
     */
    public MultiActionClickListener2(boolean[] localUploading, CancelCheck shouldContinue,
                              androidx.appcompat.app.l_2 activity, CoachProposal proposal,
                              TextView messageView, PageLoadConsumer presenter) {
        mode = 1;
        this.first = localUploading;
        this.third = shouldContinue;
        this.second = activity;
        this.fourth = proposal;
        this.fifth = messageView;
        this.sixth = presenter;
    }

    /**
     * Mode 4 stores the dialog in the fifth slot because of that slot's type, so the scan callback
     * goes in the sixth.
     */
    public MultiActionClickListener2(Context context, String macAddress, String bestName, BluetoothLeScanner bluetoothleScanner, ScanCallback leScanCb, androidx.appcompat.app.i alertDialog2) {
        mode = 4;
        this.first = context;
        this.second = macAddress;
        this.third = bestName;
        this.fourth = bluetoothleScanner;
        this.sixth = leScanCb;
        this.fifth = alertDialog2;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                boolean[] aiConsentSubmitting = (boolean[]) this.first;
                androidx.appcompat.app.l_2 activity = (androidx.appcompat.app.l_2) this.second;
                SessionManager sessionManager = (SessionManager) this.third;
                Account account = (Account) this.fourth;
                androidx.appcompat.app.i dialog = (androidx.appcompat.app.i) this.fifth;
                Runnable afterConsent = (Runnable) this.sixth;

                // The one-element array is shared with the RelayCallback built below, so taps are
                // ignored while it is set.
                if (!aiConsentSubmitting[0]) {
                    // If the activity, session or account no longer qualifies, the dialog just
                    // closes without saving anything.
                    if (!AiSharingUtils.isActivityAlive(activity, sessionManager, account)) {
                        dialog.dismiss();
                        return;
                    }
                    aiConsentSubmitting[0] = true;
                    // Both buttons, fetched with the positive (-1) and negative (-2) button ids,
                    // are disabled and the dialog made non-cancelable so it cannot be closed or
                    // resubmitted while the request runs.
                    View positive = dialog.h(-1);
                    positive.setEnabled(false);
                    dialog.h(-2).setEnabled(false);
                    dialog.setCancelable(false);
                    try {
                        // The body records acceptance of AI sharing version 1 and goes through
                        // putToSession to /me with the account's user id and token; RelayCallback
                        // mode 3 gets the dialog, flag, button and follow-up runnable.
                        JSONObject body = new JSONObject()
                                .put("accepted_ai_sharing_v", 1);
                        CoachApiClient.getInstance(sessionManager)
                                .putToSession("/me", body, account.userId, account.token,
                                        new RelayCallback(activity, sessionManager, account, dialog,
                                                aiConsentSubmitting, positive, afterConsent, 3));
                    } catch (Exception ex) {
                        // A failure before the request is queued restores the flag, buttons and
                        // cancelability so the user can retry, and combines the disclosure text
                        // with a note that consent was not saved.
                        aiConsentSubmitting[0] = false;
                        positive.setEnabled(true);
                        dialog.h(-2).setEnabled(true);
                        dialog.setCancelable(true);
                        StringBuilder sb = new StringBuilder("仅在你使用相应 AI 功能时，以下服务会处理必要数据：\n\n• DeepSeek（中国大陆）：训练统计、健康资料与对话/餐食文字，用于计划、点评、教练对话和营养估算。\n• EverMind / EverOS Cloud（境外）：训练摘要、教练洞察和对话，用于长期记忆；使用化名标识，不主动附带手机号、姓名或原始 GPS 轨迹。你在问题中自行写入的信息可能随对话发送。\n• EverMe（需另外连接你自己的账号）：按教练问题发送检索关键词，读取相关记忆片段并交给 DeepSeek 生成教练回答；符合条件的成功回答会尝试保存本次完整问题和回复。不会主动附带运动大师手机号、登录凭证、原始 GPS 轨迹或实时传感器流；你在问题中自行写入的信息可能随完整问答保存。断开连接会停止后续读写并请求撤权，不会自动删除 EverMe 已保存的记忆。\n• 腾讯语音识别（中国上海）：你单独确认使用眼镜麦克风后，单次最多8秒录音用于转写；原始音频仅在服务器内存处理，不保存、不记入日志。转写文字按现有教练与记忆设置处理。拒绝眼镜录音仍可使用手机语音与运动HUD。\n• 腾讯语音合成（当前 API 区域为新加坡）：教练播报文字用于合成语音，不主动附带直接身份信息。\n• 腾讯 TokenHub（中国）：你主动拍摄或选择的饮食照片，用于食物识别。\n\n应用的主站、API 和账号数据库位于中国上海；新加坡仅保留部分辅助转发和恢复副本。境外使用时，你提交的账号数据会传输至中国，第三方服务也可能在其他地区处理数据。照片估算需你核对后确认保存。你可随时在设置中撤回许可；本机运动、手动填写营养不受影响。撤回不会自动删除已经保存的数据，数据删除方式见隐私政策。");
                        String message = TextJoiner.join(LanguageText.app, "\n\n许可未保存，请重试。", sb);
                        // Update the dialog message in place, including the view if it is already shown
                        androidx.appcompat.app.h alert = dialog.f;
                        alert.e = message;
                        TextView messageView = alert.v;
                        if (messageView != null) {
                            messageView.setText(message);
                        }
                    }
                }
                return;
            }
            case 1: {
                boolean[] localUploading = (boolean[]) this.first;
                CancelCheck shouldContinue = (CancelCheck) this.third;
                Activity activity = (androidx.appcompat.app.l_2) this.second;
                CoachProposal proposal = (CoachProposal) this.fourth;
                TextView messageView = (TextView) this.fifth;
                PageLoadConsumer presenter = (PageLoadConsumer) this.sixth;
                // The click does nothing while the shared upload flag is set, when the cancel
                // check returns false, or when the activity is finishing or destroyed and can no
                // longer show a dialog.
                if (localUploading[0]) {
                    return;
                }

                if (!shouldContinue.getAsBoolean()) {
                    return;
                }

                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                // The confirmation dialog shows the proposal title and summary plus a note that
                // nothing is adopted, booked or started automatically; the positive label depends
                // on whether the proposal has an operation, and its DialogActionListener (mode 0)
                // receives the same shared flag and cancel check.
                DialogBuilder dialogBuilder = new DialogBuilder(activity);
                ((androidx.appcompat.app.e_2) dialogBuilder.target).d = proposal.title;
                StringBuilder summary = new StringBuilder().append(proposal.buildSummaryText());
                ((androidx.appcompat.app.e_2) dialogBuilder.target).f = TextJoiner.join(LanguageText.app, "\n\n不会自动采用、预约或开始运动。", summary);
                dialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "返回修改"), null);
                dialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, proposal.operation == null || proposal.operation.isEmpty() ? "确认进入" : "确认生成 / 调整"), new DialogActionListener(localUploading, shouldContinue, activity, messageView, presenter, proposal, 0));
                dialogBuilder.show();
                return;
            }
            case 2: {
                RouteNavigationActivity activity = (RouteNavigationActivity) this.first;
                String ownerId = (String) this.second;
                String sessionId = (String) this.third;
                String controlToken = (String) this.fourth;
                androidx.appcompat.app.i dialog = (androidx.appcompat.app.i) this.fifth;
                EditText nameInput = (EditText) this.sixth;
                // The owner, session and control token captured when the dialog opened must still
                // be the current command target; otherwise the dialog closes and the screen
                // redraws instead of sending a stale rename.
                if (!activity.canSendCommand() || !activity.isCommandTargetValid(ownerId, sessionId, controlToken)) {
                    dialog.dismiss();
                    activity.refreshUi();
                    return;
                }

                String name = Utils.readText(nameInput);

                // An empty name keeps the dialog open with a field error.
                if (name.isEmpty()) {
                    nameInput.setError("请输入路线名称");
                } else {
                    dialog.dismiss();
                    // exportPending is set and refreshVersion incremented before refreshUi, and
                    // the new version value is handed to the TaskRunnable (mode 6) queued on
                    // ioExecutor along with the target and name.
                    activity.exportPending = true;
                    long version = ++activity.refreshVersion;
                    activity.refreshUi();
                    activity.statusText.setText(LanguageStrings.localize(LanguageText.app, "正在保存名称…"));
                    activity.ioExecutor.execute(new TaskRunnable(activity, version, ownerId, sessionId, controlToken, name, 6));
                }
                return;
            }
            case 3: {
                RouteNavigationActivity activity = (RouteNavigationActivity) this.first;
                NavigationSnapshot snapshot = (NavigationSnapshot) this.second;
                androidx.appcompat.app.i dialog = (androidx.appcompat.app.i) this.fifth;
                EditText lapsInput = (EditText) this.sixth;
                // The total may not fall below the laps already completed, nor below one.
                int laps;
                try {
                    laps = Integer.parseInt(Utils.readText(lapsInput));
                } catch (NumberFormatException e) {
                    // Empty or non-numeric input becomes 0, which always fails the check below
                    // because the minimum is at least one; with 3 laps completed, 2 is rejected
                    // and 5 sends SET_TOTAL_LAPS 5.
                    laps = 0;
                }
                if (laps < Math.max(1, snapshot.completedLaps)) {
                    lapsInput.setError(LanguageStrings.localize(LanguageText.app, "总目标不能少于已完成圈数"));
                    return;
                }
                dialog.dismiss();
                activity.sendCommand(snapshot, "SET_TOTAL_LAPS", laps);
                return;
            }
            default: {
                Context ctx = (Context) this.first;
                String mac = (String) this.second;
                String bestName = (String) this.third;
                BluetoothLeScanner scanner = (BluetoothLeScanner) this.fourth;
                ScanCallback cb = (ScanCallback) this.sixth;
                androidx.appcompat.app.i dialog = (androidx.appcompat.app.i) this.fifth;
                // The address and name go into the fpsr_ble preferences through the application
                // context; apply writes them asynchronously.
                ctx.getApplicationContext().getSharedPreferences("fpsr_ble", 0).edit()
                        .putString("preferred_mac", mac).putString("preferred_name", bestName).apply();
                // Marks the device step in the scoped fpsr_newbie preferences and logs a pairing
                // event; any exception here is swallowed so it cannot stop the binding, toast and
                // scan shutdown that follow.
                try { OwnerPreferences.getScopedPreferences(ctx, "fpsr_newbie").edit().putBoolean("t_device", true).apply(); com.example.relay_apk.analytics.Analytics.logEvent(ctx, "hr_strap_paired", null); } catch (Exception ignored) {}
                Toast.makeText(ctx, LanguageStrings.localize(LanguageText.app, "已绑定 ") + bestName + LanguageStrings.localize(LanguageText.app, " · 下次跑步自动连接"), Toast.LENGTH_LONG).show();
                // The scan is stopped with the same scanner and callback that started it, then the
                // dialog closes.
                app.ui4.PageFragment.stopScan(ctx, scanner, cb);
                dialog.dismiss();
            }
        }
    }
}
