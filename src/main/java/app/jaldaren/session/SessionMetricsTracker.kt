package app.jaldaren.session

import org.json.JSONObject

/** Totals of a watch session (distance, time, heart rate) kept across a restart of the recording. */
class SessionMetricsTracker {
    private val values = HashMap<String, Double>()

    /** Takes the totals of [json]; false when it is no JSON object or holds a negative or non-finite number. */
    fun restoreFromJson(json: String): Boolean = synchronized(this) {
        try {
            val restored = HashMap<String, Double>()
            val obj = JSONObject(json)
            for (key in obj.keys()) {
                val value = (obj.get(key) as? Number)?.toDouble() ?: continue
                if (!value.isFinite() || value < 0.0) return false
                restored[key] = value
            }
            values.clear()
            values.putAll(restored)
            true
        } catch (e: Exception) {
            false
        }
    }
}
