/*
 * Validated report of one simulated indoor run, built from a stored RunEntity and a game batch.
 * fromJson checks the run with isValidRun, copies its fields plus the batch's arcade and rivalry
 * data into a JSON object, and hands that to the constructor, which re-reads and range-checks
 * every key. toJson writes the same keys back, and matches tells whether a stored run still agrees
 * with the report. readLong, readInt and readOptionalInt are the strict number readers the
 * constructor relies on.
 */
package app.workout;

import com.example.relay_apk.db.RunEntity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.achievements.AppSupport;

public final class VirtualRunReport {
    /**
     * Written as schemaVersion; the constructor accepts no other value.
     */
    public static final int VERSION = 1;
    public final String owner;
    public final String machine;
    public final String theme;
    public final String variant;
    public final long localRunId;
    public final long startedAtMs;
    public final long endedAtMs;
    public final long durationSeconds;
    public final int virtualPosition;
    public final int overtakes;
    public final int combo;
    public final int kills;
    public final int xp;
    public final int level;
    public final int score;
    /**
     * The three Integer fields and distanceMeters are null when the JSON holds null for them.
     */
    public final Integer avgPowerWatts;
    public final Integer avgHr;
    public final Integer avgStrokeRateSpm;
    public final Double distanceMeters;

    public VirtualRunReport(JSONObject source) throws JSONException {
        // simulated and virtualOnly must be Boolean true, so the string "true" fails; a missing
        // key makes get throw JSONException.
        if (readInt(source, "schemaVersion", 1, 1) != 1
                || !Boolean.TRUE.equals(source.get("simulated"))
                || !Boolean.TRUE.equals(source.get("virtualOnly"))) {
            throw new IllegalArgumentException("report schema");
        }
        owner = source.getString("owner");
        machine = source.getString("machine");
        theme = source.getString("theme");
        variant = source.getString("variant");
        localRunId = readLong("localRunId", source);
        startedAtMs = readLong("startedAtMs", source);
        endedAtMs = readLong("endedAtMs", source);
        durationSeconds = readLong("durationSeconds", source);
        // Ranges are enforced as read: a virtualPosition of 5, a combo of 1,000 or a level of 0
        // throws IllegalArgumentException naming the key.
        virtualPosition = readInt(source, "virtualPosition", 0, 4);
        overtakes = readInt(source, "overtakes", 0, Integer.MAX_VALUE);
        combo = readInt(source, "combo", 0, 999);
        kills = readInt(source, "kills", 0, Integer.MAX_VALUE);
        xp = readInt(source, "xp", 0, Integer.MAX_VALUE);
        level = readInt(source, "level", 1, Integer.MAX_VALUE);
        score = readInt(source, "score", 0, Integer.MAX_VALUE);
        // These keys must be present but may be null; an avgHr of 25 or 241 throws, while null is
        // stored as null.
        avgPowerWatts = readOptionalInt(source, "avgPowerWatts", 0, 3000);
        avgHr = readOptionalInt(source, "avgHr", 30, 240);
        avgStrokeRateSpm = readOptionalInt(source, "avgStrokeRateSpm", 0, 120);
        // distanceMeters must also be present; JSON null gives null, a non-number throws, and a
        // number may carry a fraction.
        if (!source.has("distanceMeters")) {
            throw new IllegalArgumentException("distanceMeters");
        }
        Object distanceMetersValue = source.get("distanceMeters");
        boolean distanceNull = distanceMetersValue == JSONObject.NULL;
        if (!distanceNull && !(distanceMetersValue instanceof Number)) {
            throw new IllegalArgumentException("distanceMeters");
        }
        distanceMeters = distanceNull ? null : ((Number) distanceMetersValue).doubleValue();
        boolean stableOwner = AppSupport.isGuestOrLocalUser(owner);
        // The reported duration may exceed the wall-clock span by at most five seconds.
        if (!stableOwner || localRunId <= 0L || startedAtMs <= 0L || endedAtMs < startedAtMs
                || durationSeconds < 0L
                || durationSeconds > (endedAtMs - startedAtMs) / 1_000L + 5L) {
            throw new IllegalArgumentException("report values");
        }
        // Allowed pairs are cycling with forest or galaxy and rowing with river or galaxy; the
        // variant is classic, or rower_rpg only for rowing with galaxy. A present distance must be
        // finite and not negative.
        boolean cycling = "cycling".equals(machine);
        boolean rowing = "rowing".equals(machine);
        if ((!cycling && !rowing)
                || (!"forest".equals(theme) && !"river".equals(theme) && !"galaxy".equals(theme))
                || (cycling && "river".equals(theme))
                || (rowing && "forest".equals(theme))
                || (!"classic".equals(variant)
                && (!"rowing".equals(machine) || !"rower_rpg".equals(variant)
                || !"galaxy".equals(theme)))
                || virtualPosition < 0 || virtualPosition > 4
                || overtakes < 0 || combo < 0 || combo > 999 || kills < 0 || xp < 0
                || level < 1 || score < 0
                || distanceMeters != null && (!Double.isFinite(distanceMeters) || distanceMeters < 0.0)) {
            throw new IllegalArgumentException("report values");
        }
    }

