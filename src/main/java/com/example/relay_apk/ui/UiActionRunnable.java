/*
 * Dispatches many unrelated small UI actions by mode, each casting target to the type its mode
 * expects. A mode paired with the wrong target fails with ClassCastException when run. Many cases
 * first check that the activity is not finishing or destroyed, or that its session, account or
 * request is still current, and do nothing when it is not. Modes 0 to 24 have their own cases, and
 * any other value runs the weekly report load-failure case.
 */
package com.example.relay_apk.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import app.coach.CoachErrorHandler;
import com.example.relay_apk.R;
import com.example.relay_apk.analytics.Analytics;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.intercom.CallbackDispatcher;
import app.intercom.DelayedAction;
import app.plan.RunSession;
import app.relay.poll.RelayCallback;

public final class UiActionRunnable implements Runnable {
    public final Object target;
    public final int mode;
    public UiActionRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        switch (mode) {
            // Mode 0 asks the RelayCallback target to show its data notice.
            case 0:
                ((RelayCallback) target).showDataNotice();
                break;
            case 1:
                {
                    // Here target is a ContentInfoCompat whose getTarget returns the activity. The
                    // result of applyConsent picks which of two string resources is shown, and
                    // requestInFlight is cleared only when consent is ready.
                    AnalyticsPrivacyActivity activity = (AnalyticsPrivacyActivity) ((app.compat.ContentInfoCompat) target).getTarget();
                    if (activity.isConsentReady()) {
                        activity.requestInFlight = false;
                        activity.showStatus(activity.getString(
                                Analytics.applyConsent(activity, activity.previewEnabled) ? 2131823826 : 2131823834));
                    }
                    break;
                }
            case 2:
                ((WheelPickerView) target).commitValue(Math.round(((WheelPickerView) target).value));
                break;
            case 3:
                {
                    CoachPlanBuilderActivity activity = (CoachPlanBuilderActivity) ((CallbackDispatcher) target).target;
                    activity.scrollView.fullScroll(130);
                    break;
                }
            case 4:
                {
                    FullscreenMapActivity activity = (FullscreenMapActivity) target;
                    // The hint is shown only while the activity is still alive.
                    if (activity.isFinishing() || activity.isDestroyed()) break;
                    TextView hint = activity.findViewById(R.id.fullMapHint);
                    hint.setText("本机 GPX 不可用，请重新选择路线");
                    hint.setVisibility(View.VISIBLE);
                    break;
                }
            case 5:
                ((SessionViewModel) target).expireSession();
                break;
            case 6:
                ((AudioCueController) target).update();
                break;
            case 7:
                {
                    InviteActivity activity = (InviteActivity) target;
                    // Acts only while a result is still awaited, so a result that arrived first
                    // wins over this timeout. The refresh button is enabled again so the user can
                    // retry.
                    if (activity.awaitingResult && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.loadGeneration++;
                        if (activity.refreshTask != null) {
                            activity.refreshTask.cancel();
                        }
                        activity.awaitingResult = false;
                        activity.findViewById(R.id.refreshInviteButton).setEnabled(true);
                        ((TextView) activity.findViewById(R.id.inviteStatusText)).setText(LanguageStrings.localize(LanguageText.app, "读取运动记录超时，请重试；也可直接分享邀请文案。"));
                    }
                    break;
                }
            case 8:
                {
                    InviteActivity activity = (InviteActivity) ((app.compat.ContentInfoCompat) target).getTarget();
                    // The failure text is shown only if the account still matches the activity's
                    // session.
                    if (activity.isFinishing() || activity.isDestroyed() || !activity.account.isCurrent(activity.session)) {
                        break;
                    }
                    ((TextView) ((InviteActivity) ((app.compat.ContentInfoCompat) target).getTarget()).findViewById(2131231228)).setText(LanguageStrings.localize(LanguageText.app, "邀请码加载失败，点击上方重新加载"));
                    break;
                }
            case 9:
                ((LanguageSettingsActivity145) target).finish();
                break;
            case 10:
                {
                    OnboardingActivity authActivity = (OnboardingActivity) ((ReportLoadCallback) target).activity;
                    // The auth_timeout toast appears only while the session is still valid.
                    if (authActivity.isSessionValid()) {
                        Toast.makeText(authActivity, authActivity.getString(R.string.auth_timeout), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            case 11:
                {
                    OpenSourceLicensesActivity activity = (OpenSourceLicensesActivity) target;
                    // Nothing is copied until a notice is selected. selectedDocument must be a
                    // valid index into documentTitleIds, and that document's title becomes the
                    // clip label.
                    if (activity.selectedNotice == null) break;
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        int titleRes = activity.documentTitleIds[activity.selectedDocument];
                        clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(titleRes), activity.selectedNotice));
                        Toast.makeText(activity, R.string.oss_copied, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            case 12:
                {
                    // The player sits in slot 0 of an array shared by reference, so clearing the
                    // slot is seen by the array's other holders. The slot is nulled even if
                    // release throws, and a second run does nothing.
                    MediaPlayer[] players = (MediaPlayer[]) target;
                    if (players[0] != null) {
                        try {
                            players[0].release();
                        } catch (Exception ignored) {
                        }
                        players[0] = null;
                    }
                    break;
                }
            case 13:
                {
                    RouteDownloadCallback callback = (RouteDownloadCallback) target;
                    // Only a callback that is still current clears pending and refreshes the run
                    // screen.
                    if (callback.isCurrent()) {
                        RunActivity activity = callback.activity;
                        activity.pending = false;
                        activity.refreshUi();
                    }
                    break;
                }
            case 14:
                {
                    // The host's upload task is retried only if one exists.
                    RunSession uploadTask = ((RunDetailActivity) ((DelayedAction) target).host).uploadTask;
                    if (uploadTask != null) {
                        uploadTask.retry();
                    }
                    break;
                }
            case 15:
                {
                    RunDetailActivity activity = (RunDetailActivity) ((RunDetailPresenter) target).owner;
                    // The timeout is marked and its text shown only while the session is alive.
                    if (activity.isSessionAlive()) {
                        activity.timedOut = true;
                        ((TextView) activity.findViewById(2131231638)).setText(activity.getString(2131824042));
                    }
                    break;
                }
            case 16:
                // Shows a short load-failure toast on the group callback's activity.
                Toast.makeText(((RunGroupCallback) target).activity, LanguageStrings.localize(LanguageText.app, "加载失败"), Toast.LENGTH_SHORT).show();
                break;
            case 17:
                ((RunGroupActivity) target).loadGroups();
                break;
            case 18:
                ((SaveRunActivity) ((ReportLoadCallback) target).activity).handleTimeout();
                break;
            case 19:
                {
                    // append keeps the existing title text and adds the auth_slow string after it.
                    SaveRunActivity activity = (SaveRunActivity) ((androidx.appcompat.app.u_2) target).c;
                    activity.titleView.append(activity.getString(R.string.auth_slow));
                    break;
                }
            case 20:
                {
                    CoachErrorHandler handler = (CoachErrorHandler) target;
                    SaveRunActivity activity = (SaveRunActivity) handler.activity;
                    // The error toast is shown and the screen closed only while the session is
                    // still active.
                    if (activity.isSessionActive()) {
                        Toast.makeText(activity, activity.getString(R.string.friend_firmware_error), Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                    break;
                }
            case 21:
                {
                    ShareMakerActivity activity = (ShareMakerActivity) target;
                    // The share screen closes once its session is no longer valid.
                    if (!activity.isSessionValid()) {
                        activity.finish();
                    }
                    break;
                }
            case 22:
                ((SessionViewModel2) target).beginSession();
                break;
            case 23:
                {
                    RunRequest request = (RunRequest) target;
                    // Acts only when the request is not cleared, a share intent is held and the
                    // session has become invalid. It bumps requestVersion, cancels any load
                    // (cancel(true) may interrupt it) and publishes an invalid ActionRequest with
                    // an account-changed message.
                    if (!request.cleared && request.shareIntent != null && !request.isSessionValid()) {
                        request.requestVersion++;
                        if (request.loadFuture != null) {
                            request.loadFuture.cancel(true);
                        }
                        request.stateData.setValue(new ActionRequest("invalid", null, "账号已变化，分享数据已清除", 2));
                    }
                    break;
                }
            case 24:
                // Moves from the splash screen to MainShellActivity with a fade, unless the splash
                // activity is already finishing or destroyed.
                if (!((SplashActivity) target).isFinishing() && !((SplashActivity) target).isDestroyed()) {
                    ((SplashActivity) target).startActivity(new Intent((SplashActivity) target, MainShellActivity.class));
                    ((SplashActivity) target).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    ((SplashActivity) target).finish();
                }
                break;
            default:
                // The default case shows the weekly report failure notice only while that activity
                // is alive.
                if (!((WeeklyReportActivity) ((ReportLoadCallback) target).activity).isFinishing() && !((WeeklyReportActivity) ((ReportLoadCallback) target).activity).isDestroyed()) {
                    ((WeeklyReportActivity) ((ReportLoadCallback) target).activity).showNotice("报告加载失败,返回重进试试", true);
                }
                break;
        }
    }
}
