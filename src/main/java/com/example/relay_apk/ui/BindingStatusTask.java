/*
 * Applies a finished binding-list fetch to the status text, but only if the session and binding
 * ids it was built with still match the activity. It passes the devices and requests to
 * refreshBindingUi, then picks one message in priority order: the status that call returns, else
 * the error, else (unless quiet) a localized line that depends on whether any devices are bound.
 */
package com.example.relay_apk.ui;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import java.util.List;

public final class BindingStatusTask implements Runnable {
    public final AiuiBindingCallback2 activity;
    public final long sessionId;
    public final long bindingId;
    public final List devices;
    public final List requests;
    public final String errorMessage;
    public final boolean quiet;

    public BindingStatusTask(AiuiBindingCallback2 activity, long sessionId, long bindingId, List devices, List requests, String errorMessage, boolean quiet) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.bindingId = bindingId;
        this.devices = devices;
        this.requests = requests;
        this.errorMessage = errorMessage;
        this.quiet = quiet;
    }

    @Override
    public final void run() {
        AiuiBindingCallback2 activity = this.activity;
        // A result from an earlier session or binding is dropped without touching the UI.
        if (!AiuiBindingActivity.isSessionValid(activity.activity, this.sessionId, this.bindingId)) return;
        
        // The last argument is true only when no error was recorded.
        String status = AiuiBindingActivity.refreshBindingUi(activity.activity, this.devices, this.bindingId, this.requests, this.errorMessage == null);
        if (status != null) {
            activity.activity.statusText.setText(status);
        } else if (this.errorMessage != null) {
            activity.activity.statusText.setText(this.errorMessage);
        } else if (!this.quiet) {
            activity.activity.statusText.setText(this.devices.isEmpty() ? LanguageStrings.localize(LanguageText.app, "尚未绑定眼镜智能体") : LanguageStrings.localize(LanguageText.app, "已同步绑定与解绑申请状态"));
        }
    }
}
