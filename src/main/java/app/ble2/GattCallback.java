/*
 * Forwards Android's Bluetooth GATT callbacks, which arrive on a binder thread, to the trainer
 * client's main thread. Each callback is wrapped in a task that carries the GATT, the event data
 * and this callback's token. Handlers compare the token with the client's current generation, as
 * CallbackTask kind 0 does, so events from a superseded connection are discarded. Characteristic
 * values are cloned before posting so each task owns its bytes.
 */
package app.ble2;

import app.ble.ActionCallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public final class GattCallback extends BluetoothGattCallback {
    public final TrainerGattClient connection;
    /**
     * Generation this callback was created for; copied into every posted task.
     */
    public final long token;
    public GattCallback(
        TrainerGattClient connection,
        long token) {
        this.connection = connection;
        this.token = token;
    }

    @Override public void onConnectionStateChange(
        BluetoothGatt gatt,
        int status,
        int newState) {
        connection.runOnMainThread(new GattStateTask(
            this, gatt, token, status, newState));
    }

    @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        connection.runOnMainThread(new CallbackTask(this, gatt, token, status, 0));
    }

    /**
     * Older Android releases call this overload and the three-argument read below, which expose
     * the value through the shared characteristic; cloning keeps a later update from changing
     * bytes a queued task has not read yet. A null value is not posted.
     */
    @Override public void onCharacteristicChanged(
        BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        if (value != null) {
            connection.runOnMainThread(new ActionCallback(
                this,
                gatt,
                token,
                characteristic.getUuid(),
                value.clone(),
                1));
        }
    }

    @Override public void onCharacteristicRead(
        BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic,
        int status) {
        // Unlike a notification, a read with no value is still posted, with null bytes, so its
        // status reaches the client.
        final byte[] value = characteristic.getValue();
        connection.runOnMainThread(new ReadCallbackTask(
            this,
            gatt,
            token,
            characteristic.getUuid(),
            status,
            value == null ? null : value.clone()));
    }

    /**
     * Newer releases call the overloads that pass the value directly; it is still cloned before
     * crossing threads.
     */
    @Override public void onCharacteristicChanged(
        BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic,
        byte[] value) {
        connection.runOnMainThread(new ActionCallback(
            this,
            gatt,
            token,
            characteristic.getUuid(),
            value.clone(),
            1));
    }

    @Override public void onCharacteristicRead(
        BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic,
        byte[] value,
        int status) {
        connection.runOnMainThread(new ReadCallbackTask(
            this,
            gatt,
            token,
            characteristic.getUuid(),
            status,
            value.clone()));
    }

    @Override public void onCharacteristicWrite(
        BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic,
        int status) {
        // The last argument tells GattCallbackTask which event it carries: 0 for a characteristic
        // write, 1 for a descriptor write.
        connection.runOnMainThread(new GattCallbackTask(
            this, gatt, token, characteristic, status, 0));
    }

    @Override public void onDescriptorWrite(
        BluetoothGatt gatt,
        BluetoothGattDescriptor descriptor,
        int status) {
        connection.runOnMainThread(new GattCallbackTask(
            this, gatt, token, descriptor, status, 1));
    }

}