    /**
     * Accepts only a finished indoor run with a positive local id and an owner namespace that
     * AppSupport.isGuestOrLocalUser accepts, which is either a stationary free_ride cycling run or
     * an indoor_row rowing run from the phone or a stationary source.
     */
    public static boolean isValidRun(RunEntity run) {
        if (run == null || !AppSupport.isGuestOrLocalUser(run.getOwnerNamespace())
                || run.getLocalId() <= 0L || run.getEndedAtEpochMs() == null
                || !run.getIndoorMode()
                || !("cycling".equals(run.getSportType())
                && "stationary".equals(run.getSource())
                && "free_ride".equals(run.getWorkoutType())
                || "rowing".equals(run.getSportType())
                && "indoor_row".equals(run.getWorkoutType())
                && ("phone".equals(run.getSource()) || "stationary".equals(run.getSource())))) {
            return false;
        }
        // A run awaiting or past deletion is refused; any other sync state, null included, passes.
        String sync = run.getSyncState();
        return !"delete_pending".equals(sync) && !"server_deleted".equals(sync);
    }

    /**
     * Every failure, whether a rejected run, a wrong mode, a mismatch, a missing key or a value
     * the constructor throws on, ends as null.
     */
    public static VirtualRunReport fromJson(RunEntity run, JSONObject batch) {
        try {
            if (!isValidRun(run) || batch == null
                    || !"adventure".equals(batch.getString("mode"))) {
                return null;
            }
            JSONObject session = batch.getJSONObject("arcade");
            JSONObject rivalry = batch.optJSONObject("rivalry");
            String source = session.getString("source");
            boolean fallbackSource = "stroke_count".equals(source)
                    || "cadence_estimate".equals(source)
                    || "steady_effort".equals(source)
                    || "unavailable".equals(source);
            String sessionEpoch = session.getString("epoch");
            long gameEpoch = batch.getLong("epoch");
            // The session epoch must be the batch epoch plus a colon: batch epoch 42 accepts
            // "42:7" but rejects "420:7", and an epoch of 0 or below fails outright.
            if (!session.getBoolean("virtualOnly") || "example".equals(source)
                    || !fallbackSource
                    || !run.getSportType().equals(batch.getString("machine"))
                    || gameEpoch <= 0L || !sessionEpoch.startsWith(gameEpoch + ":")) {
                return null;
            }
            // Lower-casing lets "Galaxy" pass the constructor's theme check; a missing theme
            // becomes "" and is rejected there.
            String theme = batch.optString("theme", "").toLowerCase(Locale.ROOT);
            // virtualPosition and overtakes start at 0; distance is written as null for rowing
            // only when the run marks its rowing distance as explicitly unknown, and kept when
            // that flag is true or null.
            JSONObject report = new JSONObject()
                    .put("schemaVersion", VERSION)
                    .put("owner", run.getOwnerNamespace())
                    .put("localRunId", run.getLocalId())
                    .put("startedAtMs", run.getStartedAtEpochMs())
                    .put("endedAtMs", run.getEndedAtEpochMs())
                    .put("durationSeconds", run.getDurationSeconds())
                    .put("machine", run.getSportType())
                    .put("theme", theme)
                    .put("variant", session.getString("variant"))
                    .put("simulated", true).put("virtualOnly", true)
                    .put("combo", session.getInt("combo"))
                    .put("kills", session.getInt("kills"))
                    .put("xp", session.getInt("xp"))
                    .put("level", session.getInt("level"))
                    .put("score", batch.getInt("points"))
                    .put("virtualPosition", 0)
                    .put("overtakes", 0)
                    .put("avgPowerWatts", run.getAvgPowerWatts() == null
                            ? JSONObject.NULL : run.getAvgPowerWatts())
                    .put("avgHr", run.getAvgHr() == null
                            ? JSONObject.NULL : run.getAvgHr())
                    .put("avgStrokeRateSpm", run.getAvgRowingStrokeRateSpm() == null
                            ? JSONObject.NULL : run.getAvgRowingStrokeRateSpm())
                    .put("distanceMeters", "rowing".equals(run.getSportType())
                            && Boolean.FALSE.equals(run.getRowingDistanceKnown())
                            ? JSONObject.NULL : run.getDistanceMeters());
            // A rivalry that exists but names another epoch or machine, or an example source,
            // voids the whole report, not just the rivalry values.
            if (rivalry != null) {
                if (!sessionEpoch.equals(rivalry.optString("epoch"))
                        || !run.getSportType().equals(rivalry.optString("machine"))
                        || "example".equals(rivalry.optString("source"))) {
                    return null;
                }
                // Position and overtakes are copied only for a simulated, virtual-only rivalry
                // measured in virtual_progress; otherwise the zeros stay.
                if (rivalry.optBoolean("simulated") && rivalry.optBoolean("virtualOnly")
                        && run.getSportType().equals(rivalry.optString("machine"))
                        && !"example".equals(rivalry.optString("source"))
                        && "virtual_progress".equals(rivalry.optString("units"))) {
                    report.put("virtualPosition", rivalry.getInt("virtualPosition"))
                            .put("overtakes", rivalry.getLong("overtakeSequence"));
                }
            }
            // The constructor re-checks everything written above, so an out-of-range value from
            // the game still ends as null through the catch.
            return new VirtualRunReport(report);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Compares owner, local id, start and end times, duration, machine, the three averages and
     * distance; theme, variant and game scores are not compared.
     */
    public boolean matches(RunEntity run) {
        if (!isValidRun(run)) {
            return false;
        }
        String ownerNamespace = run.getOwnerNamespace();
        boolean sameOwner = ownerNamespace != null && owner.equals(ownerNamespace);
        boolean sameIdentity = localRunId == run.getLocalId()
                && startedAtMs == run.getStartedAtEpochMs()
                && endedAtMs == run.getEndedAtEpochMs();
        boolean sameTraining = durationSeconds == run.getDurationSeconds()
                && machine.equals(run.getSportType());
        boolean sameMetrics = java.util.Objects.equals(avgPowerWatts,
                run.getAvgPowerWatts())
                && java.util.Objects.equals(avgHr, run.getAvgHr())
                && java.util.Objects.equals(avgStrokeRateSpm,
                run.getAvgRowingStrokeRateSpm());
        // Distance is normalised the same way fromJson writes it, so a rowing run with unknown
        // distance matches a null distanceMeters.
        Double storedDistance = "rowing".equals(run.getSportType())
                && Boolean.FALSE.equals(run.getRowingDistanceKnown())
                ? null : run.getDistanceMeters();
        boolean sameDistance = java.util.Objects.equals(distanceMeters, storedDistance);
        return sameOwner && sameIdentity && sameTraining && sameMetrics && sameDistance;
    }

    /**
     * Writes the keys the constructor reads, with null boxes as JSONObject.NULL, so the output
     * passes the constructor again for the same report.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("schemaVersion", VERSION)
                    .put("owner", owner)
                    .put("localRunId", localRunId)
                    .put("startedAtMs", startedAtMs)
                    .put("endedAtMs", endedAtMs)
                    .put("durationSeconds", durationSeconds)
                    .put("machine", machine)
                    .put("theme", theme)
                    .put("variant", variant)
                    .put("simulated", true)
                    .put("virtualOnly", true)
                    .put("virtualPosition", virtualPosition)
                    .put("overtakes", overtakes)
                    .put("combo", combo)
                    .put("kills", kills)
                    .put("xp", xp)
                    .put("level", level)
                    .put("score", score)
                    .put("avgPowerWatts", avgPowerWatts == null
                            ? JSONObject.NULL : avgPowerWatts)
                    .put("avgHr", avgHr == null
                            ? JSONObject.NULL : avgHr)
                    .put("avgStrokeRateSpm", avgStrokeRateSpm == null
                            ? JSONObject.NULL : avgStrokeRateSpm)
                    .put("distanceMeters", distanceMeters == null
                            ? JSONObject.NULL : distanceMeters);
        } catch (Exception failed) {
            // Wraps a JSONException as unchecked, so callers need no handler.
            throw new IllegalStateException(failed);
        }
    }

    /**
     * A missing key throws while a present null returns null, keeping absence and null apart.
     */
    public static Integer readOptionalInt(JSONObject value, String name, int min, int max)
            throws JSONException {
        if (!value.has(name)) {
            throw new IllegalArgumentException(name);
        }
        return value.isNull(name) ? null : readInt(value, name, min, max);
    }

    /**
     * Reads through readLong, then checks the inclusive range before the cast, so the int cast
     * never truncates.
     */
    public static int readInt(JSONObject value, String name, int min, int max)
            throws JSONException {
        long actual = readLong(name, value);
        if (actual < min || actual > max) {
            throw new IllegalArgumentException(name);
        }
        return (int) actual;
    }

    /**
     * Accepts only a Number holding a whole value: 3.0 gives 3, while 3.5, NaN and infinity throw,
     * and so does 1e20, whose longValue saturates and no longer equals it.
     */
    public static long readLong(String name, JSONObject value) throws JSONException {
        Object raw = value.get(name);
        if (!(raw instanceof Number)) {
            throw new IllegalArgumentException(name);
        }
        double decimal = ((Number) raw).doubleValue();
        long integer = ((Number) raw).longValue();
        if (!Double.isFinite(decimal) || decimal != Math.rint(decimal)
                || decimal != integer) {
            throw new IllegalArgumentException(name);
        }
        return integer;
    }
}
