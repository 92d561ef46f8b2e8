package app.route

import org.json.JSONObject

/** Reads the fields of one uploaded track point ("t" and "segment_id"). */
object RawPointFields {
    /** The segment number: a whole number from 0; null when absent or not one. */
    @JvmStatic
    fun segmentId(point: JSONObject?): Int? {
        val value = point?.opt("segment_id") as? Number ?: return null
        val number = value.toDouble()
        return if (number >= 0.0 && number <= Int.MAX_VALUE && number == Math.floor(number)) number.toInt() else null
    }

    /** The point time in epoch milliseconds; 0 when absent or not positive. */
    @JvmStatic
    fun timestampMs(point: JSONObject?): Long {
        val value = point?.opt("t") as? Number ?: return 0L
        return value.toLong().coerceAtLeast(0L)
    }
}
