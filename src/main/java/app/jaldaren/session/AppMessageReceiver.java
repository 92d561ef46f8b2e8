/*
 * Turns each successful Connect IQ message into JSON or plain text parts and hands every part to
 * JaldaRenManager.dispatchMessage, along with the app id, sender key, the two snapshots and the
 * sequence fixed at construction.
 */
package app.jaldaren.session;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Receives the messages of one watch app on one device, registered at a settings sequence with the
 * listener snapshots of that moment. Each message part goes to the manager as JSON text.
 */
public final class AppMessageReceiver implements ConnectIQ.IQApplicationEventListener {
    public final JaldaRenManager manager;
    public final long sequence;
    public final String deviceType;
    public final IQApp app;
    public final IQDevice device;
    public final String appId;
    public final VersionedValue snapshot;
    public final VersionedValue forwarderSnapshot;

    public AppMessageReceiver(JaldaRenManager manager, long sequence, String deviceType, IQApp app, IQDevice device,
                              String appId, VersionedValue snapshot, VersionedValue forwarderSnapshot) {
        this.manager = manager;
        this.sequence = sequence;
        this.deviceType = deviceType;
        this.app = app;
        this.device = device;
        this.appId = appId;
        this.snapshot = snapshot;
        this.forwarderSnapshot = forwarderSnapshot;
    }

    @Override
    public void onMessageReceived(IQDevice source, IQApp sourceApp, List<Object> message, ConnectIQ.IQMessageStatus status) {
        // Unsuccessful deliveries and null payloads are dropped without reaching the manager.
        if (status != ConnectIQ.IQMessageStatus.SUCCESS || message == null) return;
        // The key comes from the sending device passed to the callback, not from the device field.
        String deviceKey = String.valueOf(source.getDeviceIdentifier());
        for (Object part : message) {
            // Map parts become JSON object text; any other part uses String.valueOf, so 5 becomes
            // "5" and null becomes "null".
            String data = part instanceof Map ? new JSONObject((Map<?, ?>) part).toString() : String.valueOf(part);
            // Parts are dispatched one call each, in message order.
            JaldaRenManager.dispatchMessage(manager, data, appId, deviceKey, snapshot, forwarderSnapshot, sequence);
        }
    }
}
