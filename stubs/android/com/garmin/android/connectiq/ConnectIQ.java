// Stand-in for the Garmin Connect IQ mobile SDK's ConnectIQ: an in-process Garmin Connect that holds the paired
// watches and routes device status and watch-app messages between them and the app.
package com.garmin.android.connectiq;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory Garmin Connect with no Bluetooth or service binding: getInstance returns one shared
 * object whatever the connection type, and paired watches, sent messages and opened apps live only
 * in its lists.
 */
public class ConnectIQ {
    public enum IQConnectType { TETHERED, WIRELESS }
    public enum IQSdkErrorStatus { GCM_NOT_INSTALLED, GCM_UPGRADE_NEEDED, SERVICE_ERROR }
    public enum IQOpenApplicationStatus { PROMPT_SHOWN_ON_DEVICE, PROMPT_NOT_SHOWN_ON_DEVICE, APP_IS_NOT_INSTALLED, APP_IS_ALREADY_RUNNING, UNKNOWN_FAILURE }
    public enum IQMessageStatus { SUCCESS, FAILURE_UNKNOWN, FAILURE_INVALID_FORMAT, FAILURE_MESSAGE_TOO_LARGE, FAILURE_UNSUPPORTED_TYPE, FAILURE_DURING_TRANSFER, FAILURE_INVALID_DEVICE, FAILURE_DEVICE_NOT_CONNECTED }

    public interface ConnectIQListener {
        void onSdkReady();
        void onInitializeError(IQSdkErrorStatus status);
        void onSdkShutDown();
    }

