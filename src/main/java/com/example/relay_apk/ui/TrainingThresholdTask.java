/*
 * Runnable that performs one action on the training threshold screen, chosen by mode: 0 saves the
 * edited thresholds to the server, 1 reloads them, 2 restores a locally stored draft into the
 * inputs, and any other value opens profile editing. Save and restore do nothing unless the
 * session is valid, no load is in progress and thresholds have been loaded.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONObject;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.RequestCallback;

public final class TrainingThresholdTask implements Runnable {
    public final int mode;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (!activity.isSessionValid() || activity.loading || activity.currentThresholds == null) {
                    return;
                }

                JSONObject build;
                try {
                    final String input = activity.ftpInput.getText().toString();
                    String input2 = activity.paceInput.getText().toString();
                    String input3 = activity.wheelInput.getText().toString();
                    // The request body pairs the three inputs with the loaded thresholds' stamp; a
                    // malformed field throws here, before any state changes.
                    build = RequestCallback.buildUpdateJson(activity.currentThresholds.stamp, input, input2, input3);
                } catch (Exception e) {
                    // An IllegalArgumentException message is shown as is; any other exception
                    // shows a generic invalid-input message.
                    activity.statusText.setText(e instanceof IllegalArgumentException ? e.getMessage() : LanguageStrings.localize(LanguageText.app, "输入格式无效"));
                    return;
                }

                // Each save takes the next counter value, which is handed to the callback together
                // with kind 2; the inputs stay disabled while loading is set.
                final long j = activity.saveCounter + 1;
                activity.saveCounter = j;
                activity.loading = true;
                activity.setInputsEnabled(false);
                activity.statusText.setText(LanguageStrings.localize(LanguageText.app, "正在保存…"));

                activity.apiClient.patchWithOwner("/me/training-thresholds", build, activity.account.userId, activity.account.token, new TrainingThresholdCallback(activity, j, 2));
                return;

            case 1:
                activity.loadThresholds();
                return;

            case 2:
                if (!activity.isSessionValid() || activity.loading || activity.currentThresholds == null) {
                    return;
                }
                try {
                    // Drafts are stored per user under the key user:<userId> in a private
                    // preferences file.
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("sport_master_threshold_drafts_v1", Context.MODE_PRIVATE);
                    String string = "user:" + activity.account.userId;

                    String raw = sharedPreferences.getString(string, null);
                    if (raw == null) {
                        activity.statusText.setText(LanguageStrings.localize(LanguageText.app, "当前账号没有备份草稿。"));
                        return;
                    }

                    JSONObject sanitizeDraft = RequestCallback.sanitizeDraft(new JSONObject(raw));
                    activity.ftpInput.setText(sanitizeDraft.isNull("ftp_w") ? "" : String.valueOf(sanitizeDraft.getInt("ftp_w")));
                    activity.wheelInput.setText(sanitizeDraft.isNull("wheel_circumference_mm") ? "" : String.valueOf(sanitizeDraft.getInt("wheel_circumference_mm")));

                    Integer num = null;
                    if (!sanitizeDraft.isNull("threshold_pace_s_per_km")) {
                        num = sanitizeDraft.getInt("threshold_pace_s_per_km");
                    }
                    // Pace is stored as seconds per kilometre and shown as m:ss, so 245 becomes
                    // 4:05.
                    activity.paceInput.setText(num != null ? String.format(Locale.ROOT, "%d:%02d", num / 60, num % 60) : "");

                    // The raw draft string, not the sanitized form, is kept as pending. The inputs
                    // are only filled here, and nothing is sent.
                    activity.pendingDraft = raw;
                    activity.statusText.setText(LanguageStrings.localize(LanguageText.app, "已载入备份草稿，尚未保存到服务器。核对后点“保存阈值”；将使用刚读取的服务器版本校验冲突。"));
                } catch (Exception e) {
                    // A parse or type error reports the draft as invalid; inputs filled before the
                    // failure keep their new text.
                    activity.statusText.setText(LanguageStrings.localize(LanguageText.app, "备份草稿格式无效，未覆盖服务器设置。"));
                }
                return;

            default:
                if (activity.isSessionValid()) {
                    activity.startActivity(new Intent(activity, EditProfileActivity.class));
                }
                return;
        }
    }

    public TrainingThresholdTask(TrainingThresholdActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final TrainingThresholdActivity activity;
}
