/*
 * Finishes a speech request on the run activity reached through the renderer, in one of two
 * variants picked by the action code. Both variants close any open error dialog and attach the
 * request to the session. They then complete it in the cache manager with the current user key and
 * token, refreshing the voice UI when that succeeds. Action 0 also turns the error string into a
 * toast, unless clearing a poster cache entry for it returns true or the string contains asr:7.
 */
package com.example.relay_apk.ui;

import android.widget.Toast;

import com.example.relay_apk.R;

import app.achievements.AppSupport;
import app.workout.SpeechRequest;

public final class RunResultRunnable implements Runnable {

    public final int action;

    public final RideProgressRenderer renderer;

    public final SpeechRequest request;
    public final String error;

    public RunResultRunnable(RideProgressRenderer rideProgressRenderer, SpeechRequest speechRequest, String str, int i) {
        this.action = i;
        this.renderer = rideProgressRenderer;
        this.request = speechRequest;
        this.error = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        String str = this.error;
        SpeechRequest speechRequest = this.request;
        RideProgressRenderer rideProgressRenderer = this.renderer;
        switch (i) {
            case 0:
                boolean z = RunActivity.authPromptShown;
                RunActivity runActivity = (RunActivity) rideProgressRenderer.activity;
                androidx.appcompat.app.F_2 dialog = runActivity.errorDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    runActivity.errorDialog = null;
                }
                // If the request cannot be attached, nothing more happens, though the error dialog
                // has already been closed.
                if (!runActivity.tryAttachSession(speechRequest)) {
                    return;
                }
                String currentUserKey = AppSupport.currentUserKey(runActivity.planCache);
                String accountId = runActivity.planCache.getToken();
                // A false result from complete skips both the UI refresh and any toast.
                if (runActivity.cacheManager.complete(speechRequest, currentUserKey, accountId)) {
                    runActivity.refreshVoiceUi();
                    // A true return here suppresses the toast.
                    if (RunShareHelper.clearPosterCacheEntry(runActivity, str)) {
                        return;
                    }
                    if (str.contains("asr:7")) {
                        return;
                    }
                    // Errors map to messages in this order: chat_401 or transcribe_401 show the
                    // 401 text; transcribe_403 and transcribe_503 show their own texts; strings
                    // starting with 眼镜 or 未收到 go to LabelFormatter; anything else shows the
                    // generic failure, so transcribe_500 shows that. Duration 0 is
                    // Toast.LENGTH_SHORT.
                    Toast.makeText(runActivity, ("chat_401".equals(str) || "transcribe_401".equals(str)) ? runActivity.getString(R.string.record_auth_401) : "transcribe_403".equals(str) ? runActivity.getString(R.string.record_auth_403) : "transcribe_503".equals(str) ? runActivity.getString(R.string.record_speech_503) : (str.startsWith("眼镜") || str.startsWith("未收到")) ? LabelFormatter.getErrorMessage(runActivity, str) : runActivity.getString(R.string.record_recognize_fail), 0).show();
                    return;
                }
                return;
            default:
                boolean z2 = RunActivity.authPromptShown;
                RunActivity runActivity2 = (RunActivity) rideProgressRenderer.activity;
                androidx.appcompat.app.F_2 dialog2 = runActivity2.errorDialog;
                if (dialog2 != null) {
                    dialog2.dismiss();
                    runActivity2.errorDialog = null;
                }
                if (!runActivity2.tryAttachSession(speechRequest)) {
                    return;
                }
                String currentUserKey2 = AppSupport.currentUserKey(runActivity2.planCache);
                String accountId2 = runActivity2.planCache.getToken();
                if (runActivity2.cacheManager.complete(speechRequest, currentUserKey2, accountId2)) {
                    runActivity2.refreshVoiceUi();
                    return;
                }
                return;
        }
    }
}
