/*
 * Keeps one safety-hold record per user, derived from post-run pain check-ins, in a private
 * SharedPreferences file under the key "safety_hold_owner_<uid>". parsePostRun turns a check-in
 * JSON into a Measurement, or null if any field fails validation. hasHeldCheckin uses that
 * Measurement and the stored record to decide whether a positive score is already covered or must
 * be written. saveHold writes a versioned JSON record and confirms it by reading it back through
 * loadHold. loadHold reports state 1 (no hold), 2 (hold active) or 3 (unreadable); loadHold and
 * hasHeldCheckin lock the instance, and SyncEvent takes the same lock around its own load and save
 * calls.
 */
package app.plan;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class SafetyHoldStore {
    /**
     * State code callers compare against to avoid writing over a record they could not read; also
     * returned for a non-positive uid.
     */
    private static final int UNAVAILABLE = 3;
    /**
     * Accepts 8 to 80 characters drawn from letters, digits, dot, underscore, colon and hyphen.
     * The same check runs on incoming check-ins and on reloaded records.
     */
    public static final Pattern CHECKIN_ID_PATTERN = Pattern.compile("^[A-Za-z0-9._:-]{8,80}$");
    public final PostRunFeedbackOutbox store;

    public SafetyHoldStore(Context context) {
        // Uses the application context so the store never holds on to an Activity.
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("fpsr_training_safety_hold", Context.MODE_PRIVATE);
        // saveHold and loadHold reach the preferences through store.prefs.
        store = new PostRunFeedbackOutbox(preferences, 6);
    }

    /**
     * True only for a valid post-run check-in whose score is above zero. For example, 0.0 gives
     * false, 3.5 gives true, and any non-"post_run" source gives false.
     */
    public static boolean accepted(JSONObject checkin) {
        Measurement measurement = parsePostRun(checkin);
        return measurement != null && measurement.value > 0.0;
    }

    public static Measurement parsePostRun(JSONObject checkin) {
        // A missing source reads as "" and is rejected, as is any source other than exactly
        // "post_run".
        if (!"post_run".equals(checkin.optString("source", ""))) {
            return null;
        }
        // getString and getDouble throw on missing or mistyped keys, and Instant.parse throws on a
        // malformed ISO-8601 instant; the catch turns all of these into null.
        try {
            String label = checkin.getString("client_checkin_id");
            String observed = checkin.getString("observed_at");
            double value = checkin.getDouble("pain_score");
            long timestamp = Instant.parse(observed).toEpochMilli();
            // The score range is inclusive at both ends, so 0.0 and 10.0 pass and NaN or 10.5
            // fail. The timestamp must be after the epoch.
            return CHECKIN_ID_PATTERN.matcher(label).matches()
                    && timestamp > 0
                    && Double.isFinite(value)
                    && value >= 0.0
                    && value <= 10.0
                    ? new Measurement(value, timestamp, label)
                    : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * When held is false the stored score is forced to 0.0, matching loadHold's rule that the held
     * flag equals score > 0. Returns true only if the commit succeeds and the read-back agrees
     * with what was written.
     */
    public final boolean saveHold(long uid, boolean held, Measurement measurement) {
        double value = held ? measurement.value : 0.0;
        long timestamp = measurement.timestampMs;
        String label = measurement.label;
        try {
            // loadHold rejects any version other than 1. It also rejects an owner_user_id that
            // differs from the key's uid.
            JSONObject raw =
                    new JSONObject()
                            .put("record_version", 1)
                            .put("owner_user_id", uid)
                            .put("held", held)
                            .put("observed_at_ms", timestamp)
                            .put("client_checkin_id", label)
                            .put("pain_score", value);
            // commit() writes synchronously and reports failure, so a false result reaches the
            // caller as "hold not persisted".
            if (!store.prefs.edit().putString("safety_hold_owner_" + uid, raw.toString()).commit()) {
                return false;
            }
            // Read the record back to confirm it was stored as written.
            HoldRecord persisted = loadHold(uid);
            // Expects state 2 for a hold and 1 for a clear. Double.compare requires the exact
            // score back; for example, 4.5 written must read as 4.5.
            return persisted.state == (held ? 2 : 1)
                    && persisted.held
                    && persisted.timestampMs == timestamp
                    && label.equals(persisted.label)
                    && Double.compare(persisted.value, value) == 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * State 3 with zero score, zero timestamp and no label.
     */
    public static HoldRecord emptyHold() {
        return new HoldRecord(0.0, UNAVAILABLE, 0L, null, false);
    }

    /** loadHold under the name the plan screen calls it by. */
    public final HoldRecord statusFor(long uid) {
        return loadHold(uid);
    }

    // State 1: no hold recorded, 2: hold active, 3: stored record unreadable.
    public final synchronized HoldRecord loadHold(long uid) {
        // A non-positive uid gives state 3 rather than 1, so callers treat it as unwritable.
        if (uid <= 0L) {
            return emptyHold();
        }
        String raw;
        try {
            raw = store.prefs.getString("safety_hold_owner_" + uid, null);
        } catch (Throwable ignored) {
            return emptyHold();
        }
        // A missing or blank record means no hold (state 1), which callers may write over.
        if (raw == null || raw.trim().isEmpty()) {
            return new HoldRecord(0.0, 1, 0L, null, false);
        }
        try {
            JSONObject record = new JSONObject(raw);
            // A version or owner mismatch marks the record unreadable instead of empty, so nothing
            // overwrites it.
            if (record.optInt("record_version", 0) != 1
                    || record.getLong("owner_user_id") != uid) {
                return emptyHold();
            }
            boolean held = record.getBoolean("held");
            long timestamp = record.getLong("observed_at_ms");
            String label = record.getString("client_checkin_id");
            double value = record.getDouble("pain_score");
            // Rejects an inconsistent record. For example, held=true with score 0.0, or held=false
            // with score 2.0, both give state 3.
            if (timestamp <= 0
                    || !CHECKIN_ID_PATTERN.matcher(label).matches()
                    || !Double.isFinite(value)
                    || value < 0.0
                    || value > 10.0
                    || held != value > 0.0) {
                return emptyHold();
            }
            return new HoldRecord(value, held ? 2 : 1, timestamp, label, true);
        } catch (Throwable ignored) {
            return emptyHold();
        }
    }

    /**
     * A zero score needs no hold and returns true without touching storage. An unreadable stored
     * record returns false rather than being overwritten. Otherwise the method writes only when
     * the stored record does not already cover this check-in.
     */
    public final synchronized boolean hasHeldCheckin(long uid, JSONObject checkin) {
        Measurement measurement = parsePostRun(checkin);
        if (uid <= 0 || measurement == null) {
            return false;
        }
        if (measurement.value <= 0.0) {
            return true;
        }
        HoldRecord persisted = loadHold(uid);
        if (persisted.state == UNAVAILABLE) {
            return false;
        }
        // A newer stored hold covers an older check-in. For example, stored 2000 ms against
        // incoming 1000 ms returns true with no write.
        if (persisted.held && persisted.timestampMs > measurement.timestampMs) {
            return true;
        }
        // Same timestamp with an active hold (state 2) is a repeat of this check-in.
        if (persisted.held
                && persisted.timestampMs == measurement.timestampMs
                && persisted.state == 2) {
            return true;
        }
        // An older or cleared record is replaced by a hold for this check-in.
        return saveHold(uid, true, measurement);
    }
}
