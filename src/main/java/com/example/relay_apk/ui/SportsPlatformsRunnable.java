/*
 * Runs one deferred step on SportsPlatformsActivity, picked by the action code from the
 * constructor. The steps cover EverMe consent, status query and disconnect, the AI sharing screen,
 * a session recheck, a COROS tools request, a provider refresh, and file pickers. Several branches
 * first confirm that the session is valid and that no EverMe or sync work is in progress. Code 7
 * opens the generic file picker, and any code not listed opens the Garmin one.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.Intent;

import app.ui.dialog.DialogBuilder;
import app.session.Account;
import app.session.EverMeState;

public final class SportsPlatformsRunnable implements Runnable {
    public final int action;
    public final SportsPlatformsActivity activity;

    public SportsPlatformsRunnable(SportsPlatformsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                SportsPlatformsActivity.showEverMeConsentDialog(this.activity);
                return;
            case 1: {
                SportsPlatformsActivity activity = this.activity;
                // The status text is looked up by resource id, with built-in fallback text passed
                // alongside it.
                activity.queryEverMeStatus(activity.localizedString(2131823661, "正在查询 EverMe 连接状态…"));
                return;
            }
            case 2: {
                SportsPlatformsActivity activity = this.activity;
                // Disconnect is offered only when the session is valid, no EverMe operation is in
                // progress, a state is known and its value is 3, 4, 5 or 6. Otherwise nothing is
                // shown.
                if (activity.isSessionValid() && !activity.everMeBusy) {
                    EverMeState everMeState = activity.everMeState;
                    if (everMeState != null) {
                        int state = everMeState.state;
                        if (state == 3 || state == 4 || state == 5 || state == 6) {
                            DialogBuilder builder = new DialogBuilder(activity);
                            String localizedString = activity.localizedString(2131823651, "断开 EverMe");
                            androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.target;
                            params.d = localizedString;
                            params.f = activity.localizedString(2131823653, "停止本账号使用 EverMe 连接，并向 EverMe 请求撤销授权。远端撤销可能需要重试；断开不会删除已经保存的历史记忆或运动记录。");
                            builder.setNegativeButton(activity.localizedString(2131823648, "取消"), null);
                            // Confirming goes to SportsPlatformsClickListener2 with code 1, and
                            // the dialog is shown through the activity's own showDialog.
                            builder.setPositiveButton(activity.localizedString(2131823652, "断开并请求撤销"), new SportsPlatformsClickListener2(activity, 1));
                            activity.showDialog(builder.buildDialog());
                        }
                    }
                }
                return;
            }
            case 3: {
                Context context = this.activity;
                context.startActivity(new Intent(context, AiSharingSettingsActivity.class));
                return;
            }
            case 4: {
                SportsPlatformsActivity activity = this.activity;
                // Returns early when the activity is destroyed or finishing, or when private mode
                // still needs setup. For a matching session it also returns, unless private mode
                // has a memory account that is not bound to the session store. Only the remaining
                // cases reach isSessionValid, whose result is not used here.
                if (!activity.destroyed && !activity.isFinishing() && (!activity.privateMode || !activity.needsSetup)) {
                    if (activity.matchesSession()) {
                        if (!activity.privateMode) {
                            return;
                        }
                        Account account = activity.memoryAccount;
                        if (account == null || account.isBoundTo(activity.sessionStore)) {
                            return;
                        }
                    }
                    activity.isSessionValid();
                    return;
                }
                return;
            }
            case 5: {
                SportsPlatformsActivity activity = this.activity;
                // The syncing flag makes the tap skip while work is already running. The GET
                // carries the user id and session key, and its reply goes through
                // SportsJsonCallback code 0 to SportsPlatformCallback code 5.
                if (activity.isSessionValid() && !activity.syncing) {
                    activity.setStatus("正在读取 COROS 工具状态…", true);
                    activity.apiClient.getWithOwner("/integrations/sports/coros/tools", activity.userId, activity.sessionKey, new SportsJsonCallback(activity, new SportsPlatformCallback(activity, 5), 0));
                    return;
                }
                return;
            }
            case 6:
                this.activity.refreshProviders();
                return;
            case 7:
                // The generic picker uses the other key with the flag false, while the default
                // branch uses the garmin key with the flag true.
                this.activity.showFilePicker("other", "其他设备 / 通用文件", false);
                return;
            default:
                this.activity.showFilePicker("garmin", "Garmin 用户文件", true);
                return;
        }
    }
}
