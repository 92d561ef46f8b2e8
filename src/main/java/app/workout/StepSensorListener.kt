/*
 * Turns step sensor events into step counts on the service's permission tracker. An event is
 * ignored unless it matches the sensor type, reaches the listener the service currently holds, and
 * arrives while the run is running and not stopping. Losing activity-recognition permission
 * unregisters the sensors and stops the tracker instead. Step-detector events add one step each,
 * while step-counter events add the checked difference between cumulative totals. Tracker fields
 * change only under the tracker lock, and every event that gets past the permission check ends by
 * refreshing the service's fixQuality.
 */
package app.workout

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.os.SystemClock
import com.example.relay_apk.run.RunRecordingService

class StepSensorListener(
    val sensor: Sensor,
    val service: RunRecordingService
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.values.isEmpty() || event.sensor.type != sensor.type) return
        // Only the listener currently registered with the service counts steps, and only while running
        if (service.stepListener !== this) return
        if (service.runState != "running" || service.stopping) return
        if (!service.hasActivityRecognitionPermission()) {
            service.unregisterSensors()
            service.permissionTracker.stop("permission_required")
            return
        }
        // The time is read once and used both for the freshness checks and for the final snapshot.
        val nowNanos = SystemClock.elapsedRealtimeNanos()
        val tracker = service.permissionTracker
        val value = event.values[0]
        val timestamp = event.timestamp
        if (sensor.type == Sensor.TYPE_STEP_DETECTOR) {
            synchronized(tracker) {
                // A detector event counts only when the tracker is set to phone_step_detector and
                // the value is exactly 1.0.
                if (tracker.sensorName == "phone_step_detector" && value == 1.0f &&
                    tracker.isFresh(timestamp, nowNanos)
                ) {
                    // In this branch sensorName is phone_step_detector, so the gap threshold is
                    // 3,000,000,000 nanoseconds. lastSeenMs holds the previous event timestamp in
                    // the same units.
                    val lastEvent = tracker.lastSeenMs
                    // A long gap between steps starts a new sample window
                    if (lastEvent > 0L && timestamp - lastEvent >
                        (if (tracker.sensorName == "phone_step_counter") 12000000000L else 3000000000L)
                    ) {
                        tracker.samples.clear()
                    }
                    tracker.lastSeenMs = timestamp
                    // The cap keeps stepCount from overflowing Int.
                    if (tracker.stepCount < Int.MAX_VALUE) {
                        tracker.stepCount++
                    }
                    tracker.lastStepMs = timestamp
                    tracker.addSample(3, timestamp, tracker.stepCount.toLong())
                }
            }
        } else {
            synchronized(tracker) {
                // NaN, infinite and negative readings are rejected here, and fractional readings
                // are rejected below.
                if (tracker.sensorName == "phone_step_counter" && value.isFinite() && !(value < 0.0f)) {
                    val asDouble = value.toDouble()
                    if (asDouble == Math.floor(asDouble) && tracker.isFresh(timestamp, nowNanos)) {
                        val total = value.toLong()
                        tracker.lastSeenMs = timestamp
                        // lastTimestamp holds the previous cumulative total and startSteps the
                        // timestamp of that reading, and both advance even when a delta is
                        // rejected.
                        val previous = tracker.lastTimestamp
                        if (previous >= 0L && total >= previous) {
                            val delta = total - previous
                            val elapsed = timestamp - tracker.startSteps
                            tracker.lastTimestamp = total
                            tracker.startSteps = timestamp
                            // Example: readings 2,000,000,000 ns apart allow at most 2e9 × 5e-9 +
                            // 2 = 12 new steps. A delta of 13, or any delta over 1000, goes to the
                            // else branch.
                            if (delta != 0L) {
                                // Accept only plausible increments (about 5 steps per second plus slack)
                                if (delta <= 1000L && elapsed > 0L && !(delta > elapsed * 5e-09 + 2.0)) {
                                    // Taking the minimum in Long before toInt keeps the sum within
                                    // Int range.
                                    tracker.stepCount = Math.min(2147483647L, tracker.stepCount + delta).toInt()
                                    tracker.lastStepMs = timestamp
                                    // If the newest sample is more than 15 seconds old, the window
                                    // restarts.
                                    if (tracker.samples.isNotEmpty() &&
                                        timestamp - tracker.samples.last().timestampNs > 15000000000L
                                    ) {
                                        tracker.samples.clear()
                                    }
                                    tracker.addSample(2, timestamp, tracker.stepCount.toLong())
                                } else {
                                    // A rejected jump leaves stepCount unchanged, drops cadence
                                    // and the window, and reseeds the window with the current
                                    // count.
                                    tracker.samples.clear()
                                    tracker.cadence = null
                                    tracker.lastStepMs = 0L
                                    tracker.samples.add(StepSample(timestamp, tracker.stepCount.toLong()))
                                }
                            }
                        } else {
                            // Counter reset or first reading: rebase on the current value
                            tracker.samples.clear()
                            tracker.cadence = null
                            tracker.lastStepMs = 0L
                            tracker.lastTimestamp = total
                            tracker.startSteps = timestamp
                            tracker.samples.add(StepSample(timestamp, tracker.stepCount.toLong()))
                        }
                    }
                }
            }
        }
        // This runs even for events that changed nothing, so fixQuality reflects the snapshot at
        // nowNanos.
        service.fixQuality = service.permissionTracker.snapshot(nowNanos).result
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
