package com.example.relay_apk.ui;

import app.achievements.WeeklyDraftHolder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.Account;

/**
 * Kind 17: the workout picker's plan of the day could not be read; the picker says so while the
 * load it was made for is still current (the holder's weekStart is the picker).
 */
public final class UiErrorTask implements Runnable {
    public final WeeklyDraftHolder holder;
    public final long token;
    public final Account account;
    public final int kind;

    public UiErrorTask(WeeklyDraftHolder holder, long token, Account account, int kind) {
        this.holder = holder;
        this.token = token;
        this.account = account;
        this.kind = kind;
    }

    @Override
    public void run() {
        WorkoutPickerActivity picker = (WorkoutPickerActivity) holder.weekStart;
        if (!picker.isUiActive() || token != picker.loadGeneration || !account.matches(picker.session)) return;
        picker.planNotice = LanguageStrings.localize(LanguageText.app, "今日计划暂不可读取，可直接选择训练");
        picker.updateStatus(null, null, account, token);
    }
}
