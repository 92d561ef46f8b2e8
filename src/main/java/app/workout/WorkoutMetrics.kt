/*
 * Accumulates distance and running totals of power, cadence and stroke data for one cycling or
 * rowing session and turns them into Snapshot values. Every public method holds the instance's own
 * monitor, so totals are read and written consistently. toJson and restoreFrom form a persistence
 * pair sharing an exact key set; restoreFrom validates everything before assigning, so a rejected
 * string leaves state untouched. snapshot shows live readings from currentSample only while primed
 * and under five seconds old, while distance and averages are always reported.
 */
package app.workout

import org.json.JSONObject
import kotlin.math.abs

/**
 * rowing fixes the kind for the object's lifetime; it is written to the JSON, and a restore of the
 * other kind is rejected.
 */
class WorkoutMetrics(private val rowing: Boolean = false) {
    private companion object {
        const val STALE_AFTER_MS = 5000L
        /**
         * A missing key makes JSONObject.get throw and a non-number fails the cast, both ending
         * restoreFrom with false; values must be finite and within 0..maxValue inclusive.
         */
        private fun readDouble(
            json: JSONObject,
            name: String,
            maxValue: Double
        ): Double {
            val value = json.get(name) as? Number ?: throw IllegalArgumentException()
            require(value.toDouble().isFinite() && value.toDouble() in 0.0..maxValue)
            return value.toDouble()
        }

        /**
         * Only whole, non-negative numbers up to 1,000,000,000 pass: 3.0 is accepted as 3, while
         * 3.5 or -1 are rejected.
         */
        private fun readLong(
            name: String,
            json: JSONObject
        ): Long {
            val value = json.get(name) as? Number ?: throw IllegalArgumentException()
            require(value.toDouble().isFinite() && value.toDouble() % 1.0 == 0.0 && value.toDouble() in 0.0..1_000_000_000.0)
            return value.toLong()
        }

        /**
         * Requires a real JSON boolean; the string "true" is rejected.
         */
        private fun readBoolean(
            name: String,
            json: JSONObject
        ): Boolean = json.get(name) as? Boolean ?: throw IllegalArgumentException()
    }

    /**
     * snapshot reads only currentSample; every reset path clears both samples.
     */
    private var previousSample: Sample? = null
    private var currentSample: Sample? = null
    /**
     * Live values in snapshot appear only while primed; reset sets it, restoreFrom clears it.
     */
    private var primed = false
    private var meters = 0.0
    /**
     * Says whether meters holds a real distance; restoreFrom requires meters to be 0 when it is
     * false.
     */
    private var known = false
    private var counterUsed = false
    private var speedUsed = false
    private var powerSum = 0L
    private var powerCount = 0L
    private var cadenceSum = 0.0
    private var cadenceCount = 0L
    private var strokeSum = 0.0
    private var strokeSamples = 0L
    private var totalStrokes = 0
    private var strokesKnown = false

    fun reset(rawStartMeters: Double) {
        synchronized(this) {
            // NaN, infinities and negatives fall back to 0, and known is true only for a positive
            // start, so reset(0.0) leaves distance unknown.
            meters = rawStartMeters.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
            known = meters > 0.0
            previousSample = null
            currentSample = null
            primed = true
            counterUsed = false
            speedUsed = false
            powerSum = 0
            powerCount = 0
            cadenceSum = 0.0
            cadenceCount = 0
            strokeSum = 0.0
            strokeSamples = 0
            totalStrokes = 0
            strokesKnown = false
        }
    }

    fun clearSamples() {
        synchronized(this) {
            // Only the live samples go; distance and averages are kept.
            previousSample = null
            currentSample = null
        }
    }

    /**
     * Its keys must match the set restoreFrom requires exactly, or saved state can no longer be
     * restored.
     */
    fun toJson(): String = synchronized(this) {
        JSONObject()
            .put("version", 1)
            .put("kind", if (rowing) "rowing" else "cycling")
            .put("meters", meters)
            .put("known", known)
            .put("counterUsed", counterUsed)
            .put("speedUsed", speedUsed)
            .put("powerSum", powerSum)
            .put("powerCount", powerCount)
            .put("cadenceSum", cadenceSum)
            .put("cadenceCount", cadenceCount)
            .put("strokeSum", strokeSum)
            .put("strokeSamples", strokeSamples)
            .put("totalStrokes", totalStrokes)
            .put("strokesKnown", strokesKnown)
            .toString()
    }

