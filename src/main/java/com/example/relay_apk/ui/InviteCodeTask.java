/*
 * Runnable used by a run group callback to show either a failure toast or an invite code dialog,
 * chosen by mode.
 */
package com.example.relay_apk.ui;

import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.DialogActionListener;
import app.journey.TextJoiner;
import app.text.StringBuilders;
import app.ui.dialog.DialogBuilder;

public final class InviteCodeTask implements Runnable {
    public final int mode;
    public final String code;
    public final RunGroupCallback host;

    public InviteCodeTask(RunGroupCallback groupCreateCallback, String str, int i) {
        this.mode = i;
        this.host = groupCreateCallback;
        this.code = str;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // In mode 0, code holds the failure detail appended after the localized prefix.
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(this.host.activity, LanguageStrings.localize(LanguageText.app, "生成失败:") + this.code, 0).show();
                return;
            default:
                DialogBuilder themedDialogBuilder = new DialogBuilder(this.host.activity);
                ((androidx.appcompat.app.e_2) themedDialogBuilder.params).d = LanguageStrings.localize(LanguageText.app, "邀请码 (7 天有效)");
                // The dialog message starts with the code itself, and the localized instructions
                // are then appended to the same builder.
                StringBuilder builder = StringBuilders.of(this.code);
                ((androidx.appcompat.app.e_2) themedDialogBuilder.params).f = TextJoiner.appendLocalized(LanguageText.app, "\n\n复制后发给朋友,他们用「用邀请码加入」即可。", builder);
                // The copy button hands the host and the code to a DialogActionListener with
                // action 11. The close button gets no listener of its own.
                themedDialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "复制"), new DialogActionListener(this.host, 11, this.code));
                themedDialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "关闭"), null);
                themedDialogBuilder.show();
                return;
        }
    }
}
