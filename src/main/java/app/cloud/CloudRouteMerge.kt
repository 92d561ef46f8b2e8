package app.cloud

import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunEntity
import org.json.JSONArray
import org.json.JSONObject

/** Completes a cloud track with the points of the local copy of the same run. */
object CloudRouteMerge {
    /** The local row is this cloud run's copy and has an outdoor track of its own. */
    @JvmStatic
    fun canMerge(row: RunEntity, json: JSONObject, serverId: Long): Boolean =
        serverId > 0L && row.serverId == serverId && !row.indoorMode && row.source != "stationary" &&
            json.optLong("id", 0L) == serverId

    /**
     * The local points in the cloud point form when they hold more of the track than the cloud
     * points do; null keeps the cloud points.
     */
    @JvmStatic
    fun mergePoints(row: RunEntity, localPoints: List<LocationPointEntity>, cloudPoints: JSONArray): JSONArray? {
        if (localPoints.size <= cloudPoints.length()) return null
        val merged = JSONArray()
        for (point in localPoints.sortedWith(compareBy({ it.tsEpochMs }, { it.id }))) {
            if (point.runLocalId != row.localId) continue
            val item = JSONObject().put("t", point.tsEpochMs).put("lat", point.lat).put("lng", point.lng)
                .put("segment_id", point.segmentIndex).put("altitude_source", point.altitudeSource)
                .put("validity", point.validity)
            point.altitude?.let { item.put("alt", it) }
            point.hr?.let { item.put("hr", it) }
            point.accuracy?.let { item.put("accuracy_m", it.toDouble()) }
            merged.put(item)
        }
        return merged
    }
}
