/*
 * Relays device connection events to the recording service. A disconnect is reported at once,
 * while a connect during an active run launches DeviceCheckCoroutine on the service scope.
 */
package app.workout

import app.jaldaren.session.DeviceConnectionListener
import app.jaldaren.session.JaldaRenManager
import com.example.relay_apk.run.RunRecordingService
import com.garmin.android.connectiq.IQDevice
import kotlinx.coroutines.launch

internal class DeviceListener(
    private val service: RunRecordingService,
    private val callback: JaldaRenManager
) : DeviceConnectionListener {
    override fun onDeviceDisconnected(iQDevice: IQDevice?) {
        RunRecordingService.onGarminDisconnected(service)
    }

    override fun onDeviceConnected(iQDevice: IQDevice?) {
        // Connections that arrive in any run state other than running are ignored.
        if (service.runState == "running") {
            service.scope.launch {
                DeviceCheckCoroutine(service,callback).invoke()
            }
        }
    }
}
