package app.run.dao

import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.db.RunDao

// Runs RunDao's own implementation, not this class's override.
suspend fun RunDao2.locationPointInsert(point: LocationPointEntity): Long {
    // The point's runLocalId must name an existing run, because location_points has a foreign key
    // to runs.
    return RunDao.insertLocationPoint(this, point)
}
