package app.data

import android.content.Context
import com.example.relay_apk.db.AppDatabase

/**
 * The profile's activity count and total distance of one sport: from the server answer
 * (RunDataUtils.parseObservedTotals) or from the local runs.
 */
object StatsHelper {
    class Summary(@JvmField val count: Int, @JvmField val distanceM: Double?)

    /** Counts the owner's finished local runs of the sport and sums their distance. */
    @JvmStatic
    suspend fun local(context: Context, owner: String, sport: String?): Summary {
        val runs = AppDatabase.getInstance(context).getRunDao().getRunsByOwner(owner)
            .filter { it.sportType == sport && it.endedAtEpochMs != null }
        return Summary(runs.size, runs.sumOf { it.distanceMeters })
    }
}
