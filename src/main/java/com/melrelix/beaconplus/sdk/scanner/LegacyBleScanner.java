/*
 * Process-wide singleton that runs the pre-Lollipop BluetoothAdapter LE scan and forwards each
 * result to the ScanResultListener given to the latest startScan. initialize must run first, or
 * startScan only stores the listener and scans nothing. The scanning flag stops a second
 * startLeScan while one runs, so a new listener mid-scan just redirects results. stopScan clears
 * the listener before stopping, so late callbacks are dropped.
 */
package com.melrelix.beaconplus.sdk.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

/**
 * Scans with BluetoothAdapter.startLeScan (before API 21) and hands each advertisement to the
 * listener of the last startScan.
 */
@SuppressWarnings("deprecation")
public class LegacyBleScanner {
    private static LegacyBleScanner instance;

    private final Context mContext;
    private BluetoothAdapter mAdapter;
    private ScanResultListener mListener;
    private boolean scanning;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Read once into a local so the null check and the call see the same listener even if
            // stopScan clears the field meanwhile.
            ScanResultListener listener = mListener;
            if (listener != null) {
                listener.onScanResult(device, rssi, scanRecord);
            }
        }
    };

    private LegacyBleScanner(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized LegacyBleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new LegacyBleScanner(context);
        }
        return instance;
    }

    public void initialize() {
        mAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void startScan(ScanResultListener listener) {
        mListener = listener;
        if (mAdapter == null || scanning) {
            return;
        }
        // startLeScan returns false when the scan cannot start; the flag then stays false so a
        // later startScan tries again.
        scanning = mAdapter.startLeScan(mLeScanCallback);
    }

    public void stopScan() {
        mListener = null;
        if (mAdapter != null && scanning) {
            mAdapter.stopLeScan(mLeScanCallback);
        }
        scanning = false;
    }
}
