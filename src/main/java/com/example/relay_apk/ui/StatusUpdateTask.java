/*
 * Sets MainActivity's glasses status row. Kind 0 shows the offline icon with a connecting or
 * unauthorized message, chosen by whether cxrToken is set. Any other kind shows the connected text
 * with the online icon and also shows it as a toast. All text goes through
 * LanguageStrings.localize.
 */
package com.example.relay_apk.ui;

import android.widget.TextView;
import android.widget.Toast;

import com.example.relay_apk.App;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

public final class StatusUpdateTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public StatusUpdateTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                TextView textView = mainActivity.statusView;
                // The same cxrToken test is used by StatusBroadcastReceiver for a disconnected
                // status, so both paths pick the same message.
                String str = mainActivity.cxrToken != null ? "连接中..." : "未授权";
                App app2 = LanguageText.app;
                textView.setText(LanguageStrings.localize(app2, str));
                mainActivity.iconView.setImageResource(android.R.drawable.presence_offline);
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.statusView.setText(LanguageStrings.localize(LanguageText.app, "眼镜已连接"));
                mainActivity2.iconView.setImageResource(android.R.drawable.presence_online);
                // Duration 0 is Toast.LENGTH_SHORT; the toast repeats the text just set on
                // statusView.
                Toast.makeText(mainActivity2, LanguageStrings.localize(LanguageText.app, "眼镜已连接"), 0).show();
                return;
        }
    }
}
