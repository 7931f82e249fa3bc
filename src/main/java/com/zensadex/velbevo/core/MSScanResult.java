/*
 * Holds one Bluetooth LE advertisement as device, signal strength and raw advertisement bytes,
 * built either from three separate values or from a platform ScanResult, so later code reads both
 * through the same getters.
 */
package com.zensadex.velbevo.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Build;

public class MSScanResult {

    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;

    /**
     * Returns the stored array itself, so a caller's changes show up here.
     */
    public byte[] getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public MSScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /**
     * ScanResult exists only from API 21; older devices must use the three-argument constructor.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MSScanResult(ScanResult scanResult) {
        this.device = scanResult.getDevice();
        this.rssi = scanResult.getRssi();
        this.scanRecord = scanResult.getScanRecord().getBytes();
    }
}
