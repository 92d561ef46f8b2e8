/*
 * Runs one of three actions for the offline maps screen, chosen by kind. Kind 0 shows a dialog
 * about importing a map, and its confirm button hands off to ActivityDialogAction kind 3. Kind 1
 * passes a LockFactory task to the screen's executeTask. Every other kind reloads the local map
 * list, but only while the account is active.
 */
package com.example.relay_apk.ui;

import app.coach.LockFactory;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.ui.dialog.DialogBuilder;

public final class OfflineMapsRunnable implements Runnable {
    public final int kind;
    public final OfflineMapsActivity activity;

    public OfflineMapsRunnable(OfflineMapsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                OfflineMapsActivity activity = this.activity;
                DialogBuilder builder = new DialogBuilder(activity);
                // Each dialog text goes through LanguageStrings.localize with LanguageText.current
                // before it is shown.
                String title = LanguageStrings.localize(LanguageText.current, "导入授权地图");
                ((androidx.appcompat.app.e_2) builder.target).d = title;
                String message = LanguageStrings.localize(LanguageText.current,
                        "请选择自己制作、已购买或获准离线使用的地图文件。该文件仅保存在本机。");
                ((androidx.appcompat.app.e_2) builder.target).f = message;
                builder.setNegativeButton(LanguageStrings.localize(LanguageText.current, "取消"), null);
                builder.setPositiveButton(LanguageStrings.localize(LanguageText.current, "选择文件"), new ActivityDialogAction(3, activity));
                builder.show();
                return;
            }
            case 1:
                LockFactory task = new LockFactory(24);
                this.activity.executeTask(task);
                return;
            default:
                // The account is checked when the runnable executes, not when it was created, so a
                // change of account in between stops the reload.
                if (this.activity.isAccountActive()) {
                    this.activity.loadLocalMaps();
                }
                return;
        }
    }
}
