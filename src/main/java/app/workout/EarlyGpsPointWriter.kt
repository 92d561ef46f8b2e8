/*
 * Inserts one buffered location point into Room for a fixed run id, always with validity
 * "accepted". The owner check runs before the insert and the row-id check after it, so either
 * failure throws IllegalStateException out of the suspend call.
 */
package app.workout

import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunDao

class EarlyGpsPointWriter(
    private val runId: Long,
    private val owner: String,
    private val dao: RunDao
) {
    suspend fun write(point: PendingLocationPoint) {
        // A point from another owner namespace is rejected before anything is written, so no
        // foreign row is inserted.
        check(point.ownerNamespace == owner) { "Early GPS point owner changed" }
        val id = dao.insertLocationPoint(
            LocationPointEntity(
                ownerNamespace = point.ownerNamespace,
                runLocalId = runId,
                tsEpochMs = point.tsEpochMs,
                lat = point.lat,
                lng = point.lng,
                altitude = point.altitude,
                speed = point.speed,
                accuracy = point.accuracy,
                hr = point.hr,
                segmentIndex = point.segmentIndex,
                locationSource = point.locationSource,
                validity = "accepted",
                altitudeSource = point.altitudeSource
            )
        )
        // A non-positive row id, such as -1, counts as not inserted and throws instead of being
        // ignored.
        check(id > 0L) { "Early GPS point was not inserted into Room" }
    }
}
