package app.ui4;

import app.jaldaren.session.DeviceConnectionListener;

import com.garmin.android.connectiq.IQDevice;

/**
 * Forwards JaldaRen connection events to the main thread; token ties each event to the fragment
 * cycle that created this listener.
 */
public final class DeviceStateListener implements DeviceConnectionListener {
    public final FitnessDevicesFragment owner;
    public final int token;

    public DeviceStateListener(FitnessDevicesFragment owner, int token) {
        this.owner = owner;
        this.token = token;
    }

    @Override
    public final void onDeviceConnected(IQDevice device) {
        owner.mainHandler.post(new RecordingStateTask(this, token, 0));
    }

    @Override
    public final void onDeviceDisconnected(IQDevice device) {
        owner.mainHandler.post(new RecordingStateTask(this, token, 1));
    }
}
