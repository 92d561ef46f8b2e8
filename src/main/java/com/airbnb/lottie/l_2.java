package com.airbnb.lottie;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.ui.dialog.DialogBuilder;

import com.example.relay_apk.ui.SportsPlatformsActivity;
import com.example.relay_apk.ui.SuuntoAutoSyncClickListener;

/**
 * A provider button action of the sports platforms screen, under its shrunk name. Kind 4 asks to
 * turn the Suunto auto sync off (when enabled) or on, and the confirm button sends the change.
 */
public final class l_2 implements Runnable {
    public final SportsPlatformsActivity activity;
    public final boolean enabled;
    public final int kind;

    public l_2(SportsPlatformsActivity activity, boolean enabled, int kind) {
        this.activity = activity;
        this.enabled = enabled;
        this.kind = kind;
    }

    @Override
    public void run() {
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
