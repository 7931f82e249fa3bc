/*
 * Listener for every device's GATT events, which tells devices apart by gatt.getDevice().
 * BaseBleManager calls it after updating its own state, so on a disconnect the gatt passed here is
 * already closed and that device's queued operations are gone.
 */
package com.melrelix.beaconplus.sdk.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The GATT events BaseBleManager forwards, one listener for all devices. When a read or a
 * notification arrives, the characteristic's value holds its bytes.
 */
public abstract class BleGattCallback {
    public abstract void onServicesDiscovered(BluetoothGatt gatt, int status);

    public abstract void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    public abstract void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    public abstract void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    public abstract void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    public abstract void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    public abstract void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * No status is passed, so a failed RSSI read cannot be told apart here.
     */
    public abstract void onReadRemoteRssi(BluetoothGatt gatt, int rssi);

    public abstract void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
}
