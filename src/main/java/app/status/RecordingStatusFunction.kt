/*
 * Wraps one of several no-argument callbacks, picked by kind. Kinds 0 and 1 both call onInvoke on
 * a CallbackTarget and return Unit. Any other kind builds a status map from a RunRecordingService.
 * The map holds the workout icon, an indoor flag as 1 or 0, and a short coaching hint. It adds
 * treadmill values for indoor sessions that are not in wearable mode, and heart-rate zone values
 * for running with a trusted heart-rate source.
 */
package app.status

import app.workout.ActivityCatalog
import app.workout.HeartRatePolicy
import com.example.relay_apk.run.RunRecordingService

class RecordingStatusFunction(
    private val kind: Int,
    private val target: Any
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                (target as CallbackTarget).onInvoke()
                return Unit
            }

            1 -> {
                (target as CallbackTarget).onInvoke()
                return Unit
            }

            else -> {
                val gpx: RunRecordingService = target as RunRecordingService

                val linkedHashMap = HashMap<String, Any?>()
                linkedHashMap.put("workoutType", ActivityCatalog.iconOf(gpx.getActivityCode()))
                linkedHashMap.put("indoor", if (gpx.getIndoor()) 1 else 0)
     
                // The hint checks run in order: hasWearableSource wins over isWearableMode, and
                // both win over indoor. For example, an indoor session with a wearable source gets
                // the rowing text, not the treadmill speed.
                val aiHint = if (gpx.hasWearableSource()) "Indoor rowing machine"
                             else if (gpx.isWearableMode()) "Indoor cycling trainer"
                             else if (gpx.getIndoor()) {
                                 val speed = gpx.getTreadmillSpeedKmh()
                                 val incline = gpx.getInclinePct()
                                 "Indoor " + speed + " km/h " + incline + "%"
                             } else {
                                 // For outdoor sessions, a ride activity matches first, then the
                                 // hiking and trail_running session keys, then the activity codes.
                                 // Anything unmatched gets Free run.
                                 if (ActivityCatalog.isRideActivity(gpx.getActivityCode())) "Ride at your pace"
                                 else if (gpx.getSessionKey() == "hiking") "Walk by terrain and effort"
                                 else if (gpx.getSessionKey() == "trail_running") "Run-walk by terrain and effort"
                                 else if (gpx.getActivityCode() == "slow_jog") "Smile pace 180"
                                 else if (gpx.getActivityCode() == "lsd") "Long & easy"
                                 else if (gpx.getActivityCode() == "easy") "Conversational"
                                 else if (gpx.getActivityCode() == "interval") "High intensity"
                                 else if (gpx.getActivityCode() == "tempo") "Sustained tempo"
                                 else if (gpx.getActivityCode() == "fartlek") "Free speed play"
                                 else "Free run"
                             }
                linkedHashMap.put("aiHint", aiHint)

                // Treadmill speed and incline, sent in tenths
                if (gpx.getIndoor() && !gpx.isWearableMode()) {
                    // Multiplying by 10 and truncating keeps one decimal: 8.56 km/h gives 85, and
                    // a 1.5% incline gives 15.
                    linkedHashMap.put("treadmillSpeedKmh", (gpx.getTreadmillSpeedKmh() * 10).toInt())
                    linkedHashMap.put("inclinePct", (gpx.getInclinePct() * 10).toInt())
                }

                // Heart-rate zone metrics for running workouts
                if (ActivityCatalog.isRunning(gpx.getActivityCode())
                    && HeartRatePolicy.isTrustedSource(gpx.getAccuracyConfig().getSource())
                ) {
                    val hr = gpx.heartRateAt(System.currentTimeMillis())
                    // With no current heart-rate reading, hrZoneNow is 0 rather than absent.
                    val adjustedHr = if (hr != null) gpx.getAccuracyConfig().adjustedValue(hr.toInt()) else 0
                    linkedHashMap.put("hrZoneNow", adjustedHr)
                    linkedHashMap.put("hrInZonePct", gpx.getHrMonitor().inZonePercent())
                    linkedHashMap.put("hrStreakS", gpx.getHrMonitor().streakSeconds)
                }

                return linkedHashMap
            }
        }
    }
}
