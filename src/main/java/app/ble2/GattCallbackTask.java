/*
 * Runs one of four posted actions chosen by kind: 0 handles a characteristic write result, 1 a
 * descriptor write result, 2 starts a stationary workout, and any other value fits a route map to
 * its points. Bluetooth results are checked against the client's current generation and pending
 * operation before they touch its state, and a handled result ends in finishOperation or a
 * disconnect. The workout and map branches likewise act only while the stamp still matches the
 * fragment's request or the map's version, so late tasks do nothing.
 */
package app.ble2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.view.View;

import com.example.relay_apk.ui.RunActivity;
import com.example.relay_apk.ui.widget.RouteMapView;

import app.recap.RouteMapView2;
import org.osmdroid.api.IGeoPoint;
import app.session.Account;
import app.session.SessionManager;
import app.ui4.CoachPlanFragment;
import app.upload.RunUploads;

import java.util.ArrayList;
import java.util.UUID;

import org.osmdroid.util.BoundingBox;

/**
 * Posted task whose {@code kind} selects a GATT write result, a workout launch or a map fit.
 */
public final class GattCallbackTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    /**
     * stamp is the connection generation for kinds 0 and 1, a request token for kind 2 and the
     * expected map version otherwise.
     */
    public final long stamp;
    public final Object extra;
    public final int code;

    public GattCallbackTask(Object owner, Object payload, long stamp, Object extra, int code, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.stamp = stamp;
        this.extra = extra;
        this.code = code;
    }

    /**
     * Always builds kind 2: the fragment becomes owner, the account payload, the session manager
     * extra, and the last value is the code later passed to createStationaryWorkout.
     */
    public GattCallbackTask(CoachPlanFragment fragmentGetter, Account accountGetter, SessionManager accountGetter2, long fragmentGetter2, int accountGetter3) {
        this.kind = 2;
        this.owner = fragmentGetter;
        this.payload = accountGetter;
        this.extra = accountGetter2;
        this.stamp = fragmentGetter2;
        this.code = accountGetter3;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                {
                    TrainerGattClient client = ((GattCallback) owner).connection;
                    BluetoothGatt gatt = (BluetoothGatt) payload;
                    long generation = this.stamp;
                    // A callback from a replaced connection is dropped so it cannot finish the
                    // newer connection's operation.
                    if (!TrainerGattClient.isCurrent(client, gatt, generation)) {
                        return;
                    }
                    GattOperation operation = client.currentOp;
                    // The result must belong to the pending type-2 operation on the same
                    // characteristic UUID; anything else is left for the operation it belongs to.
                    if (operation == null || operation.type != 2 || !operation.characteristic.getUuid().equals(((BluetoothGattCharacteristic) extra).getUuid())) {
                        return;
                    }
                    GattOperation finishedOp = client.currentOp;
                    int status = this.code;
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        // Control state is cleared only if the generation still matches;
                        // unknownOutcome is set before the client disconnects with a reason such
                        // as control_write_failed_5 for status 5.
                        if (client.generationState.generation == generation) {
                            client.generationState.state = null;
                            client.generationState.controlGranted = false;
                            client.generationState.unknownOutcome = true;
                        }
                        client.disconnect("ERROR", "control_write_failed_" + status);
                        return;
                    }
                    client.finishOperation(finishedOp);
                }
                break;
            case 1:
                {
                    TrainerGattClient client = ((GattCallback) owner).connection;
                    BluetoothGatt gatt = (BluetoothGatt) payload;
                    long generation = this.stamp;
                    BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) extra;
                    if (!TrainerGattClient.isCurrent(client, gatt, generation)) {
                        return;
                    }
                    GattOperation operation = client.currentOp;
                    // The descriptor is matched by reference, not by UUID, so only the exact
                    // object held by the pending type-1 operation is accepted.
                    if (operation == null || operation.type != 1 || operation.descriptor != descriptor) {
                        return;
                    }
                    UUID uuid = descriptor.getCharacteristic().getUuid();
                    int status = this.code;
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        // A failed required subscription disconnects with a label from
                        // machineKind, for example bike_subscription_failed_5 when machineKind is
                        // not 2; an optional one only records lastError and the operation still
                        // finishes.
                        if (operation.required) {
                            String label = client.machineKind == 2 ? "rower" : "bike";
                            client.disconnect("ERROR", label + "_subscription_failed_" + status);
                            return;
                        }
                        client.lastError = "optional_subscription_failed_" + uuid + "_" + status;
                    } else {
                        if (uuid.equals(client.getServiceUuid())) client.subscribed = true;
                        if (uuid.equals(FitnessMachineParser.serviceUuidG))
                            client.controlPointReady = true;
                        if (uuid.equals(FitnessMachineParser.serviceUuidH))
                            client.subscriptionReady = true;
                    }
                    client.finishOperation(operation);
                }
                break;
            case 2:
                {
                    CoachPlanFragment fragment = (CoachPlanFragment) owner;
                    Account account = (Account) payload;
                    SessionManager sessions = (SessionManager) extra;
                    // All four checks must pass before launching: the account still matches the
                    // session, stamp is still the current request, s() returns true, and uiSeq is
                    // still current.
                    if (!account.matches(sessions)) {
                        break;
                    }
                    if (!fragment.isCurrentRequest(stamp)) {
                        break;
                    }
                    if (!fragment.s()) {
                        break;
                    }
                    if (!fragment.isCurrentRequest(fragment.uiSeq)) {
                        break;
                    }
                    // The returned id travels to RunActivity as workout_id alongside
                    // force_stationary.
                    long workoutId = RunUploads.createStationaryWorkout(fragment.O(), code);
                    Intent intent = new Intent(fragment.O(), RunActivity.class);
                    intent.putExtra("force_stationary", true).putExtra("workout_id", workoutId);
                    fragment.S(intent);
                }
                break;
            default:
                {
                    RouteMapView map = (RouteMapView) owner;
                    RouteMapView2 target = (RouteMapView2) payload;
                    long expectedVersion = stamp;
                    // A task for a replaced map view or an older route version is ignored.
                    if (target == map.osmMapView && expectedVersion == map.mapVersion) {
                        ArrayList points = (ArrayList) extra;
                        int padding = code;
                        // A single point is centered at fixed zoom 16; two or more are fitted as a
                        // box with the given padding, capped at the map's max zoom.
                        if (points.size() == 1) {
                            target.getController().setZoom(16.0);
                            target.getController().setCenter((IGeoPoint) points.get(0));
                        } else {
                            BoundingBox box = BoundingBox.fromGeoPoints(points);
                            double maxZoom = map.getMaxZoom();
                            target.zoomToBoundingBox(box, false, padding, maxZoom, null);
                        }
                        target.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }
}
