/*
 * Builds a snapshot of live indoor-machine telemetry from the session, the latest sensor sample,
 * and distance and heart-rate lookups the caller has already resolved. The constructor checks each
 * sample value against liveness, freshness, source and range limits, and keeps null for anything
 * it rejects. It then assembles an unmodifiable payload map in a fixed key order. Rowing sessions
 * get stroke rate, pace and an optional rower telemetry block; other sessions get cadence, sensor
 * speed and display text.
 */
package app.workout;

import app.intercom.CallbackDispatcher;

import com.example.relay_apk.ui.AsyncCallback;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class TelemetrySnapshot {
    public final long elapsedMs;
    public final boolean longSession;
    public final boolean live;
    public final boolean rower;
    public final Double powerWatts;
    public final Double strokeRateSpm;
    public final Double sensorSpeedKmh;
    public final Double paceSecondsPer500m;
    public final Integer heartRate;
    public final String heartRateSource;
    public final Double distanceMeters;
    public final boolean distanceEstimated;
    public final String distanceSource;
    public final String motionStatusChinese;
    public final String motionStatusEnglish;
    public final Map indoorExperience;
    public final Map rowerTelemetry;
    public final Map payload;

    public TelemetrySnapshot(WorkoutSession session, RunSample runSample, long nowElapsedMs, boolean live, boolean rower, LinkedHashMap experience, AsyncCallback distanceHit, CallbackDispatcher heartRateHit) {
        this.elapsedMs = session.planActiveMillis;
        // A session counts as long from 90000 ms, that is 90 seconds, of active plan time.
        this.longSession = this.elapsedMs >= 90000L;
        this.live = live;
        this.rower = rower;
        long sampleObservedAt;
        // -1 marks a missing sample time and becomes null in the payload.
        if (live) {
            sampleObservedAt = runSample.observedAtMs;
        } else {
            sampleObservedAt = -1L;
        }
        boolean rowerSession = session.rowing;
        long elapsed = this.elapsedMs;

        Double power;
        // Power is considered only for a live sample that WorkoutSession.isFresh accepts, and then
        // only from a matching source.
        if (live && WorkoutSession.isFresh(runSample.elapsedMs, nowElapsedMs)) {
            String source = runSample.source;
            // The ternary binds looser than ||, so rowing sessions accept only rower_ftms, while
            // other sessions accept trainer_ftms or ble_cps_total.
            if (rowerSession ? "rower_ftms".equals(source) : "trainer_ftms".equals(source) || "ble_cps_total".equals(runSample.source)) {
                power = WorkoutSession.finiteInRange(runSample.power, 3000.0);
            } else {
                power = null;
            }
        } else {
            power = null;
        }
        this.powerWatts = power;
        long powerObservedAt;
        // Without power, its time is -1 and its source reads unavailable, so the payload never
        // names a source for a missing value.
        if (this.powerWatts == null) {
            powerObservedAt = -1L;
        } else {
            powerObservedAt = runSample.elapsedMs;
        }
        String powerSource;
        if (this.powerWatts == null) {
            powerSource = "unavailable";
        } else {
            powerSource = runSample.source;
        }

        if (live) {
            // The stroke rate or cadence limit is 120 for rowing and 250 otherwise; speed below
            // uses 60 and 150 km/h.
            this.strokeRateSpm = WorkoutSession.finiteInRange(runSample.cadence, rowerSession ? 120.0 : 250.0);
        } else {
            this.strokeRateSpm = null;
        }
        if (live) {
            this.sensorSpeedKmh = WorkoutSession.finiteInRange(runSample.speedKmh, rowerSession ? 60.0 : 150.0);
        } else {
            this.sensorSpeedKmh = null;
        }
        // Pace is kept only when live, finite and in (0, 65535]: 0 or NaN gives null, and 120.0 is
        // kept as it is.
        if (!live || !Double.isFinite(runSample.pace) || runSample.pace <= 0.0 || runSample.pace > 65535.0) {
            this.paceSecondsPer500m = null;
        } else {
            this.paceSecondsPer500m = runSample.pace;
        }
        this.heartRate = (Integer) heartRateHit.target;
        this.heartRateSource = (String) heartRateHit.payload;
        long heartRateObservedAt = heartRateHit.timestamp;
        // Heart-rate age is now minus the observation time, e.g. 100000 - 98500 = 1500 ms, and -1
        // when there is no reading.
        long heartRateAge = this.heartRate == null ? -1L : nowElapsedMs - heartRateObservedAt;
        this.distanceMeters = (Double) distanceHit.target;
        this.distanceEstimated = distanceHit.flag;
        this.distanceSource = (String) distanceHit.payload;
        // String.valueOf turns a missing status into the text null rather than a null reference.
        this.motionStatusChinese = String.valueOf(experience.get("motionStatusZh"));
        this.motionStatusEnglish = String.valueOf(experience.get("motionStatusEn"));
        // The unmodifiable map is a view, so later changes to the caller's experience map still
        // show through.
        this.indoorExperience = Collections.unmodifiableMap(experience);

        // Rower telemetry is only reported for a fresh sample whose extras match the current rower reading.
        Map telemetry = Collections.emptyMap();
        if (rowerSession) {
            Map extras = runSample.extras;
            long observedAt = runSample.observedAtMs;
            long age;
            // The reading is accepted only when live, when extras report source rower_ftms and
            // status fresh, and when the sample time lies within [0, now] and is under 5000 ms
            // old. With now at 20000, an observation at 16500 gives age 3500 and passes, while one
            // at 14000 gives 6000 and fails.
            if (live && extras != null && "rower_ftms".equals(extras.get("source")) && "fresh".equals(extras.get("status"))
                    && observedAt >= 0L && observedAt <= nowElapsedMs && (age = nowElapsedMs - observedAt) < 5000L) {
                Object observed = extras.get("observedAtElapsedMs");
                // The extras copy of the observation time must be a finite number equal to the
                // sample's own time, which ties the extras to this exact reading.
                if (observed instanceof Number && Double.isFinite(((Number) observed).doubleValue())
                        && ((Number) observed).doubleValue() == observedAt) {
                    Object profile = extras.get("profile");
                    if ("ftms_standard".equals(profile) || "ks_wmx_ultra_u16_resistance_20260823".equals(profile)) {
                        String warning;
                        // Each accepted profile has one expected warning: a compatibility code for
                        // the second profile and an empty string for ftms_standard. Extras must
                        // carry exactly that value.
                        if ("ks_wmx_ultra_u16_resistance_20260823".equals(profile)) {
                            warning = "KS_WMX_U16_RESISTANCE_COMPAT";
                        } else {
                            warning = "";
                        }
                        if (warning.equals(extras.get("warning"))) {
                            LinkedHashMap rowerFields = new LinkedHashMap<>();
                            rowerFields.put("source", "rower_ftms");
                            rowerFields.put("status", "fresh");
                            rowerFields.put("observedAtElapsedMs", observedAt);
                            rowerFields.put("ageMs", age);
                            rowerFields.put("profile", profile);
                            rowerFields.put("warning", warning);
                            // The remaining device fields pass through CoachHelpers with the
                            // bounds shown, such as 255 for resistanceRaw and 65535 for counts and
                            // seconds.
                            CoachHelpers.copyBoundedLong(rowerFields, extras, "deviceStrokeCount", 65535L);
                            CoachHelpers.copyBoundedLong(rowerFields, extras, "deviceElapsedSeconds", 65535L);
                            CoachHelpers.copyBoundedLong(rowerFields, extras, "resistanceRaw", 255L);
                            rowerFields.put("averageStrokeRateSpm", CoachHelpers.boundedDouble(extras.get("averageStrokeRateSpm"), 0.0, 127.5));
                            rowerFields.put("averagePaceSecondsPer500m",
                                    CoachHelpers.boundedDouble(extras.get("averagePaceSecondsPer500m"), 0.0, 65535.0));
                            rowerFields.put("averagePowerWatts",
                                    CoachHelpers.boundedDouble(extras.get("averagePowerWatts"), -32768.0, 32767.0));
                            CoachHelpers.copyBoundedLong(rowerFields, extras, "totalEnergyKcal", 65534L);
                            CoachHelpers.copyBoundedLong(rowerFields, extras, "energyPerHourKcal", 65534L);
                            CoachHelpers.copyBoundedLong(rowerFields, extras, "energyPerMinuteKcal", 254L);
                            rowerFields.put("metabolicEquivalent", CoachHelpers.boundedDouble(extras.get("metabolicEquivalent"), 0.0, 25.5));
                            CoachHelpers.copyBoundedLong(rowerFields, extras, "remainingSeconds", 65535L);
                            telemetry = Collections.unmodifiableMap(rowerFields);
                        }
                    }
                }
            }
        }
        // If any check fails, the map stays empty and the payload then omits the rowerTelemetry
        // key.
        this.rowerTelemetry = telemetry;

        LinkedHashMap linkedHashMap2 = new LinkedHashMap<>();
        linkedHashMap2.put("activityType", session.machine);
        linkedHashMap2.put("observedAtElapsedMs", nowElapsedMs);
        linkedHashMap2.put("sampleObservedAtElapsedMs", sampleObservedAt < 0L ? null : Long.valueOf(sampleObservedAt));
        linkedHashMap2.put("elapsed", WorkoutSession.formatElapsed(elapsed));
        linkedHashMap2.put("paused", !session.enabled);
        linkedHashMap2.put("liveExhibition", Boolean.TRUE);
        linkedHashMap2.put("sessionId", session.sessionId);
        linkedHashMap2.put("recordsWorkout", Boolean.FALSE);
        linkedHashMap2.put("controlsHardware", Boolean.FALSE);
        linkedHashMap2.put("distanceKnown", this.distanceMeters != null);
        linkedHashMap2.put("distanceMeters", this.distanceMeters);
        linkedHashMap2.put("distanceEstimated", this.distanceEstimated);
        linkedHashMap2.put("distanceSource", this.distanceSource);
        // The distance time comes from the hit's requestId, and a negative value becomes null, as
        // with the other observation times.
        long distanceObservedAt = distanceHit.requestId;
        linkedHashMap2.put("distanceObservedAtElapsedMs", distanceObservedAt < 0L ? null : Long.valueOf(distanceObservedAt));
        linkedHashMap2.put("heartRate", this.heartRate);
        linkedHashMap2.put("heartRateSource", this.heartRateSource);
        linkedHashMap2.put("heartRateObservedAtElapsedMs", heartRateObservedAt < 0L ? null : Long.valueOf(heartRateObservedAt));
        // Unlike the time fields, heartRateAgeMs keeps -1 rather than null when there is no
        // reading, and heartRateStatus is fresh for any non-null value.
        linkedHashMap2.put("heartRateAgeMs", heartRateAge);
        linkedHashMap2.put("heartRateStatus", this.heartRate == null ? "none" : "fresh");
        // Power is truncated to an int, so 245.8 W becomes 245.
        linkedHashMap2.put("powerWatts", this.powerWatts == null ? null : Integer.valueOf(this.powerWatts.intValue()));
        linkedHashMap2.put("powerSource", powerSource);
        linkedHashMap2.put("powerObservedAtElapsedMs", powerObservedAt < 0L ? null : Long.valueOf(powerObservedAt));
        // Rowing sessions report stroke rate and pace as doubles; other sessions report cadence
        // truncated to an int, plus speed and hero display text.
        if (rowerSession) {
            linkedHashMap2.put("strokeRateSpm", this.strokeRateSpm);
            linkedHashMap2.put("strokeRateUnit", "spm");
            linkedHashMap2.put("paceSecondsPer500m", this.paceSecondsPer500m);
            linkedHashMap2.put("metricAuthority", "rower_ftms");
        } else {
            Integer num;
            if (this.strokeRateSpm == null) {
                num = null;
            } else {
                num = Integer.valueOf(this.strokeRateSpm.intValue());
            }
            linkedHashMap2.put("cadence", num);
            linkedHashMap2.put("cadenceUnit", "rpm");
            linkedHashMap2.put("sensorSpeedKmh", this.sensorSpeedKmh);
            linkedHashMap2.put("sensorSpeedSource", "trainer_ftms");
            String str;
            if (this.sensorSpeedKmh == null) {
                str = "—";
            } else {
                // Locale.ROOT keeps the decimal point the same on every device locale; 32.46
                // formats as 32.5, and a missing speed shows a dash.
                str = String.format(Locale.ROOT, "%.1f", this.sensorSpeedKmh);
            }
            linkedHashMap2.put("heroText", str);
            linkedHashMap2.put("heroLabel", "骑行台 · KM/H");
        }
        if (!this.rowerTelemetry.isEmpty()) {
            linkedHashMap2.put("rowerTelemetry", this.rowerTelemetry);
        }
        linkedHashMap2.put("indoorExperience", this.indoorExperience);
        // Only the top-level payload is unmodifiable; its indoorExperience entry is still a view
        // over the caller's map.
        this.payload = Collections.unmodifiableMap(linkedHashMap2);
    }
}
