/*
 * Forwards each fused-provider location batch to the recording service, but only while
 * shouldAcceptLocation returns true.
 */
package app.workout

import com.example.relay_apk.run.RunRecordingService
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class FusedLocationCallback(
    private val service: RunRecordingService,
) : LocationCallback() {

    override fun onLocationResult(result: LocationResult) {
        if (!service.shouldAcceptLocation()) return
        service.onLocationBatch(result.locations)
    }
}
