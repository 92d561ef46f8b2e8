package com.example.relay_apk.ui;

import android.content.Intent;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import app.geo.ActivityRecap;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.plan.JourneyStep;

import java.util.ArrayList;

/**
 * Applies the share maker's run state (an ActionRequest of its RunRequest): the status line, the
 * run's extras, the track and kcal, the full-track button and the metric buttons.
 */
public final class ShareMakerStateObserver implements Observer<Object> {
    public final ShareMakerActivity activity;
    public final TextView statusView;

    public ShareMakerStateObserver(ShareMakerActivity activity, TextView statusView) {
        this.activity = activity;
        this.statusView = statusView;
    }

    @Override
    public final void onChanged(Object state) {
        ShareMakerActivity activity = this.activity;
        TextView statusView = this.statusView;
        ActionRequest uiState = (ActionRequest) state;
        RunRequest request = activity.getRunRequest();
        // Without a live activity and its run model, the screen is closed.
        if (!activity.isSessionValid() || request == null || uiState == null) {
            activity.finish();
            return;
        }
        // "legacy" counts as ready, the same as "ready".
        boolean isReady = "ready".equals(uiState.title) || "legacy".equals(uiState.title);
        // GONE when ready, VISIBLE while loading or on error.
        statusView.setVisibility(isReady ? 8 : 0);
        String statusText;
        if ("error".equals(uiState.title)) {
            StringBuilder builder = new StringBuilder();
            String message = uiState.subtitle;
            StringBuilder builder1 = builder.append(message == null ? LanguageStrings.localize(LanguageText.app, "运动读取失败") : message);
            statusText = TextJoiner.appendLocalized(LanguageText.app, " · 点击重试", builder1);
        } else {
            statusText = LanguageStrings.localize(LanguageText.app, "正在读取运动数据…");
        }
        statusView.setText(statusText);
        // Only the error text is clickable, for retrying.
        statusView.setEnabled("error".equals(uiState.title));
        JourneyStep journey = uiState.extra;
        if (journey != null) {
            String[] keys = new String[]{"devices", "ride_fast_speed_kmh", "ride_fast_line", "ride_effort_line", "ride_measured_power_w", "track"};
            // Clears the old keys first so extras missing from the new run do not linger.
            for (String name : keys) {
                activity.getIntent().removeExtra(name);
            }
            activity.getIntent().putExtras((Intent) journey.name);
            activity.setPrivacyTrack(((ArrayList<?>) journey.entries).size() >= 2);
            Double kcal = ((ActivityRecap) journey.steps).kcal;
            // Rounded only within (0, Integer.MAX_VALUE] so the int cast cannot saturate; 312.6
            // becomes 313. Anything else gives null.
            activity.setHeartRate(kcal != null && kcal > 0.0d && kcal <= 2.147483647E9
                    ? Integer.valueOf((int) Math.round(kcal))
                    : null);
        }
        boolean fullTrack = journey != null && journey.enabled;
        // The full-track button is usable only when ready and the run has an id.
        ShareRouteButton toggle = activity.getPhotoPicker();
        if (toggle != null) toggle.updateButton(fullTrack, isReady && request.hasRunId());
        TextView privacyText = (TextView) activity.findViewById(2131231298);
        if (privacyText != null) {
            privacyText.setText(fullTrack
                    ? "完整轨迹 · 包含真实起终点，转发前请确认"
                    : "已隐藏起终点附近 500 米 · 绕圈路线可能出现缺口");
        }
        activity.refreshMetricButtons();
        android.view.View openCard = activity.findViewById(2131231312);
        if (openCard != null) openCard.setEnabled(isReady);
    }
}
