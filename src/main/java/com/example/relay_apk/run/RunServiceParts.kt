package com.example.relay_apk.run

import android.os.SystemClock
import org.json.JSONObject

/** The latest reading of one live source (speed, cadence), with the time it arrived. */
class LiveReading {
    @JvmField @Volatile var value: Int? = null
    @JvmField @Volatile var atElapsedMs: Long = 0L

    fun set(v: Int?) {
        value = v
        atElapsedMs = SystemClock.elapsedRealtime()
    }
}

/** Auto-pause state of the current run: paused while the athlete stands still. */
class MotionThrottle {
    @JvmField @Volatile var paused = false
    fun isPaused() = paused
    fun isThrottled() = paused
}

/**
 * A generation token: each new connection or scan takes the next number, so callbacks of an
 * older one can tell they are stale.
 */
class SessionToken {
    @JvmField @Volatile var current = 0L
    fun next(): Long = ++current
    fun isCurrent(id: Long) = id == current
}

/** Guards bonding with a sensor: busy while a bond request is in flight. */
class BondState {
    @JvmField @Volatile var isBusy = false
}

/** Voice hints waiting to be spoken; cleared when live voice is switched off. */
class CueScheduler {
    @JvmField var hint: String? = null
    fun clearHint() {
        hint = null
    }
}

/** Throttles watch updates: one per owner and epoch every [minGapMs]. */
class WatchUpdateThrottle(private val minGapMs: Long = 2_000L) {
    private val last = HashMap<String, Long>()

    @Synchronized
    fun shouldDelay(owner: String, token: String?, epoch: Long, kind: Int, nowMs: Long): Boolean {
        val key = "$owner|$token|$epoch|$kind"
        val previous = last[key]
        if (previous != null && nowMs - previous < minGapMs) return true
        last[key] = nowMs
        return false
    }
}

/** Progress of a segment of an indoor session (trainer themes and their epochs). */
class SegmentState {
    @JvmField var segmentEpoch = 0L
    @JvmField var theme = "classic"
    fun reset() {
        segmentEpoch = 0L
        theme = "classic"
    }
}

/** A string map that the trainer screen can clear. */
class ClearableMemory {
    private val values = HashMap<String, String>()
    @Synchronized fun put(key: String, value: String) { values[key] = value }
    @Synchronized fun clear() = values.clear()
    @Synchronized fun toJson() = JSONObject(values as Map<*, *>)
}
