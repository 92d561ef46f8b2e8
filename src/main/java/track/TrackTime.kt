package track

import app.backup.AppUtils
import org.json.JSONObject

/** The time of an uploaded track point in epoch milliseconds. */
object TrackTime {
    /**
     * "t" when it is a positive number; otherwise the ISO "ts" or "time" text; 0 when none reads.
     */
    @JvmStatic
    fun canonicalTime(point: JSONObject): Long {
        val t = point.opt("t")
        if (t is Number && t.toLong() > 0L) return t.toLong()
        for (key in arrayOf("ts", "time")) {
            val text = point.opt(key) as? String ?: continue
            val instant = AppUtils.parseInstant(text) ?: continue
            return instant.toEpochMilli()
        }
        return 0L
    }
}