    public interface IQDeviceEventListener {
        void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status);
    }

    public interface IQApplicationEventListener {
        void onMessageReceived(IQDevice device, IQApp app, List<Object> message, IQMessageStatus status);
    }

    public interface IQOpenApplicationListener {
        void onOpenApplicationResponse(IQDevice device, IQApp app, IQOpenApplicationStatus status);
    }

    public interface IQSendMessageListener {
        void onMessageStatus(IQDevice device, IQApp app, IQMessageStatus status);
    }

    /** A message the app sent to a watch app. */
    public static final class SentMessage {
        public final IQDevice device;
        public final String applicationId;
        public final Object message;

        SentMessage(IQDevice device, String applicationId, Object message) {
            this.device = device;
            this.applicationId = applicationId;
            this.message = message;
        }
    }

    private static ConnectIQ instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<IQDevice> pairedDevices = new CopyOnWriteArrayList<>();
    private final Map<Long, IQDeviceEventListener> deviceListeners = new ConcurrentHashMap<>();
    private final Map<String, IQApplicationEventListener> appListeners = new ConcurrentHashMap<>();
    private final List<SentMessage> sentMessages = new CopyOnWriteArrayList<>();
    private final List<String> openedApplications = new CopyOnWriteArrayList<>();
    private boolean ready;

    public static synchronized ConnectIQ getInstance(Context context, IQConnectType type) {
        if (instance == null) instance = new ConnectIQ();
        return instance;
    }

    /**
     * Unlike the SDK, which binds to the Garmin Connect app and can report onInitializeError, this
     * always becomes ready and posts onSdkReady to the main thread.
     */
    public void initialize(Context context, boolean autoUi, ConnectIQListener listener) {
        ready = true;
        handler.post(listener::onSdkReady);
    }

    public void shutdown(Context context) {
        ready = false;
        unregisterAllForEvents();
    }

    public List<IQDevice> getKnownDevices() throws InvalidStateException, ServiceUnavailableException {
        requireReady();
        return new ArrayList<>(pairedDevices);
    }

    public IQDevice.IQDeviceStatus getDeviceStatus(IQDevice device) throws InvalidStateException, ServiceUnavailableException {
        requireReady();
        IQDevice paired = find(device.getDeviceIdentifier());
        return paired == null ? IQDevice.IQDeviceStatus.NOT_PAIRED : paired.getStatus();
    }

    public void registerForDeviceEvents(IQDevice device, IQDeviceEventListener listener) throws InvalidStateException {
        requireReadyState();
        deviceListeners.put(device.getDeviceIdentifier(), listener);
    }

    public void registerForAppEvents(IQDevice device, IQApp app, IQApplicationEventListener listener) throws InvalidStateException {
        requireReadyState();
        appListeners.put(device.getDeviceIdentifier() + "/" + app.getApplicationId(), listener);
    }

    public void unregisterAllForEvents() {
        deviceListeners.clear();
        appListeners.clear();
    }

    public void openApplication(IQDevice device, IQApp app, IQOpenApplicationListener listener) throws InvalidStateException, ServiceUnavailableException {
        requireReady();
        // Reports PROMPT_SHOWN_ON_DEVICE for any connected watch without checking that the app is
        // installed, so APP_IS_NOT_INSTALLED never comes back.
        IQOpenApplicationStatus status = getDeviceStatus(device) == IQDevice.IQDeviceStatus.CONNECTED
                ? IQOpenApplicationStatus.PROMPT_SHOWN_ON_DEVICE : IQOpenApplicationStatus.UNKNOWN_FAILURE;
        if (status == IQOpenApplicationStatus.PROMPT_SHOWN_ON_DEVICE) {
            openedApplications.add(device.getDeviceIdentifier() + "/" + app.getApplicationId());
        }
        handler.post(() -> listener.onOpenApplicationResponse(device, app, status));
    }

    public void sendMessage(IQDevice device, IQApp app, Object message, IQSendMessageListener listener) throws InvalidStateException, ServiceUnavailableException {
        requireReady();
        boolean connected = getDeviceStatus(device) == IQDevice.IQDeviceStatus.CONNECTED;
        if (connected) sentMessages.add(new SentMessage(device, app.getApplicationId(), message));
        IQMessageStatus status = connected ? IQMessageStatus.SUCCESS : IQMessageStatus.FAILURE_DEVICE_NOT_CONNECTED;
        handler.post(() -> listener.onMessageStatus(device, app, status));
    }

    // ---- the Garmin Connect side: paired watches report their status and their apps' messages ----

    /** A watch paired in Garmin Connect, with its current status; listeners registered for it hear the change. */
    public void pairDevice(IQDevice device, IQDevice.IQDeviceStatus status) {
        // A test hook with no SDK counterpart; the device listener runs on the caller's thread
        // here instead of being posted like the other callbacks.
        IQDevice paired = find(device.getDeviceIdentifier());
        if (paired == null) {
            pairedDevices.add(device);
            paired = device;
        }
        paired.setStatus(status);
        IQDeviceEventListener listener = deviceListeners.get(paired.getDeviceIdentifier());
        if (listener != null) listener.onDeviceStatusChanged(paired, status);
    }

    /** A message from a watch app arrives; it reaches the listener registered for that device and app. */
    public boolean receiveFromDevice(IQDevice device, String applicationId, List<Object> message) {
        IQApplicationEventListener listener = appListeners.get(device.getDeviceIdentifier() + "/" + applicationId);
        if (listener == null) return false;
        listener.onMessageReceived(device, new IQApp(applicationId), message, IQMessageStatus.SUCCESS);
        return true;
    }

    /** Messages sent to connected watches, oldest first. */
    public List<SentMessage> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }

    /** The watch apps opened on connected watches, as "device id/application id", oldest first. */
    public List<String> getOpenedApplications() {
        return new ArrayList<>(openedApplications);
    }

    private IQDevice find(long id) {
        for (IQDevice device : pairedDevices) {
            if (device.getDeviceIdentifier() == id) return device;
        }
        return null;
    }

    /**
     * Never throws ServiceUnavailableException; only an uninitialized state fails.
     */
    private void requireReady() throws InvalidStateException, ServiceUnavailableException {
        requireReadyState();
    }

    private void requireReadyState() throws InvalidStateException {
        if (!ready) throw new InvalidStateException("SDK not initialized");
    }
}
