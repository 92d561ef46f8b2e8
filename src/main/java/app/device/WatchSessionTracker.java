/*
 * Tracks one watch session, turning raw samples into enriched JSON, and in its second role relays
 * a first cloud page result to a SportHomeFragment. In tracking, the first accepted sample fixes
 * the profile, secret and activity type, and later samples must match them and move forward. A
 * different session, the stop flag, a changed activity type or a stopped event after the first
 * sample clears active, and nothing here sets it back. In relaying, onToken and onError hand the
 * constructor's values back to postUpdate unchanged, plus the page verdict.
 */
package app.device;

import android.view.View;

import app.session.TokenCallback;
import app.ui4.SportHomeFragment;
import app.workout.ActivityTypes;
import com.example.relay_apk.ui.RunDetailPresenter;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Serves two roles: it tracks the samples of one watch session, and it passes
// a cloud page result on to the host fragment.  In the second role
// activityType, profileId and sourceKey hold the host, the view and the index.
public final class WatchSessionTracker implements TokenCallback {
    public final String sessionId;
    public final String watchId;
    public Object profileId;
    public Object sourceKey;
    public Object activityType;
    /**
     * -1 means no sample yet; frame order is enforced only while this is non-negative.
     */
    public long lastFrameSeq = -1;
    public long lastElapsedSec = -1;
    public boolean active = true;

    public WatchSessionTracker(String sessionId, String watchId) {
        // Only ids with the watch: prefix are accepted, so other device ids throw here.
        if (!NavigationCue.isValidText(sessionId)
                || !NavigationCue.isValidText(watchId)
                || !watchId.startsWith("watch:")) {
            throw new IllegalArgumentException("watch identity required");
        }
        this.sessionId = sessionId;
        this.watchId = watchId;
    }

    public WatchSessionTracker(SportHomeFragment host,
                               long frameSeq,
                               long elapsedSec,
                               String sessionId,
                               String watchId,
                               View view,
                               Integer index,
                               boolean active) {
        this.activityType = host;
        this.lastFrameSeq = frameSeq;
        this.lastElapsedSec = elapsedSec;
        this.sessionId = sessionId;
        this.watchId = watchId;
        this.profileId = view;
        this.sourceKey = index;
        this.active = active;
    }

    @Override
    public void onToken(String json) {
        // terminal stays null for malformed JSON or a page failing the check, the same value
        // onError passes.
        Boolean terminal = null;
        try {
            // The first cloud page tells whether the account has no items yet.
            JSONObject response = new JSONObject(json);
            JSONArray items = response.getJSONArray("items");
            // e.g. zero items with a null cursor gives terminal true, one item with any cursor
            // gives false, and zero items with a non-null cursor is rejected.
            boolean valid = items.length() <= 1
                    && response.has("next_cursor")
                    && (items.length() != 0 || response.isNull("next_cursor"));
            if (!valid) {
                throw new JSONException("invalid first-run cloud page");
            }
            terminal = items.length() == 0;
        } catch (JSONException ignored) {
        }
        ((SportHomeFragment) activityType).postUpdate(
                lastFrameSeq, lastElapsedSec, sessionId, watchId,
                (View) profileId, (Integer) sourceKey, active, terminal);
    }

    @Override
    public void onError(String error) {
        ((SportHomeFragment) activityType).postUpdate(
                lastFrameSeq, lastElapsedSec, sessionId, watchId,
                (View) profileId, (Integer) sourceKey, active, null);
    }

    public synchronized boolean claimSession(String requestedSession, boolean stopped) {
        // A mismatch or the stop flag clears active; a later matching call cannot set it back.
        if (!sessionId.equals(requestedSession) || stopped) active = false;
        return active;
    }

