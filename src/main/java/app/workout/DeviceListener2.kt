/*
 * Passes watch connection events on to the recording service, and kind picks which follow-up task
 * a reconnect starts. Every disconnect, whatever the kind, ends in
 * RunRecordingService.onGarminDisconnected. A connect acts only while the recording state is
 * "running" and the session key is an outdoor type.
 */
package app.workout

import app.jaldaren.session.DeviceConnectionListener
import app.workout.ActivityTypes.isOutdoorType
import com.example.relay_apk.run.RunRecordingService
import com.garmin.android.connectiq.IQDevice
import kotlinx.coroutines.launch

class DeviceListener2(
    private val service: RunRecordingService,
    private val kind: Int,
) : DeviceConnectionListener {
    override fun onDeviceDisconnected(device: IQDevice?) {
        when (kind) {
            0 -> {
                device?.friendlyName
                RunRecordingService.onGarminDisconnected(service)
            }
            else -> {
                device?.friendlyName
                RunRecordingService.onGarminDisconnected(service)
            }
        }
    }

    override fun onDeviceConnected(device: IQDevice?) {
        when (kind) {
            0 -> {
                device?.friendlyName
                if (service.getRecordingState() == "running" && isOutdoorType(service.getSessionKey())) {
                    // Kind 0 starts ScheduledShutdownTask and any other kind starts
                    // DeferredShutdownTask. Both do the same watch-open, wait and hint steps, and
                    // both run on the service scope so their 1.2-second wait never blocks this
                    // callback.
                    service.getScope().launch { ScheduledShutdownTask(service).run() }
                }
            }
            else -> {
                device?.friendlyName
                if (service.getRecordingState() == "running" && isOutdoorType(service.getSessionKey())) {
                    service.getScope().launch { DeferredShutdownTask(service).run() }
                }
            }
        }
    }
}
