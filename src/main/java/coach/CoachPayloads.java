package coach;

import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

/** Bodies of coach requests built from what the user typed. */
public final class CoachPayloads {
    private CoachPayloads() {
    }

    /**
     * A readiness check-in from five answers: sleep, fatigue, soreness and pain (0–10 each) and
     * the minutes available (5–240). A blank, non-numeric or out-of-range answer is refused.
     */
    public static JSONObject readiness(String checkinId, Instant observedAt, String[] answers) throws JSONException {
        String[] keys = {"sleep_score", "fatigue_score", "soreness_score", "pain_score", "available_minutes"};
        JSONObject body = new JSONObject()
                .put("client_checkin_id", checkinId)
                .put("source", "companion")
                .put("observed_at", observedAt.toString());
        for (int i = 0; i < keys.length; i++) {
            int value = Integer.parseInt(answers[i].trim());
            int min = i == 4 ? 5 : 0;
            int max = i == 4 ? 240 : 10;
            if (value < min || value > max) throw new IllegalArgumentException(keys[i] + " is out of range");
            body.put(keys[i], value);
        }
        return body;
    }
}
