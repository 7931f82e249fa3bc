/*
 * Bluetooth adapter state: not supported, powered on, or powered off.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum BluetoothState {
    BluetoothStateNotSupported, BluetoothStatePowerOn, BluetoothStatePowerOff
}
