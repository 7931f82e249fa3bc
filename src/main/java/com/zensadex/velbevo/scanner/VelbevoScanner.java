package com.zensadex.velbevo.scanner;

import android.content.Context;

import com.zensadex.velbevo.scanner.filters.FilterMode;
import com.zensadex.velbevo.scanner.utils.Preconditions;

/**
 * This class allows you to scan for beacons from your Android application.
 *
 * <p><code><pre>
 * VelbevoScanner velbevoScanner = new VelbevoScanner(this)
 *      .setCallbackInterval(10000)
 *      .setPowerMode(PowerMode.BALANCED);
 *
 * velbevoScanner.startScan(scanCallbacks);
 * </pre></code>
 * </p>
 */

public class VelbevoScanner {

    private Context context;
    /**
     * FilterMode for RSSI averaging.
     */
    private FilterMode filterMode = null;

    /**
     * Callback interval for scan result.
     */
    private Long callbackInterval = null;
    /**
     * Whether a scan is in progress or not
     */
    private boolean scanning = false;
    /** Power mode of the scan
     */
    private PowerMode powerMode = null;

    /**
     * Constructor for the scanner object
     *
     * @param context Context object
     */
    public VelbevoScanner(Context context) {
        // The context is required by both startScan and stopScan.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.context = context;
    }

    /**
     * Sets which algorithm to use for RSSI averaging.
     *
     * @param filterMode Enumeration of type FilterMode
     * @return Self
     */
    public VelbevoScanner setFilterMode(FilterMode filterMode) {
        if (filterMode == null) {
            throw new IllegalArgumentException("FilterMode can't be null");
        }
        this.filterMode = filterMode;
        return this;
    }

    /**
     * Sets which power mode to use for the scan.
     *
     * @param powerMode Enumeration of type PowerMode
     * @return Self
     */
    public VelbevoScanner setPowerMode(PowerMode powerMode) {
        if (powerMode == null) {
            throw new IllegalArgumentException("PowerMode can't be null");
        }
        this.powerMode = powerMode;
        return this;
    }

    /**
     * The period of time between callbacks for onScan result.
     *
     * @param callbackInterval In milliseconds, at least 500
     * @return Self
     */
    public VelbevoScanner setCallbackInterval(long callbackInterval) {
        // Intervals below 500 ms are rejected at set time rather than when the scan starts.
        if (callbackInterval < 500) {
            throw new IllegalArgumentException("Callback interval should be at least 500 milliseconds");
        }
        this.callbackInterval = callbackInterval;
        return this;
    }

    /**
     * Starts a scan. If the initial preconditions are not met, the error is passed to onError.
     *
     * @param callback ScanCallbacks
     */
    public void startScan(ScanCallbacks callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback instance can't be null");
        }
        // Precondition failures go to onError instead of being thrown, and the scanning flag stays
        // false.
        ScannerException exception = Preconditions.checkInitialPreconditions(context);
        if (exception != null) {
            callback.onError(exception);
        } else {
            // Options that were never set are passed to the builder as null.
            ScanService.Builder scanService = new ScanService.Builder(context)
                    .setFilter(filterMode)
                    .setPowerMode(powerMode)
                    .setCallbackInterval(callbackInterval)
                    .setCallbackInterface(callback)
                    .build();
            scanService.startScan();
            // Set only after scanService.startScan() returns without throwing.
            scanning = true;
        }
    }

    /**
     * Stops a scan.
     *
     */
    public void stopScan() {
        // Stops through ScanService using the context, not the instance built in startScan, and
        // clears the flag whether or not a scan was running.
        ScanService.stopScan(context);
        scanning = false;
    }

    /**
     * Return whether or not a scan is currently in progress.
     *
     * @return boolean
     */

    public boolean isScanning() {
        // Reflects only startScan and stopScan calls made on this object.
        return scanning;
    }

}
