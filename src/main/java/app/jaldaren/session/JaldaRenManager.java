/*
 * Keeps one process-wide link to the Connect IQ SDK and decides which paired watch the app talks
 * to. The constructor reads saved preferences for three things: whether the feature is enabled,
 * which device id is selected, and which connect type to use. initialize must succeed, setting
 * ready through its listener, before refreshDevices does more than set needsRetry. Each refresh
 * bumps the settings sequence and rebuilds the device list. It registers device and app events
 * with callbacks that carry that sequence and snapshots of the current listeners, so stale
 * callbacks can be recognised later. Sending, opening and status queries only act on devices that
 * selectPrimaryDevice accepts, and that method persists the chosen id and name.
 */
package app.jaldaren.session;

import app.ble.PlanStore;
import app.ble.SelectionStore;
import app.dispatch.RelayTask2;
import app.ui4.DeviceStateListener;
import app.workout.JsonCallback;
import relay.MessageCallback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.example.relay_apk.run.RunRecordingService;
import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class JaldaRenManager {
    private static final String APP_ID = "7125371f-0d48-4334-afd8-402c3e520f71";
    private static final String DATAFIELD_APP_ID = "b451c997-5249-4a87-9f28-3c65239a953b";
    /**
     * Assigned lazily by getInstance; fields are public so helper classes constructed with this
     * manager can read and update its state.
     */
    public static JaldaRenManager instance;

    public final ConnectIQ jaldaRen;
    public final Context appContext;
    public final PlanStore settings;
    /**
     * Copy-on-write so the loops in send, open and status methods iterate a stable snapshot while
     * refreshDevices clears and refills the list on another thread.
     */
    public final CopyOnWriteArrayList<IQDevice> devices = new CopyOnWriteArrayList<>();
    public final IQApp app = new IQApp(APP_ID);
    public final IQApp dataFieldApp = new IQApp(DATAFIELD_APP_ID);
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each listener slot is versioned: replace bumps the version, so snapshots handed to earlier
     * registrations stop matching and their events are dropped.
     */
    public final VersionedValue deviceListeners = new VersionedValue();
    public final VersionedValue appListeners = new VersionedValue();
    public final VersionedValue appMessageListeners = new VersionedValue();
    /**
     * refreshDevices adopts a candidate session id only when it equals this value and is
     * non-negative.
     */
    public long pendingSessionId = -1L;
    public RunRecordingService recordingService;
    public volatile JsonCallback controller;
    public volatile boolean ready = false;
    public volatile boolean initializing = false;
    public volatile boolean needsRetry = false;
    public long sessionId = -1L;
    /**
     * Sequence at which sessionId was computed; once settings no longer treats it as current,
     * getSessionId reports -1.
     */
    public long sessionStamp = -1L;

    public final BluetoothAction initListener = new BluetoothAction(this);

    public volatile DeviceStateListener callback;

    public JaldaRenManager(Context context) {
        this.appContext = context.getApplicationContext();
        // When selection_removed is true, the integration starts disabled and no selected device
        // key is loaded.
        boolean enabled = !appContext.getSharedPreferences("fpsr_garmin", Context.MODE_PRIVATE).getBoolean("selection_removed", false);
        String selectedKey = enabled ? appContext.getSharedPreferences("fpsr_garmin", Context.MODE_PRIVATE).getString("primary_device_id", null) : null;
        PlanStore store = new PlanStore();
        // store.ready is the enabled flag that isEnabled reads and that selectPrimaryDevice
        // checks.
        store.ready = enabled;
        store.store = selectedKey;
        this.settings = store;
        // The connect type is read once. Because jaldaRen is final, later changes to
        // tethered_mode do not affect this instance.
        boolean tethered = appContext.getSharedPreferences("fpsr_garmin", Context.MODE_PRIVATE).getBoolean("tethered_mode", false);
        ConnectIQ.IQConnectType type = tethered ? ConnectIQ.IQConnectType.TETHERED : ConnectIQ.IQConnectType.WIRELESS;
        this.jaldaRen = ConnectIQ.getInstance(appContext, type);
    }

    /**
     * Forwards a message from a watch app to the session forwarder, the controller and the
     * app listener that were current when the app events were registered.
     */
    public static void dispatchMessage(
            JaldaRenManager manager,
            String data,
            String sourceAppId,
            String deviceKey,
            VersionedValue snapshot,
            VersionedValue controllerSnapshot,
            long sequence
    ) {
        // Holding the manager lock keeps these checks from interleaving with synchronized methods
        // such as the sequence bump in refreshDevices.
        synchronized (manager) {
            // Messages from registrations made under an older sequence are discarded entirely.
            if (!manager.settings.isCurrent(sequence)) return;
            // The forwarder path needs the device to match the session, the source to be one of
            // the two known app ids, and the forwarder slot to still hold the exact value and
            // version captured at registration.
            if (manager.settings.isSessionCurrent(deviceKey)
                    && (APP_ID.equals(sourceAppId) || DATAFIELD_APP_ID.equals(sourceAppId))
                    && manager.appMessageListeners.matches(controllerSnapshot)) {
                try {
                    // A null payload becomes the text null, which JSONObject rejects; the
                    // exception is swallowed and the later listeners still run.
                    JSONObject event = new JSONObject(String.valueOf(data));
                    String eventType = event.optString("event");
                    // Only these two event types reach the forwarder; any other message goes only
                    // to the controller and the app listener.
                    if ("session_control".equals(eventType) || "session_hello".equals(eventType)) {
                        ((MessageForwarder) controllerSnapshot.value)
                                .forward(data, sourceAppId, deviceKey);
                    }
                } catch (Exception ignored) {}
            }
            // The volatile field is read once so the null check and the call use the same
            // controller.
            JsonCallback currentController = manager.controller;
            if (currentController != null && manager.settings.isSessionCurrent(deviceKey)) {
                try {
                    currentController.forwardJson(data, sourceAppId);
                } catch (Exception ignored) {
                }
            }
            // The app listener is not filtered by device or app id, only by the sequence and its
            // own snapshot.
            if (manager.appListeners.matches(snapshot)) {
                try {
                    ((MessageCallback) snapshot.value).post(data, sourceAppId, deviceKey);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The context of the first caller builds the instance; contexts passed later are ignored.
     */
    public static synchronized JaldaRenManager getInstance(Context context) {
        if (instance == null) {
            instance = new JaldaRenManager(context);
        }
        return instance;
    }

    public synchronized void initialize() {
        // Repeat calls are no-ops while disabled, already ready, or still initializing.
        if (!isEnabled() || ready || initializing) {
            return;
        }
        try {
            initializing = true;
            needsRetry = true;
            jaldaRen.initialize(appContext, false, initListener);
        } catch (IllegalStateException e) {
            // Clearing initializing lets a later call try again; needsRetry stays true.
            initializing = false;
        } catch (Exception e) {
            initializing = false;
        }
    }

    public synchronized void attach(RunRecordingService service, DeviceConnectionListener listener) {
        this.recordingService = service;
        // Replacing the listener invalidates snapshots held by existing device registrations, so
        // when ready every known device is re-registered with a snapshot of the new listener.
        deviceListeners.replace(listener);
        if (ready) {
            // Re-register listeners for already known devices.
            for (IQDevice d : devices) {
                registerDeviceEvents(d);
            }
        }
    }

    public synchronized long getSessionId() {
        // For example, a stored id of 5 with a stamp from an older refresh, or with no connected
        // selected device, still yields -1.
        if (sessionId < 0 || !settings.isCurrent(sessionStamp) || !hasConnectedDevice()) {
            return -1L;
        }
        return sessionId;
    }

    public synchronized void clearCallback(DeviceStateListener listenerToClear) {
        // Compared by identity so a caller only clears its own listener and never one installed
        // after it.
        if (this.callback == listenerToClear) {
            this.callback = null;
        }
    }

    /**
     * With allDevices false, only connected devices that match the session or pass
     * selectPrimaryDevice receive the message.
     */
    public void sendMessage(HashMap<String, Object> message) {
        sendMessageToDevices(message, false, app);
    }

    public boolean isEnabled() {
        PlanStore store = settings;
        boolean enabled;
        synchronized (store) {
            enabled = store.ready;
        }
        return enabled;
    }

    public boolean hasConnectedDevice() {
        if (!isEnabled()) {
            return false;
        }
        if (!ready || devices.isEmpty()) {
            return false;
        }
        for (IQDevice d : devices) {
            try {
                IQDevice.IQDeviceStatus status = jaldaRen.getDeviceStatus(d);
                // selectPrimaryDevice can adopt this device as the selection when none is saved,
                // so this query may change and persist the selection.
                if (status == IQDevice.IQDeviceStatus.CONNECTED && selectPrimaryDevice(d, settings.sequence)) {
                    return true;
                }
            } catch (Exception e) {
                // Ignore and continue.
            }
        }
        return false;
    }

    /** Opens the watch app on the selected device if it is connected. */
    public void openWatchApp() {
        if (!isEnabled()) {
            return;
        }
        if (!ready || devices.isEmpty()) {
            return;
        }
        for (IQDevice d : devices) {
            try {
                IQDevice.IQDeviceStatus status = jaldaRen.getDeviceStatus(d);
                if (status != IQDevice.IQDeviceStatus.CONNECTED) {
                    continue;
                }
                // Only devices whose identifier equals the stored selection pass, so with distinct
                // identifiers the app opens on at most one watch.
                if (!selectPrimaryDevice(d, settings.sequence)) {
                    continue;
                }
                jaldaRen.openApplication(d, app, new OpenAppResponseListener());
            } catch (Exception e) {
                // Opening failed on this device; try the next one.
            }
        }
    }

    /**
     * Unlike the other queries this does not check ready; an empty device list simply yields null.
     */
    public String getConnectedDeviceName() {
        if (!isEnabled()) {
            return null;
        }
        for (IQDevice d : devices) {
            try {
                IQDevice.IQDeviceStatus status = jaldaRen.getDeviceStatus(d);
                if (status == IQDevice.IQDeviceStatus.CONNECTED && selectPrimaryDevice(d, settings.sequence)) {
                    return d.getFriendlyName();
                }
            } catch (Throwable ignore) {
                // Status could not be read. Try the next device.
            }
        }
        return null;
    }

    public String getPrimaryDeviceName() {
        if (!isEnabled()) {
            return null;
        }
        String key;
        synchronized (settings) {
            key = (String) settings.store;
        }
        CopyOnWriteArrayList<IQDevice> snapshot = devices;
        if (key != null) {
            for (IQDevice d : snapshot) {
                if (key.equals(String.valueOf(d.getDeviceIdentifier()))) {
                    return d.getFriendlyName();
                }
            }
        }
        // If the selected device is not among the known devices, return the saved name
        if (key != null) {
            // The selection is known but that device is not in the current list, so the saved name
            // is returned, which may be null.
            return appContext.getSharedPreferences("fpsr_garmin", Context.MODE_PRIVATE).getString("primary_device_name", null);
        }
        // With no selection at all, the first known device's name is used.
        if (snapshot.isEmpty()) {
            return null;
        }
        try {
            return snapshot.get(0).getFriendlyName();
        } catch (Throwable ignore) {
            return null;
        }
    }

    public void refreshDevices() {
        if (!isEnabled()) {
            return;
        }
        if (!ready) {
            // Only the flag is set here; the refresh itself is not queued.
            needsRetry = true; // defer until initialization completes
            return;
        }
        long attemptSequence;
        synchronized (this) {
            if (!isEnabled()) {
                return;
            }
            // The bump and the recorded attemptSequence happen under the manager lock; every
            // registration and selection below uses attemptSequence, and a loop from an earlier
            // refresh stops at its next isCurrent check.
            settings.bumpSequence();
            attemptSequence = settings.sequence;
            long candidate = SelectionStore.findGarminCandidateRevision(appContext);
            // For example, candidate 7 with pendingSessionId 7 gives sessionId 7; candidate 7 with
            // pendingSessionId -1, or any negative candidate, gives -1.
            sessionId = candidate == pendingSessionId && candidate >= 0
                    ? candidate
                    : -1L;
            sessionStamp = attemptSequence;
        }
        // Cleared outside the lock, so concurrent readers can briefly see an empty list until
        // devices are re-added.
        devices.clear();
        try {
            List<IQDevice> knownDevices = jaldaRen.getKnownDevices();
            if (knownDevices == null || knownDevices.isEmpty()) {
                return;
            }
            for (IQDevice d : knownDevices) {
                // Abandons this pass as soon as another refresh has bumped the sequence.
                if (!settings.isCurrent(attemptSequence)) return;
                boolean connected = false;
                try {
                    IQDevice.IQDeviceStatus status = jaldaRen.getDeviceStatus(d);
                    connected = status == IQDevice.IQDeviceStatus.CONNECTED;
                    d.setStatus(status);
                } catch (Exception e) {
                    // Continue adding device anyway - status might become available later
                }

                // Added and registered even when its status could not be read, so later events can
                // still arrive.
                devices.add(d);
                // Register listeners
                registerDeviceEvents(d);
                registerDeviceApps(d);
                // Only a connected device that becomes or already is the selection triggers the
                // callback and listener notification.
                if (connected && selectPrimaryDevice(d, attemptSequence)) {
                    if (callback != null) {
                        callback.onDeviceConnected(d);
                    }
                    // The snapshot is taken now, so the notification is skipped only if the
                    // listener is replaced in between.
                    notifyDeviceStatus(d, true, deviceListeners.snapshot());
                }
            }
        } catch (ServiceUnavailableException e) {
            // The Connect IQ service is not reachable; nothing to list.
        } catch (InvalidStateException e) {
            // An SDK state error marks a retry; the devices added before it stay in the list.
            needsRetry = true; // Will retry after re-initialization delay
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerDeviceApps(IQDevice d) {
        registerAppEvents(d, app, "WatchApp");
        registerAppEvents(d, dataFieldApp, "DataField");
    }

    public void registerDeviceEvents(IQDevice d) {
        if (!isEnabled()) {
            return;
        }
        // The sequence and listener snapshot are captured now and handed to the device callback,
        // tying its later events to this registration.
        long attemptSequence = settings.sequence;
        VersionedValue snapshot = deviceListeners.snapshot();
        try {
            jaldaRen.registerForDeviceEvents(d, new RelayTask2(this, attemptSequence, snapshot, 2));
        } catch (InvalidStateException e) {
            // The SDK is not ready; device events stay unregistered.
        }
    }

    public void notifyDeviceStatus(final IQDevice device, final boolean connected, final VersionedValue snapshot) {
        // Skips when the listener has been replaced or is null, since matches fails on a null
        // value or a changed version.
        if (!deviceListeners.matches(snapshot)) {
            return;
        }
        Object listener = snapshot.value;
        try {
            if (connected) {
                ((DeviceConnectionListener) listener).onDeviceConnected(device);
            } else {
                ((DeviceConnectionListener) listener).onDeviceDisconnected(device);
            }
        } catch (Exception ignore) {
        }
    }

    public synchronized void registerAppEvents(IQDevice d, IQApp targetApp, String deviceType) {
        if (!isEnabled()) {
            return;
        }
        long attemptSequence = settings.sequence;
        String appId = null;
        // The app is resolved by identity; any IQApp other than the two fields is ignored.
        if (targetApp == app) {
            appId = APP_ID;
        } else if (targetApp == dataFieldApp) {
            appId = DATAFIELD_APP_ID;
        }
        if (appId == null) return;

        try {
            // Both slots are snapshotted together so the receiver carries the listeners current at
            // this registration.
            VersionedValue snapshot = appListeners.snapshot();
            VersionedValue forwarderSnapshot = appMessageListeners.snapshot();
            targetApp.getApplicationId();
            jaldaRen.registerForAppEvents(d, targetApp, new AppMessageReceiver(
                    this,
                    attemptSequence,
                    deviceType,
                    targetApp,
                    d,
                    appId,
                    snapshot,
                    forwarderSnapshot
            ));
        } catch (InvalidStateException e) {
            // The SDK is not ready; app events stay unregistered.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final class OpenAppResponseListener implements ConnectIQ.IQOpenApplicationListener {

        @Override
        public void onOpenApplicationResponse(
                IQDevice device,
                IQApp app,
                ConnectIQ.IQOpenApplicationStatus status
        ) {
            // Responses are not acted on.
        }
    }

    private static final class MessageStatusListener implements ConnectIQ.IQSendMessageListener {

        @Override
        public void onMessageStatus(
                IQDevice device,
                IQApp appInstance,
                ConnectIQ.IQMessageStatus status) {
            // Send results are not acted on.
        }
    }

    /**
     * Sends a message to the selected connected device. With allDevices, a device that matches
     * the current session is sent to without checking its status.
     */
    public void sendMessageToDevices(HashMap<String, Object> message, boolean allDevices, IQApp targetApp) {
        if (!isEnabled()) {
            return;
        }
        if (!ready || devices.isEmpty()) {
            return;
        }

        for (IQDevice d : devices) {
            try {
                boolean sessionMatch = settings.isSessionCurrent(String.valueOf(d.getDeviceIdentifier()));
                // Short-circuit: when allDevices is set and the device matches the session, the
                // status is not read at all.
                boolean reachable = allDevices && sessionMatch
                        || jaldaRen.getDeviceStatus(d) == IQDevice.IQDeviceStatus.CONNECTED;
                // Net effect: with allDevices false, send only to connected devices that match the
                // session or pass selection; with it true, send to session devices regardless of
                // status, otherwise only to connected selected ones.
                if (!allDevices && !reachable
                        || !sessionMatch && (!reachable || !selectPrimaryDevice(d, settings.sequence))) {
                    continue;
                }

                // A fresh status listener per send; delivery results are discarded.
                jaldaRen.sendMessage(d, targetApp, message, new MessageStatusListener());
            } catch (Exception e) {
                // Sending to this device failed; try the next one.
            }
        }
    }

    public synchronized boolean selectPrimaryDevice(IQDevice device, long attemptSequence) {
        // A stale attempt never selects, so a superseded refresh cannot change the selection.
        if (!settings.isCurrent(attemptSequence)) return false;

        String selectedId = String.valueOf(device.getDeviceIdentifier());
        PlanStore store = settings;
        boolean selected;
        synchronized (store) {
            if (store.ready && selectedId != null) {
                // Without a saved selection, the first device checked becomes the selected one.
                if ((String) store.store == null) {
                    store.store = selectedId;
                }
                // With a saved id of 12, device 12 is selected and device 34 is not.
                selected = ((String) store.store).equals(selectedId);
            } else {
                selected = false;
            }
        }
        if (!selected) return false;

        SharedPreferences prefs = appContext.getSharedPreferences("fpsr_garmin", Context.MODE_PRIVATE);
        String savedId = prefs.getString("primary_device_id", null);
        // Preferences are written only when the id changes; apply writes asynchronously and stores
        // the device name alongside.
        if (!selectedId.equals(savedId)) {
            prefs.edit()
                    .putString("primary_device_id", selectedId)
                    .putString("primary_device_name", device.getFriendlyName())
                    .apply();
        }
        return true;
    }

}
