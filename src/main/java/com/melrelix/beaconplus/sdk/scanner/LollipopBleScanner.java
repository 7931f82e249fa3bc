/*
 * Process-wide singleton around BluetoothLeScanner that forwards each result's device, RSSI and
 * raw advertisement bytes to the ScanResultListener from the latest startScan. initialize fetches
 * the scanner and must run before startScan and again after Bluetooth restarts, since startScan
 * does nothing while the scanner is null. The scanning flag keeps the one callback from being
 * started twice; calling startScan with a new listener while scanning only redirects results.
 * stopScan clears the listener first, so callbacks arriving afterwards are dropped.
 */
package com.melrelix.beaconplus.sdk.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

import java.util.List;

/**
 * Scans with BluetoothLeScanner (API 21 and up) and hands each result's raw advertisement to
 * the listener of the last startScan; the central manager and the DFU scan share it.
 */
@TargetApi(21)
public class LollipopBleScanner {
    private static LollipopBleScanner instance;

    private final Context mContext;
    private BluetoothLeScanner mScanner;
    private ScanResultListener mListener;
    private boolean scanning;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanResultListener listener = mListener;
            // Results without a ScanRecord are skipped, since only raw advertisement bytes are
            // forwarded.
            if (listener != null && result.getScanRecord() != null) {
                listener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                // Batched results are replayed one by one through the single-result path, so the
                // same listener and record checks apply.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    };

    private LollipopBleScanner(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized LollipopBleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new LollipopBleScanner(context);
        }
        return instance;
    }

    /** Takes the adapter's scanner, which exists only while Bluetooth is on. */
    public void initialize() {
        BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != mScanner) {
            // a new scanner (Bluetooth was restarted) runs no scan yet
            scanning = false;
        }
        mScanner = scanner;
    }

    public void startScan(ScanResultListener listener) {
        mListener = listener;
        if (mScanner == null || scanning) {
            return;
        }
        // Low-latency mode scans most aggressively, trading battery for fastest discovery.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // A null filter list means every advertisement seen reaches mScanCallback.
        mScanner.startScan(null, settings, mScanCallback);
        scanning = true;
    }

    public void stopScan() {
        mListener = null;
        if (mScanner != null && scanning) {
            mScanner.stopScan(mScanCallback);
        }
        scanning = false;
    }
}