    public synchronized JSONObject enrichSample(String requestedSession,
                                                boolean stopped,
                                                String requestedProfile,
                                                String requestedSecret,
                                                JSONObject payload,
                                                long observedElapsedMs) {
        if (!claimSession(requestedSession, stopped) || observedElapsedMs < 0) return null;
        // Only these two profiles are accepted.
        boolean accountEligible =
                "7125371f-0d48-4334-afd8-402c3e520f71"
                        .equals(requestedProfile)
                        || "b451c997-5249-4a87-9f28-3c65239a953b"
                        .equals(requestedProfile);
        // Once a sample stored profile and secret, later ones must bring the same; before that
        // only the fixed profiles and a valid secret are checked.
        if (!NavigationCue.isValidText(requestedSecret)
                || (sourceKey != null && !sourceKey.equals(requestedSecret))
                || !accountEligible
                || (profileId != null
                && !profileId.equals(requestedProfile))) return null;
        if ("stopped".equals(payload.optString("event"))) {
            // A stopped event ends the session only after a first sample was accepted; before that
            // it is just dropped.
            if (profileId != null) active = false;
            return null;
        }
        String type = payload.optString("activityType", "running");
        type = "running_treadmill".equals(type) ? "running" : type;
        if (!ActivityTypes.isOutdoorType(type)
                || RunDetailPresenter.forSportType(type) == null) return null;
        // The first accepted type is kept, and a sample of another type ends the session.
        if (activityType != null && !activityType.equals(type)) {
            active = false;
            return null;
        }
        long elapsed = payload.optLong("elapsedSec", -1);
        // Absent fields read as -1. Example: after frame 5 at 120 s, frame 5 is refused, frame 6
        // at 120 s is taken and a sample without frameSeq is refused; with no frame ever sent, 121
        // s is taken and 120 s refused.
        long frame = payload.optLong("frameSeq", -1);
        // A sample must move the frame sequence forward, or the elapsed time
        // when no sequence is sent.
        if (elapsed < 0 || elapsed < lastElapsedSec
                || (payload.has("frameSeq") && frame < 0)
                || (lastFrameSeq >= 0 && frame <= lastFrameSeq)
                || (frame < 0 && elapsed == lastElapsedSec)) return null;
        JSONObject enriched;
        try {
            // Reparsing the text makes a copy, so the caller's payload is left unchanged.
            enriched = new JSONObject(payload.toString());
            enriched.put("activityType", type);
            enriched.put("observedAtElapsedMs", observedElapsedMs);
            enriched.put("sensorSource", "garmin");
            // Example: elapsed 3725 gives 01:02:05.
            enriched.put("elapsed", String.format(Locale.ROOT, "%02d:%02d:%02d",
                    elapsed / 3600, (elapsed / 60) % 60, elapsed % 60));
            double distanceM = payload.optDouble("distanceM", Double.NaN);
            if (Double.isFinite(distanceM) && distanceM >= 0) {
                // Metres become kilometres with two decimals; e.g. 5234 gives 5.23.
                enriched.put("distance", String.format(Locale.ROOT, "%.2f", distanceM / 1000.0));
            }
            double speedMps = payload.optDouble("speed", Double.NaN);
            if (Double.isFinite(speedMps) && speedMps >= 0) {
                enriched.put("speedKmh", speedMps * 3.6);
                if (speedMps > 0.3 && !enriched.has("pace")) {
                    // Pace is minutes per kilometre; e.g. 3.0 m/s gives round(333.33) = 333 s,
                    // written 5:33, and speeds of 0.3 or less get none.
                    long totalSec = Math.round(1000.0 / speedMps);
                    enriched.put("pace", String.format(Locale.ROOT, "%d:%02d",
                            totalSec / 60, totalSec % 60));
                }
            }
            if ("running".equals(type) && !enriched.has("cadenceUnit")) {
                enriched.put("cadenceUnit", "spm");
            }
        } catch (Exception ignored) {
            // Failing here returns before state is stored, so a dropped sample leaves the counters
            // as they were.
            return null;
        }
        profileId = requestedProfile;
        sourceKey = requestedSecret;
        activityType = type;
        lastElapsedSec = elapsed;
        lastFrameSeq = frame;
        return enriched;
    }

}
