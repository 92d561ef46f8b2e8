package app.jaldaren.session;

import com.garmin.android.connectiq.IQDevice;

/** Told when the selected watch connects or disconnects. */
public interface DeviceConnectionListener {
    void onDeviceConnected(IQDevice device);

    void onDeviceDisconnected(IQDevice device);
}
