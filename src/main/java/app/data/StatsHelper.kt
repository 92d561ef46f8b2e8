package app.data

import android.content.Context
import com.example.relay_apk.db.AppDatabase
import org.json.JSONException
import org.json.JSONObject

/** The profile's activity count and total distance of one sport, from the server or the local runs. */
object StatsHelper {
    class Summary(@JvmField val count: Int, @JvmField val distanceM: Double?)

    /**
     * Reads the sport's entry of a /v2/activities/summary answer:
     * {"by_sport":[{"sport_type":"running","count":3,"distance_m":12345.0}]}. A sport without an
     * entry has no activities; a null distance stays unknown. Anything else is refused.
     */
    @JvmStatic
    fun parse(sport: String?, body: String?): Summary {
        try {
            val items = JSONObject(body ?: "").getJSONArray("by_sport")
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                if (item.getString("sport_type") != sport) continue
                val count = item.getInt("count")
                require(count >= 0) { "negative count" }
                val distance = if (item.isNull("distance_m")) null else item.getDouble("distance_m")
                require(distance == null || (distance.isFinite() && distance >= 0.0)) { "bad distance" }
                return Summary(count, distance)
            }
            return Summary(0, 0.0)
        } catch (e: JSONException) {
            throw IllegalArgumentException("bad summary", e)
        }
    }

    /** Counts the owner's finished local runs of the sport and sums their distance. */
    @JvmStatic
    suspend fun local(context: Context, owner: String, sport: String?): Summary {
        val runs = AppDatabase.getInstance(context).getRunDao().getRunsByOwner(owner)
            .filter { it.sportType == sport && it.endedAtEpochMs != null }
        return Summary(runs.size, runs.sumOf { it.distanceMeters })
    }
}
