package runnable;

import app.compat.ContentInfoCompat;

import com.example.relay_apk.R;
import com.example.relay_apk.analytics.Analytics;
import com.example.relay_apk.ui.AnalyticsPrivacyActivity;

import org.json.JSONObject;

/**
 * A reply posted to the screen of its callback, by kind. Kind 24: the analytics consent the
 * service holds ({"enabled": ...}) is shown on the privacy screen and kept as the local consent.
 */
public final class PayloadRunnable implements Runnable {
    public final ContentInfoCompat callback;
    public final int kind;
    public final JSONObject payload;

    public PayloadRunnable(ContentInfoCompat callback, int kind, JSONObject payload) {
        this.callback = callback;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 24: {
                AnalyticsPrivacyActivity activity = (AnalyticsPrivacyActivity) callback.getTarget();
                if (!activity.isConsentReady()) return;
                activity.requestInFlight = false;
                boolean enabled = payload != null && payload.optBoolean("enabled", false);
                activity.consentSet = payload != null && payload.has("enabled") && !payload.isNull("enabled");
                activity.previewEnabled = enabled;
                Analytics.applyConsent(activity, enabled);
                activity.showStatus(activity.getString(enabled ? R.string.analytics_status_enabled : R.string.analytics_status_disabled));
                return;
            }
            default:
                throw new IllegalStateException("PayloadRunnable kind " + kind);
        }
    }
}
