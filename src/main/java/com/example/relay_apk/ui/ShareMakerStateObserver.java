/*
 * Applies each new loading state to the share screen. If the activity is no longer alive or the
 * poster editor is not loaded, it finishes the activity. Otherwise it updates the status line and
 * copies any loaded result into the activity's intent and fields. It then refreshes the track
 * toggle, the privacy note and the action button. The title field carries the state name: "ready"
 * and "legacy" count as loaded, and "error" counts as a retryable failure.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import app.geo.ActivityRecap;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;

import java.util.ArrayList;

public final class ShareMakerStateObserver implements Observer<Object> {
    public final ShareMakerActivity activity;
    public final TextView statusView;

    public ShareMakerStateObserver(ShareMakerActivity activity, TextView statusView) {
        this.activity = activity;
        this.statusView = statusView;
    }

    @Override
    public final void onChanged(Object uiState) {
        ShareMakerActivity activity = this.activity;
        TextView statusView = this.statusView;
        ActionRequest uiState2 = (ActionRequest) uiState;
        int shareVersion = ShareMakerActivity.DEFAULT_MODE;
        if (activity.isAlive() && activity.posterEditor.isLoaded()) {
            boolean isReady = "ready".equals(uiState2.title) || "legacy".equals(uiState2.title);
            // 8 and 0 are View.GONE and View.VISIBLE, so the status line hides once the data is
            // loaded.
            statusView.setVisibility(isReady ? 8 : 0);
            String statusText;
            if ("error".equals(uiState2.title)) {
                StringBuilder builder = new StringBuilder();
                String message = uiState2.subtitle;
                // A null subtitle falls back to a localized generic failure text, and a localized
                // retry hint is appended after it.
                StringBuilder builder1 = builder.append(message == null ? LanguageStrings.localize(LanguageText.app, "运动读取失败") : message);
                statusText = TextJoiner.appendLocalized(LanguageText.app, " · 点击重试", builder1);
            } else {
                statusText = LanguageStrings.localize(LanguageText.app, "正在读取运动数据…");
            }
            statusView.setText(statusText);
            statusView.setEnabled("error".equals(uiState2.title));
            if (uiState2.extra != null) {
                // putExtras merges, so these keys are removed first; otherwise a key missing from
                // the new bundle would survive from an earlier load.
                String[] keys = new String[]{"devices", "ride_fast_speed_kmh", "ride_fast_line", "ride_effort_line", "ride_measured_power_w", "track"};
                int i = 0;
                while (i < 6) {
                    String name = keys[i];
                    activity.getIntent().removeExtra(name);
                    i++;
                }
                activity.getIntent().putExtras((Intent) uiState2.extra.name);
                activity.hasMultipleEntries = ((ArrayList) uiState2.extra.entries).size() >= 2;
                Double kcal = ((ActivityRecap) uiState2.extra.steps).kcal;
                // Only positive kcal within int range is rounded: 512.6 becomes 513, while null,
                // 0, negative values or anything above Integer.MAX_VALUE give null.
                activity.roundedKcal = kcal != null && kcal > 0.0d && kcal <= 2.147483647E9
                        ? Integer.valueOf((int) Math.round(kcal))
                        : null;
            }
            boolean canSave = uiState2.extra != null && uiState2.extra.enabled;
            activity.trackToggle.setState(canSave, isReady && activity.posterEditor.isAvailable());
            TextView privacyText = (TextView) activity.findViewById(2131231298);
            // The privacy note follows canSave, showing the full-track warning when it is true and
            // the hidden-ends note otherwise.
            privacyText.setText(canSave
                    ? "完整轨迹 · 包含真实起终点，转发前请确认"
                    : "已隐藏起终点附近 500 米 · 绕圈路线可能出现缺口");
            activity.refreshViews();
            activity.findViewById(2131231312).setEnabled(isReady);
        } else {
            activity.finish();
        }
    }
}
