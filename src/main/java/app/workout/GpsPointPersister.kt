package app.workout

import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.run.RunRecordingService

/** Hands one location point to the service for saving. */
class GpsPointPersister(
    private val service: RunRecordingService,
) {
    suspend fun persist(point: LocationPointEntity) {
        // Exceptions from saveLocationPoint propagate to the caller.
        service.saveLocationPoint(point)
    }
}
