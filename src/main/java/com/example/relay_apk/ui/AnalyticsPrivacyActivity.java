/*
 * Shows the analytics privacy screen and reads and writes the user's analytics consent on the
 * server. onCreate builds a padded scroll layout with a back button, title, privacy text, status
 * line and action button, then refreshStatus GETs "/me/analytics-consent". setAnalyticsConsent
 * PUTs {"enabled": true|false} to the same path. Both requests pass the same ContentInfoCompat(27,
 * this) callback. showStatus redraws the status and the button from requestInFlight, consentSet,
 * previewEnabled and the consent that Analytics stores locally.
 */
package com.example.relay_apk.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import com.example.relay_apk.R;
import com.example.relay_apk.analytics.Analytics;

import views.ViewInsets;
import app.compat.ContentInfoCompat;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;

public final class AnalyticsPrivacyActivity extends androidx.appcompat.app.l_2 {

    public static final int DEFAULT_STATE = 0;
    public Account session;
    public SessionManager sessionHelper;
    public TextView statusText;
    public Button actionButton;
    public boolean requestInFlight;
    /**
     * Read together with previewEnabled only by showStatus, and only when no local consent is
     * recorded, to choose between the "replay", "enable" and "turn on" labels.
     */
    public boolean consentSet;
    public boolean previewEnabled;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionHelper = new SessionManager(this);
        session = Account.load(sessionHelper);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(C.b_2.a(this, R.color.bg));
        scrollView.setFillViewport(true);
        ViewInsets.setOnApplyWindowInsetsListener(scrollView, new CallbackAdapter(21));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 24 dp converted to pixels and rounded; for example, density 2.75 gives 66 px. The same
        // value also pads the privacy text above and below.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        scrollView.addView(root);

        root.addView(RunShareHelper.makeButton(this, getString(R.string.shell_btn_back),
                new AnalyticsPrivacyTask(this, 0)));
        root.addView(RunShareHelper.makeTextLine(this, 22, getString(R.string.analytics_title)));
        TextView privacyText = RunShareHelper.makeTextLine(this, 16, "");
        privacyText.setText(getString(R.string.analytics_privacy_text));
        privacyText.setTextSize(16);
        privacyText.setPadding(0, pad, 0, pad);
        root.addView(privacyText);
        statusText = RunShareHelper.makeTextLine(this, 15, "");
        root.addView(statusText);
        actionButton = RunShareHelper.makeButton(this, getString(R.string.analytics_turn_on), new AnalyticsPrivacyTask(this, 1));
        root.addView(actionButton);

        setContentView(scrollView);
        // Runs after statusText and actionButton are assigned, because showStatus uses both.
        refreshStatus();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (session != null && !session.isValidFor(sessionHelper)) finish();
    }

    /**
     * Ready only while the activity is alive and a non-null account is still valid for the helper,
     * so a null session stops every request from being sent.
     */
    public final boolean isConsentReady() {
        return !isFinishing() && !isDestroyed() && session != null && session.isValidFor(sessionHelper);
    }

    public final void refreshStatus() {
        if (!isConsentReady()) {
            showStatus(getString(R.string.analytics_unavailable));
            return;
        }
        // Set before showStatus so the loading text appears with the button already disabled.
        requestInFlight = true;
        showStatus(getString(R.string.analytics_loading));
        CoachApiClient.getInstance(sessionHelper).getWithOwner(
                "/me/analytics-consent", session.ownerId, session.token,
                new ContentInfoCompat(27, this));
    }

    /**
     * Local consent comes first: if Analytics.hasConsent is true, the button offers to turn
     * analytics off whatever consentSet holds. Otherwise consentSet=false gives "turn on",
     * consentSet=true with previewEnabled gives "replay", and consentSet=true without it gives
     * "enable".
     */
    public final void showStatus(String message) {
        statusText.setText(message);
        actionButton.setEnabled(isConsentReady() && !requestInFlight);
        if (Analytics.hasConsent(this, session)) {
            actionButton.setText(getString(R.string.analytics_off));
        } else {
            actionButton.setText(consentSet
                    ? (previewEnabled ? getString(R.string.analytics_replay) : getString(R.string.analytics_enable))
                    : getString(R.string.analytics_turn_on));
        }
    }

    /**
     * Does nothing unless isConsentReady is true. Building the JSON body or starting the PUT can
     * throw, and that case is handled by the catch below.
     */
    public final void setAnalyticsConsent(boolean enabled) {
        if (!isConsentReady()) return;
        // Local analytics consent is revoked before the server is told
        if (!enabled) Analytics.revoke(this, session);
        try {
            requestInFlight = true;
            showStatus(enabled ? getString(R.string.analytics_enabling) : getString(R.string.analytics_disabling));
            CoachApiClient.getInstance(sessionHelper).putToSession(
                    "/me/analytics-consent",
                    new JSONObject().put("enabled", enabled),
                    session.ownerId, session.token,
                    new ContentInfoCompat(27, this));
        } catch (Exception e) {
            // Clearing the flag here matters, because showStatus would otherwise keep the button
            // disabled with no request pending. A local revoke done above stays in place.
            requestInFlight = false;
            showStatus(getString(R.string.analytics_request_failed));
        }
    }
}
