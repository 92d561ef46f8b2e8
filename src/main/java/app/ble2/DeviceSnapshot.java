/*
 * Captures a TrainerGattClient's connection state into an object of final fields, all read once in
 * the constructor, so callers get one view that does not change while they read it. Most values
 * are taken straight from the client. A few are derived: the streaming and pending flags, and an
 * unsigned byte taken from the generation state.
 */
package app.ble2;

import app.ble.PowerCalculator;
import stopRunnable.PendingCommand;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DeviceSnapshot {
    public final String phase;
    public final String deviceName;
    public final String deviceAddress;
    public final String error;
    public final String firmware;
    public final List<ScannedDevice> candidates;
    public final PowerCalculator sessionInfo;
    public final ResistanceRange primaryMetrics;
    public final ResistanceRange secondaryMetrics;
    public final boolean connected;
    public final boolean ready;
    public final boolean streaming;
    public final boolean bonded;
    public final boolean hasPendingCommands;
    public final Integer rssi;
    public final Double powerWatts;
    public final Double cadence;
    public final Double heartRate;
    public final MetricsSample lastSample;
    public final long lastUpdateMs;
    public DeviceSnapshot(TrainerGattClient connection) {
        int machineKind = connection.machineKind;
        phase = connection.state;
        deviceName = connection.deviceName;
        deviceAddress = connection.deviceAddress;
        error = connection.lastError;
        firmware = connection.lastStatus;
        // The candidate list is a fresh copy wrapped as unmodifiable, so later changes to
        // operationMap do not show in the snapshot.
        candidates = Collections.unmodifiableList(new ArrayList<>(connection.operationMap.values()));
        sessionInfo = connection.machineInfo;
        primaryMetrics = connection.pendingStepA;
        secondaryMetrics = connection.pendingStepB;
        connected = connection.servicesReady;
        ready = connection.subscribed;
        if (connected && ready) {
            final MetricsSample sample = connection.sensorSource;
            if (sample != null) {
                // Sample age against a 5 s window; the result is not used.
                long now = SystemClock.elapsedRealtime();
                long receivedAt = sample.timestamp;
                if (now >= receivedAt) {
                    long age = now - receivedAt;
                    int stale = age < 5000L ? -1 : age == 5000L ? 0 : 1;
                }
            }
        }
        // True only when the control point and subscription flags are both set and machine info is
        // known.
        streaming = connection.controlPointReady
            && connection.subscriptionReady && connection.machineInfo != null;
        // True while an operation is in flight or any are still queued.
        hasPendingCommands = connection.currentOp != null
            || !connection.opQueue.isEmpty();
        bonded = connection.generationState.controlGranted;
        final PendingCommand clientRate = (PendingCommand) connection.generationState.state;
        // First byte of the pending command read as unsigned, e.g. byte -56 gives 200; null when
        // no command is held.
        rssi = clientRate == null ? null : clientRate.bytes[0] & 255;
        powerWatts = connection.targetPower;
        cadence = connection.targetCadence;
        heartRate = connection.targetResistance;
        lastSample = connection.sensorSource;
        // Holds the client's operationId as it stands.
        lastUpdateMs = connection.operationId;
    }

}
