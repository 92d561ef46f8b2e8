/*
 * Posts a user message when the audio device carrying an active intercom session is removed.
 */
package app.intercom;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public final class DeviceRemovalListener extends AudioDeviceCallback {
    public final IntercomAudioEngine engine;

    public DeviceRemovalListener(IntercomAudioEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] audioDeviceInfoArr) {
        for (AudioDeviceInfo audioDeviceInfo : audioDeviceInfoArr) {
            if (engine.playing) {
                int id = audioDeviceInfo.getId();
                IntercomAudioEngine intercomAudioEngine = engine;
                // Only the device whose id matches the route stored by selectCommunicationRoute
                // counts; before API 31 that id stays 0.
                if (id == intercomAudioEngine.routeDeviceId) {
                    intercomAudioEngine.postMessage("音频设备已断开，对讲已停止");
                }
            }
        }
    }
}
