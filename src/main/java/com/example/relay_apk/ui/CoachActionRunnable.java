/*
 * Carries out one of the coach screen's actions on a CompanionCoachActivity, chosen by an integer
 * code. The codes cover closing, requesting an explanation, reloading, sending the pending action,
 * opening other screens, the check-in and quiet-hours forms, and switching cross-day
 * companionship. The form actions build a panel and hand it to showEditDialog. Codes 9 and 11 wrap
 * new instances with codes 2 and 13 in DialogHelper.runIfAlive, and 13 falls into the default
 * branch.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;
import app.ui4.CoachTask;

import app.task.ActionRunnable;

public final class CoachActionRunnable implements Runnable {
    public final int action;
    public final CompanionCoachActivity activity;

    public CoachActionRunnable(CompanionCoachActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }


    @Override
    public final void run() {
        // Consent text shared by case 11 and the default branch when companionship is being
        // switched on.
        String consentText = "在你明确接受后建立一次回顾约定。回访仅在应用内显示，遵守安静时间；不自动改变训练日历或提高强度。你可随时改期、拒绝、静音或撤回。";
        String enableTitle = "开启跨日陪伴？";
        switch (action) {
            case 0: activity.finish(); break;
            case 1: // AI explanation request
            { final CompanionCoachActivity coach = activity; coach.requestSeq++; coach.insightState = "正在请求受限智能解释"; coach.render(); final long seq = coach.requestSeq;
                if (coach.isSessionValid(coach.authSession) && coach.aiAccepted()) {
                    RunShareHelper.requirePaidAccess(coach, "ai_coach", new CoachTask(coach, seq, true, 2)); } break; }
            case 2: { final CompanionCoachActivity coach = activity; coach.reload(); break; }
            case 3: { final CompanionCoachActivity coach = activity; coach.sendPendingAction(); break; }
            case 4: { final CompanionCoachActivity coach = activity; coach.startActivity(new Intent(coach, BodyProfileWizardActivity.class)); break; }
            case 5: { final CompanionCoachActivity coach = activity; coach.startActivity(new Intent(coach, EditProfileActivity.class)); break; }
            case 6: { // dailyCheckIn
                final CompanionCoachActivity coach = activity;
                final LinearLayout panel = coach.form();
                coach.text(panel, LanguageStrings.zh(LanguageText.app, "睡眠 0最差–10最好；疲劳/酸痛/疼痛 0无–10最重。填写真实感受，不会自动改训练日历。"), 13, -1, false);
                // The five fields line up with the labels by index; the ranges appear only in the
                // label text.
                final EditText[] fields = new EditText[5]; final String[] labels = {"睡眠质量（0–10）", "疲劳（0–10）", "肌肉酸痛（0–10）", "疼痛（0–10）", "今天可用整分钟（0–1440）"};
                for (int i = 0; i < 5; i++) fields[i] = coach.input(panel, labels[i]);
                coach.showEditDialog(panel, new ActivityAction3(coach, 3, fields), "填写今日完整状态"); break; }
            case 7: { // planBuilder
                final CompanionCoachActivity coach = activity; coach.startActivity(new Intent(coach, CoachPlanBuilderActivity.class).putExtra("coach_domain", coach.domain)); break; }
            case 8: { // preWorkoutSchedule
                final CompanionCoachActivity coach = activity; coach.startActivity(new Intent(coach, PreWorkoutScheduleActivity.class).putExtra("coach_domain", coach.domain)); break; }
            // Wraps code 2, a reload, so that it runs through runIfAlive with the current client
            // and session.
            case 9: { final CompanionCoachActivity coach = activity; DialogHelper.runIfAlive(coach, coach.authClient, coach.authSession, new CoachActionRunnable(coach, 2)); break; }
            case 10: { // resetOnLoginChange
                // Resets only a live activity whose stored session no longer matches the client; a
                // null session is left alone.
                final CompanionCoachActivity coach = activity; if (!coach.isFinishing() && !coach.isDestroyed()) { final Account s = coach.authSession;
                if (s != null && !s.matches(coach.authClient)) { coach.resetSession(); coach.render(); } } break; }
            case 11: { // toggle cross-day companion
                // When consent is ready the dialog offers withdrawal, otherwise enabling. When
                // neither acceptance nor consent holds, code 13 runs through runIfAlive and
                // reaches the default branch.
                final CompanionCoachActivity coach = activity; if (coach.aiAccepted() || coach.consentReady()) {
                    final boolean disable = coach.consentReady(); coach.confirm(disable ? "撤回跨日陪伴？" : enableTitle, disable ? "会关闭陪伴、取消旧承诺和未送达回访。重新开启不会恢复旧提醒。" : consentText, new com.airbnb.lottie.l_2(coach, disable, 1));
                } else DialogHelper.runIfAlive(coach, coach.authClient, coach.authSession, new CoachActionRunnable(coach, 13)); break; }
            case 12: { // quiet hours
                final CompanionCoachActivity coach = activity; final LinearLayout panel = coach.form();
                coach.text(panel, "安静开始与结束时间；相同时间表示关闭安静时段。使用手机时区 " + coach.ZONE.getId(), 13, -1, false);
                // The defaults 1320 and 480 are minutes after midnight, that is 22:00 and 08:00.
                final TimePicker start = coach.timePicker(coach.preferences.optInt("quiet_start_minute", 1320)), end = coach.timePicker(coach.preferences.optInt("quiet_end_minute", 480)); panel.addView(start); panel.addView(end);
                coach.showEditDialog(panel, new ActionRunnable(coach, start, end, 13), "设置安静时间"); break; }
            // Reloads before reading consentReady, then shows the same enable or withdraw dialog
            // as case 11.
            default: { final CompanionCoachActivity coach = activity; coach.reload(); final boolean disable = coach.consentReady(); coach.confirm(disable ? "撤回跨日陪伴？" : enableTitle, disable ? "会关闭陪伴、取消旧承诺和未送达回访。重新开启不会恢复旧提醒。" : consentText, new com.airbnb.lottie.l_2(coach, disable, 1)); break; }
        }
    }
}
