package com.example.relay_apk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import app.ble2.RunGrowthCallback;
import app.device.HudSessionManager;
import app.device.RecordingController;
import app.device.RecordingSession;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.JsonCallback2;
import com.qualerix.cxr.link.CXRLink;
import com.qualerix.cxr.link.callbacks.IAudioStreamCbk;

import org.json.JSONObject;

/**
 * One object in several roles. kind 0: the answer to saving a confirmed meal (target the
 * NutritionConfirmActivity); kind 1: the answer to redeeming an invite code during onboarding
 * (target the OnboardingActivity); kind 15: the glasses' audio stream, handed on to a recording's
 * audio callback (target an androidx.appcompat.app.u_2 of kind 26). Built from a HUD session and a
 * link, it names the link a recording runs on; built from a value, it is a result known without
 * starting an activity.
 */
public final class NutritionSaveCallback implements JsonCallback2, IAudioStreamCbk {
    public final int kind;
    public final Object target;
    public final Object link;
    public final Object value;

    public NutritionSaveCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.link = null;
        this.value = null;
    }

    public NutritionSaveCallback(HudSessionManager session, CXRLink link) {
        this.kind = -1;
        this.target = session;
        this.link = link;
        this.value = null;
    }

    public NutritionSaveCallback(Object value) {
        this.kind = -2;
        this.target = null;
        this.link = null;
        this.value = value;
    }

    /** A push message shows a notification when its "gcm.n.e" (or older "gcm.notification.e") extra is "1". */
    public static boolean isNotificationDisplay(Bundle extras) {
        return "1".equals(extras.getString("gcm.n.e")) || "1".equals(extras.getString("gcm.notification.e"));
    }

    // ---- kinds 0 and 1: service answers ----

    @Override
    public void onSuccess(JSONObject data) {
        if (kind == 0) {
            NutritionConfirmActivity activity = (NutritionConfirmActivity) target;
            activity.runOnUiThread(() -> {
                if (!activity.isSessionActive()) return;
                Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "已保存到今日餐食记录"), Toast.LENGTH_SHORT).show();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            });
        } else {
            Activity activity = (Activity) target;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "邀请码已兑换"), Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void onError(String reason) {
        if (kind == 0) {
            NutritionConfirmActivity activity = (NutritionConfirmActivity) target;
            activity.runOnUiThread(() -> {
                if (!activity.isSessionActive()) return;
                // The record stays frozen: a retry sends the same entry again.
                activity.retryButton.setEnabled(true);
                activity.backButton.setEnabled(true);
                activity.hintView.setText(LanguageStrings.localize(LanguageText.app, "保存失败，可重试保存同一条记录：") + reason);
            });
        } else {
            Activity activity = (Activity) target;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "邀请码兑换失败：") + reason, Toast.LENGTH_LONG).show();
            });
        }
    }

    // ---- kind 15: glasses audio, for the recording of an audio callback (its b the session, c the controller) ----

    /** The stream started or ended: the recording's step (BackgroundTask kind 2) runs on the main thread. */
    @Override
    public void onAudioStreamStateChanged(boolean isStreaming) {
        androidx.appcompat.app.u_2 callback = (androidx.appcompat.app.u_2) target;
        RecordingController controller = (RecordingController) callback.c;
        controller.host.mainHandler.post(new BackgroundTask(2, callback, callback.b, isStreaming));
    }

    /** Audio of the current recording is kept in its buffer; audio past the buffer's end is dropped. */
    @Override
    public void onAudioReceived(byte[] audioData, int offset, int size) {
        androidx.appcompat.app.u_2 callback = (androidx.appcompat.app.u_2) target;
        RecordingController controller = (RecordingController) callback.c;
        RecordingSession session = (RecordingSession) callback.b;
        if (!controller.isCurrent(session)) return;
        RunGrowthCallback buffer = session.buffer;
        synchronized (buffer) {
            byte[] bytes = (byte[]) buffer.target;
            if (buffer.flag) return;
            int n = Math.min(size, bytes.length - buffer.count);
            if (n <= 0) return;
            System.arraycopy(audioData, offset, bytes, buffer.count, n);
            buffer.count += n;
        }
    }

    /** An audio error ends the current recording with the glasses' message. */
    @Override
    public void onAudioError(int errorCode, String errorMessage) {
        androidx.appcompat.app.u_2 callback = (androidx.appcompat.app.u_2) target;
        ((RecordingController) callback.c).stop((RecordingSession) callback.b,
                "眼镜录音出错（" + errorCode + "）：" + errorMessage);
    }
}