    fun restoreFrom(raw: String, durationMs: Double): Boolean = synchronized(this) {
        try {
            // At most 2048 bytes once encoded as UTF-8.
            require(raw.toByteArray(Charsets.UTF_8).size <= 2048)
            val json = JSONObject(raw)
            // An extra or missing key rejects the whole string.
            require(json.keys().asSequence().toSet() == setOf(
                "version", "kind", "meters", "known", "counterUsed", "speedUsed",
                "powerSum", "powerCount", "cadenceSum", "cadenceCount",
                "strokeSum", "strokeSamples", "totalStrokes", "strokesKnown"
            ))
            // Compared as a double, so 1 and 1.0 both pass.
            require((json.get("version") as? Number)?.toDouble() == 1.0)
            require(json.getString("kind") == if (rowing) "rowing" else "cycling")
            val expectedMeters = readDouble(json, "meters", 100_000_000.0)
            // The stored meters must equal the finite durationMs to within 0.000001.
            require(durationMs.isFinite() && abs(expectedMeters - durationMs) < 0.000001)
            val restoredPowerCount = readLong("powerCount", json)
            val restoredPowerSum = readLong("powerSum", json)
            val restoredCadenceCount = readLong("cadenceCount", json)
            // Bounds grow with the counts: 10 cadence samples allow a sum up to 3000, an average
            // of at most 300; strokeSum allows 120 per sample and powerSum 3000 per sample.
            val restoredCadenceSum = readDouble(json, "cadenceSum", restoredCadenceCount * 300.0)
            val restoredStrokeSamples = readLong("strokeSamples", json)
            val restoredStrokeSum = readDouble(json, "strokeSum", restoredStrokeSamples * 120.0)
            val restoredTotalStrokes = readLong("totalStrokes", json)
            require(restoredTotalStrokes <= 10_000_000)
            val restoredStrokesKnown = readBoolean("strokesKnown", json)
            val restoredKnown = readBoolean("known", json)
            val restoredCounterUsed = readBoolean("counterUsed", json)
            val restoredSpeedUsed = readBoolean("speedUsed", json)
            require(restoredPowerSum <= restoredPowerCount * 3000L)
            // Unknown distance must be zero, and a distance source may be flagged only when
            // distance is known.
            require(restoredKnown || expectedMeters == 0.0)
            require(!restoredCounterUsed || restoredKnown)
            require(!restoredSpeedUsed || restoredKnown)
            // Rowing state may hold no cadence or speed data, and cycling state no stroke data.
            require(
                if (rowing) restoredCadenceCount == 0L && restoredCadenceSum == 0.0 && !restoredSpeedUsed
                else restoredStrokeSamples == 0L && restoredStrokeSum == 0.0 && restoredTotalStrokes == 0L && !restoredStrokesKnown
            )
            // Fields are assigned only after every check passes; primed stays false, so live
            // values stay hidden until setPrimed or reset.
            meters = expectedMeters; known = restoredKnown; counterUsed = restoredCounterUsed; speedUsed = restoredSpeedUsed
            powerCount = restoredPowerCount; powerSum = restoredPowerSum; cadenceCount = restoredCadenceCount; cadenceSum = restoredCadenceSum
            strokeSamples = restoredStrokeSamples; strokeSum = restoredStrokeSum; totalStrokes = restoredTotalStrokes.toInt()
            strokesKnown = restoredStrokesKnown; previousSample = null; currentSample = null; primed = false
            true
        } catch (e: Exception) {
            false
        }
    }

    fun setPrimed(value: Boolean) {
        synchronized(this) {
            // Either value discards the samples, so live values wait for a new sample.
            primed = value
            previousSample = null
            currentSample = null
        }
    }

    fun snapshot(nowMs: Long): Snapshot = synchronized(this) {
        // A negative age, meaning the sample is newer than nowMs, becomes null and is never fresh.
        val age = currentSample?.let { nowMs - it.atMs }?.takeIf { it >= 0 }
        // Fresh means under 5000 ms: a sample at 10,000 is fresh at 14,999 and stale at 15,000.
        val fresh = primed && age != null && age < STALE_AFTER_MS
        // cadenceRpm is truncated by toInt (89.9 gives 89), while averages use Math.rint, rounding
        // halves to even (92.5 gives 92, 93.5 gives 94); totalStrokeCount stays null until
        // strokesKnown.
        Snapshot(
            distanceM = meters,
            known = known,
            distanceSource = when {
                // First match wins: rowing with counter data is rower_counter and rowing with only
                // a known distance is rower, while unknown rowing falls through to the trainer
                // cases or unavailable.
                rowing && counterUsed -> "rower_counter"
                rowing && known -> "rower"
                counterUsed && speedUsed -> "trainer_mixed"
                counterUsed -> "trainer_counter"
                speedUsed -> "trainer_speed_estimate"
                known -> "trainer"
                else -> "unavailable"
            },
            speedKmh = currentSample?.speedKmh?.takeIf { fresh },
            cadenceRpm = currentSample?.cadenceRpm?.takeIf { fresh }?.toInt(),
            powerWatts = currentSample?.powerWatts?.takeIf { fresh },
            ageMs = age,
            averageCadence = if (cadenceCount > 0) Math.rint(cadenceSum / cadenceCount).toInt() else null,
            averagePower = if (powerCount > 0) Math.rint(powerSum.toDouble() / powerCount).toInt() else null,
            strokeRateSpm = currentSample?.strokeRateSpm?.takeIf { fresh },
            totalStrokeCount = totalStrokes.takeIf { strokesKnown },
            paceSecondsPer500m = currentSample?.paceSecondsPer500m?.takeIf { fresh },
            averageStrokeRateSpm = if (strokeSamples > 0) Math.rint(strokeSum / strokeSamples).toInt() else null
        )
    }
}
