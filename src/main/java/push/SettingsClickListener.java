/*
 * Routes clicks on the push settings screen by the action code fixed at construction: close, check
 * status online, request push, disable, or open one of three other screens. The status and disable
 * cases raise the activity's generation counter. StatusTextRunnable compares that counter before
 * writing, so replies from an earlier request are dropped once a newer one starts.
 */
package push;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.example.relay_apk.push.PushSettingsActivity;
import com.example.relay_apk.ui.CompanionCoachActivity;
import com.example.relay_apk.ui.PreWorkoutScheduleActivity;
import com.example.relay_apk.ui.SubScreenActivity;

import app.session.Account;
import app.session.SessionManager;

import app.workout.CoachHelpers;

public final class SettingsClickListener implements View.OnClickListener {
    public final int action;
    public final PushSettingsActivity activity;

    public SettingsClickListener(PushSettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                int noRequest = PushSettingsActivity.NO_REQUEST;
                activity.finish();
                return;
            }
            case 1: {
                PushSettingsActivity activity = this.activity;
                // This request's number; a later click raises generation again and makes this
                // number stale.
                int requestId = ++activity.generation;
                activity.statusView.setText(
                        RemotePushManager.describeStatus(activity)
                                + app.i18n.LanguageStrings.localize(app.i18n.LanguageText.app, "\n正在联网核对…"));
                StatusPoster notifier = new StatusPoster(activity, requestId, 1);
                Context appContext = activity.getApplicationContext();
                SessionManager tokenProvider = new SessionManager(appContext);
                Account account = Account.current(tokenProvider);
                if (account == null) {
                    // Posted through the notifier even on the UI thread, so the same generation
                    // check applies.
                    notifier.postStatus("请先登录，再核对本人的提醒状态");
                } else {
                    // The status check runs on the shared executor, queued behind any pending push
                    // work.
                    RemotePushManager.executor.execute(new com.huawei.hihealth.i(account, appContext, notifier, 8));
                }
                return;
            }
            case 2: {
                int noRequest = PushSettingsActivity.NO_REQUEST;
                activity.requestPush();
                return;
            }

            case 3: {
                PushSettingsActivity activity = this.activity;
                // Invalidates any status reply still in flight before disabling.
                activity.generation++;
                try {
                    RemotePushManager.disable(activity);
                    activity.showStatus("本机远程通知已关闭；网络解绑失败也不会显示旧通知。");
                } catch (RuntimeException ignored) {
                    // Reached when disable throws, for example when its settings commit fails;
                    // disable swallows cleanup errors itself.
                    activity.showStatus("无法保存关闭设置，请重试。");
                }
                return;
            }
            case 4: {
                int noRequest = PushSettingsActivity.NO_REQUEST;
                Context context = activity;
                context.startActivity(new Intent(context, SubScreenActivity.class)
                        .putExtra("screen", "notifs"));
                return;
            }
            case 5: {
                int noRequest = PushSettingsActivity.NO_REQUEST;
                Context context = activity;
                context.startActivity(new Intent(context, PreWorkoutScheduleActivity.class)
                        .putExtra("coach_domain", CoachHelpers.getCurrentSportMode(context)));
                return;
            }
            // Any code other than 0 to 5 opens the companion coach screen.
            default: {
                int noRequest = PushSettingsActivity.NO_REQUEST;
                Context context = activity;
                context.startActivity(new Intent(context, CompanionCoachActivity.class)
                        .putExtra("domain", CoachHelpers.getCurrentSportMode(context)));
            }
        }
    }
}
