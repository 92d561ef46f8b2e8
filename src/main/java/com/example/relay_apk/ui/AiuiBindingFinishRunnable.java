/*
 * Handles the end of an unbind-request withdrawal on the binding screen. If the screen's session
 * still matches the captured request id and generation, it shows a non-loading status saying the
 * request was withdrawn, shows a localized toast and reloads the bindings.
 */
package com.example.relay_apk.ui;

import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

public final class AiuiBindingFinishRunnable implements Runnable {
    public final AiuiBindingCallback holder;
    public final long primaryId;
    public final long secondaryId;
    public AiuiBindingFinishRunnable(AiuiBindingCallback holder, long primaryId, long secondaryId) { this.holder = holder; this.primaryId = primaryId; this.secondaryId = secondaryId; }
    @Override
    public final void run() {
        AiuiBindingCallback callback = holder;
        long requestId = primaryId;
        long generation = secondaryId;
        // A stale result is dropped so that it cannot overwrite a newer request or a recreated
        // screen.
        if (!AiuiBindingActivity.isSessionValid(callback.activity, requestId, generation)) return;
        callback.activity.setLoading("解绑申请已撤回，当前绑定保持不变", false);
        Toast.makeText(callback.activity, LanguageStrings.localize(LanguageText.app, "解绑申请已撤回"), Toast.LENGTH_SHORT).show();
        callback.activity.loadBindings(true);
    }
}
