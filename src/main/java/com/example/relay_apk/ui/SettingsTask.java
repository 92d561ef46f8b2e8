/*
 * Shows a long toast on the settings screen that reports a failed service connection followed by
 * the given reason, and skips it once that screen is finishing or destroyed.
 */
package com.example.relay_apk.ui;

import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import work.scheduler.TimedCallback;

/** Kind 2: the settings screen's service check failed; the reason is shown. */
public final class SettingsTask implements Runnable {
    public final TimedCallback request;
    public final int kind;
    public final String message;

    public SettingsTask(TimedCallback request, int kind, String message) {
        this.request = request;
        this.kind = kind;
        this.message = message;
    }

    @Override
    public void run() {
        // The callback's owner must be a SettingsActivity, otherwise this cast throws
        // ClassCastException.
        SettingsActivity screen = (SettingsActivity) request.getOwner();
        if (screen.isFinishing() || screen.isDestroyed()) return;
        // The message is appended unchanged after the localized prefix, so a null message shows as
        // the text "null".
        Toast.makeText(screen, LanguageStrings.localize(LanguageText.app, "服务连接失败：") + message, Toast.LENGTH_LONG).show();
    }
}
