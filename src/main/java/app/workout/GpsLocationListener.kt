/*
 * Connects the platform LocationListener to the recording service. Single fixes go to processFix
 * and batches go to onLocationBatch, each only after shouldAcceptLocation passes. Status and
 * provider events do nothing.
 */
package app.workout

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import com.example.relay_apk.run.RunRecordingService

class GpsLocationListener(
    private val service: RunRecordingService,
) : LocationListener {

    override fun onLocationChanged(loc: Location) {
        // The gate is checked on every callback, so fixes that arrive while the service refuses
        // locations are dropped, not queued.
        if (!service.shouldAcceptLocation()) return
        service.processFix(loc, 15_000_000_000L, true)
    }

    override fun onLocationChanged(locations: MutableList<Location>) {
        if (!service.shouldAcceptLocation()) return
        service.onLocationBatch(locations)
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) = Unit   // GPS 被用户关掉时，不做动作
}
