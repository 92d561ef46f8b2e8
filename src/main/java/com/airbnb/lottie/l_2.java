package com.airbnb.lottie;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.ui.dialog.DialogBuilder;

import com.example.relay_apk.ui.CompanionCoachActivity;
import com.example.relay_apk.ui.RunDetailActivity;
import com.example.relay_apk.ui.SportsPlatformsActivity;
import com.example.relay_apk.ui.SuuntoAutoSyncClickListener;

/**
 * A provider button action of the sports platforms screen, under its shrunk name. Kind 4 asks to
 * turn the Suunto auto sync off (when enabled) or on, and the confirm button sends the change.
 * Kind 1 is the confirmed cross-day companion choice of the companion coach screen: withdraws the
 * consent when enabled, else grants it with the default quiet hours 22:00–08:00. Kind 3 reports
 * the end of a run detail's GPX export (enabled: the document was written for the same account).
 */
public final class l_2 implements Runnable {
    public final SportsPlatformsActivity activity;
    public final CompanionCoachActivity coach;
    public final RunDetailActivity detail;
    public final boolean enabled;
    public final int kind;

    public l_2(SportsPlatformsActivity activity, boolean enabled, int kind) {
        this.activity = activity;
        this.coach = null;
        this.detail = null;
        this.enabled = enabled;
        this.kind = kind;
    }

    public l_2(CompanionCoachActivity coach, boolean enabled, int kind) {
        this.activity = null;
        this.coach = coach;
        this.detail = null;
        this.enabled = enabled;
        this.kind = kind;
    }

    public l_2(RunDetailActivity detail, boolean enabled, int kind) {
        this.activity = null;
        this.coach = null;
        this.detail = detail;
        this.enabled = enabled;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 3) {
            RunDetailActivity.onGpxExportFinished(detail, enabled);
            return;
        }
        if (kind == 1) {
            if (enabled) coach.savePreferences(coach.preferences.optInt("quiet_start_minute", 1320),
                    coach.preferences.optInt("quiet_end_minute", 480), false);
            else coach.savePreferences(1320, 480, true);
            return;
        }
        SportsPlatformsActivity activity = this.activity;
        if (!activity.isSessionValid() || activity.syncing) return;
        DialogBuilder builder = new DialogBuilder(activity);
        ((androidx.appcompat.app.e_2) builder.target).d = activity.getString(enabled ? 2131824496 : 2131824500);
        ((androidx.appcompat.app.e_2) builder.target).f = LanguageStrings.localize(LanguageText.app, enabled
                ? "关闭后不再自动同步松拓新记录，已导入的记录保留。"
                : "开启后由服务端定时同步松拓新记录。");
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "确定"),
                new SuuntoAutoSyncClickListener(activity, !enabled));
        activity.showDialog(builder.buildDialog());
    }
}
