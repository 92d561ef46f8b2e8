package json;

import com.example.relay_apk.ui.CheckInReceipt;
import com.example.relay_apk.ui.GrowthState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The coach service's answer to a growth check-in: the growth state after it and, when the
 * check-in earned XP, the award receipt. Also reads the strict integer fields of such answers.
 */
public final class JsonFields {
    public final GrowthState growthState;
    public final CheckInReceipt receipt;
    public final int awardedXp;

    public JsonFields(GrowthState growthState, CheckInReceipt receipt) {
        this.growthState = growthState;
        this.receipt = receipt;
        this.awardedXp = receipt == null ? 0 : receipt.awardedXp;
    }

    /** {"growth": {...}, "receipt": {...} or null}; anything unreadable throws IllegalArgumentException. */
    public static JsonFields fromJson(JSONObject json) {
        try {
            GrowthState state = GrowthState.fromJson(json.getJSONObject("growth"));
            Object receipt = json.opt("receipt");
            return new JsonFields(state, receipt instanceof JSONObject
                    ? CheckInReceipt.parse((JSONObject) receipt) : null);
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid check-in result", e);
        }
    }

    /** A whole JSON number within int range; a missing key throws JSONException. */
    public static int readInt(String name, JSONObject object) throws JSONException {
        long value = readLong(name, object);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) throw new IllegalArgumentException("invalid " + name);
        return (int) value;
    }

    /** A whole JSON number within long range; a missing key throws JSONException. */
    public static long readLong(String name, JSONObject object) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof Number)) throw new IllegalArgumentException("invalid " + name);
        double number = ((Number) value).doubleValue();
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        if (!Double.isFinite(number) || number != Math.floor(number) || Math.abs(number) > 9.0E15) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return (long) number;
    }
}
