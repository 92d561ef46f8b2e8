package sync

import app.map.RecordSupport
import com.example.relay_apk.db.RunEntity
import org.json.JSONObject

/** Decides when a cloud run's track is written back into its local copy. */
object CloudRunMatcher {
    /**
     * The local row is the same finished run as the cloud payload (RecordSupport.matchesServerRun),
     * it is an outdoor run, and the payload carries a track.
     */
    @JvmStatic
    fun needsPointSync(run: RunEntity, body: JSONObject, serverId: Long): Boolean {
        if (run.indoorMode || run.source == "stationary") return false
        if (!RecordSupport.matchesServerRun(run, body, serverId)) return false
        val payload = body.optJSONObject("raw_payload") ?: return false
        val points = payload.optJSONArray("points") ?: return false
        return points.length() > 0
    }
}
