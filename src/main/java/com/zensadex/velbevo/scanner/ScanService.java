/*
 * Runs Bluetooth LE scanning as an Android service, keeps iBeacon and Eddystone advertisements in
 * a map keyed by device address, and reports them to static ScanCallbacks. Three self-posting
 * Runnables on main-thread Handlers share that map and the scanning flag. scanRunner reports once
 * per callback interval and tracks region entry, region exit and the nearest beacon.
 * staleBeaconCleaner ages out unheard beacons, and startStopper switches the scan on and off in
 * non-HIGH power modes. Builder puts the settings into Intent extras and sets the static callbacks
 * before startService, then onCreate prepares the adapter and onStartCommand reads the extras and
 * starts.
 */
package com.zensadex.velbevo.scanner;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.zensadex.velbevo.scanner.core.ErrorCodes;
import com.zensadex.velbevo.scanner.filters.FilterMode;
import com.zensadex.velbevo.scanner.utils.IBeaconParser;
import com.zensadex.velbevo.scanner.utils.MSLogger;
import com.zensadex.velbevo.scanner.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class ScanService extends Service {
    private static final String TAG = "ScanService";

    private static final String ARG_FILTER = "scan_filter";
    private static final String ARG_POWER_MODE = "power_mode";
    private static final String ARG_INTERVAL = "scan_callback_interval";

    /**
     * Static, so it is shared by every instance and set by Builder.build. While it is null,
     * scanRunner does nothing and stops re-posting itself.
     */
    private static ScanCallbacks scanCallbacks;
    private static final long CALLBACK_INTERVAL_DEFAULT = TimeUnit.SECONDS.toMillis(1);
    /**
     * 10,000 seconds in milliseconds. It serves both as the idle threshold in inPassiveMode and as
     * the scan period returned while passive.
     */
    private static final long PASSIVE_MODE_SCAN_INTERVAL = TimeUnit.SECONDS.toMillis(10000);

    private static final long DEFAULT_BEACON_REMOVE_INTERVAL = TimeUnit.SECONDS.toMillis(5);

    /**
     * Beacons unheard for more than 30 s are removed from the map. Between the cleaner interval
     * and this limit they are only marked out of range.
     */
    private static final long BEACON_OOR_INTERVAL = TimeUnit.SECONDS.toMillis(30);

    /**
     * Keyed by MAC address and read and written on the main thread only, since the pre-Lollipop
     * callback hands its results over with mainHandler.
     */
    private HashMap<String, Beacon> sBeaconMap = new HashMap<>();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter.LeScanCallback mLeScanCallBack;
    private ScanCallback mScanCallBack;

    private long callbackInterval;

    private Handler scanHandler;
    private Handler startStopHandler;
    private Handler staleBeaconHandler;

    /**
     * True while an LE scan is registered with the adapter. stopScan clears it, and so does
     * onScanFailed.
     */
    private boolean scanning;
    /**
     * Edge flag, so onRegionEntry and onRegionExit fire once per transition and not on every tick.
     */
    private boolean inRegion = false;

    private FilterMode filterMode;
    private PowerMode powerMode;

    private Context mContext;
    private ScannerException exception;

    // rssi thresholds for camping on the nearest beacon
    private static final int RSSI_CAMP_ON_ENTRY = -75;
    /**
     * Hysteresis: a new beacon needs -75 dBm or more to be camped on, while a camped beacon is
     * kept until it drops to -85 or below. A camped beacon at -80 therefore stays camped, although
     * it could not be chosen fresh.
     */
    private static final int RSSI_CAMP_ON_EXIT = -85;

    private Beacon campedOnBeacon = null;
    /**
     * Updated on every advertisement received and compared against PASSIVE_MODE_SCAN_INTERVAL in
     * inPassiveMode.
     */
    private long lastBeaconContactTime = 0;

    Runnable staleBeaconCleaner = new Runnable() {
        @Override
        public void run() {
            boolean inBackground = !scanning;
            // Ageing runs while scanning or in HIGH mode. It is skipped only during the off phase
            // of a duty cycle, when no advertisements can refresh lastSeen.
            if (!inBackground || !needToStopScan()) {
                Iterator<Map.Entry<String, Beacon>> it = sBeaconMap.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, Beacon> pair = it.next();
                    Beacon beacon = pair.getValue();
                    long lastSeen = beacon.getLastSeen();

                    // In BALANCED the cleaner interval is 10 s: a beacon last seen 12 s ago is
                    // marked out of range, and one seen 31 s ago is removed.
                    if (System.currentTimeMillis() - lastSeen > BEACON_OOR_INTERVAL) {
                        it.remove();
                    } else if (System.currentTimeMillis() - lastSeen > getBeaconCleanerInterval()) {
                        beacon.outOfRange();
                    }
                }
            }

            // The cleaner re-posts itself on every run, whether or not it aged anything.
            if (staleBeaconHandler == null) {
                staleBeaconHandler = new Handler();
            }
            staleBeaconHandler.postDelayed(this, getBeaconCleanerInterval());
        }
    };

    Runnable startStopper = new Runnable() {
        @Override
        public void run() {
            // Each tick flips the scan state, because every call reaches one of these two
            // branches.
            if (scanning) {
                stopScan(true);
            } else {
                startScanning(false);
            }

            // Once powerMode is HIGH, the loop stops re-posting and leaves a scan running, which
            // ends duty cycling.
            if (needToStopScan()) {
                if (startStopHandler == null) {
                    startStopHandler = new Handler();
                }

                // Example in BALANCED: after a successful start, the next tick comes 1 s later and
                // stops the scan; after a stop, it waits 3 s. LOW uses 2 s for both. If Bluetooth
                // is off, the start fails, scanning stays false and the run interval is used.
                long delay = (scanning ? getScanStopInterval(): getScanRunInterval());
                startStopHandler.postDelayed(this, delay);

            } else if (!scanning) {
                startScanning(false);
            }
        }
    };

    Runnable scanRunner = new Runnable() {

        @Override
        public void run() {
            if (scanCallbacks != null) {
                ArrayList<Beacon> beaconsInRange = new ArrayList<>();

                // -1 stands for no error on the previous tick, so the first error seen is
                // reported.
                int lastError = -1;
                if (exception != null) {
                    lastError = exception.getErrorCode();
                }

                // Re-evaluated on every tick; a null result means the preconditions currently
                // pass.
                exception = Preconditions.checkScanningPreconditions(mContext);
                // Restarts scanning after a failure or after Bluetooth comes back, but only in
                // HIGH mode; otherwise startStopper decides when to start.
                if (!scanning && exception == null && !needToStopScan()) {
                    startScanning(false);
                }

                if (sBeaconMap != null && sBeaconMap.size() > 0) {
                    for (Beacon beacon : sBeaconMap.values()) {
                        // Only beacons with a positive last-seen time are reported.
                        if (beacon.getLastSeen() > 0) {
                            beaconsInRange.add(beacon);
                        }
                    }
                }

                if (beaconsInRange.size() > 0) {
                    regionEntry();
                    // Clearing the error resets lastError to -1 on the next tick, so a recurring
                    // error is reported again.
                    exception = null;

                    // BeaconComparator's order decides nearness; index 0 is taken as the nearest.
                    Collections.sort(beaconsInRange, new BeaconComparator());
                    Beacon nearestBeacon = beaconsInRange.get(0);
                    // The list holds the map's own Beacon objects, so this sets the nearest
                    // beacon's bias to its absolute value.
                    sBeaconMap.get(nearestBeacon.getDeviceAddress()).setBias(Math.abs(nearestBeacon.getBias()));

                    boolean campOnChangeNeeded = false;
                    if (campedOnBeacon == null) {
                        campOnChangeNeeded = true;
                    } else if (campedOnBeacon.getRssi() <= RSSI_CAMP_ON_EXIT) {
                        campOnChangeNeeded = true;
                    } else if (!nearestBeacon.getDeviceAddress().equals(campedOnBeacon.getDeviceAddress())) {
                        campOnChangeNeeded = true;
                    }

                    // Example: camped on A, with nearest A at -80, means no change and no
                    // callback. If the nearest is B at -70, B becomes camped. If B is at -78, the
                    // camp is cleared to null.
                    if (campOnChangeNeeded) {
                        if (nearestBeacon.getRssi() >= RSSI_CAMP_ON_ENTRY) {
                            campedOnBeacon = nearestBeacon;
                        } else {
                            campedOnBeacon = null;
                        }

                        // Can report null. While nothing is camped and no beacon reaches -75,
                        // campedOnBeacon stays null, so this fires with null on every tick.
                        scanCallbacks.onBeaconProximity(campedOnBeacon);
                    }

                } else {
                    regionExit();

                    // After a full stopScan, pending scanRunner posts are removed, but this run
                    // still re-posts itself below, and the cleaner is posted again for the scan
                    // that resumes.
                    if (exception != null && lastError != exception.getErrorCode()) {
                        if (exception.getErrorCode() == ErrorCodes.BLUETOOTH_DISABLED) {
                            stopScan(false);
                            staleBeaconHandler.postDelayed(staleBeaconCleaner, getBeaconCleanerInterval());
                        }

                        scanCallbacks.onError(exception);
                    }
                }

                // Fires on every tick, even with an empty list.
                scanCallbacks.onScan(beaconsInRange);

                if (scanHandler != null) {
                    scanHandler.postDelayed(this, callbackInterval);
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service receives a null intent, so the defaults used here match the
        // Builder's defaults.
        if (intent != null) {
            filterMode = (FilterMode) intent.getSerializableExtra(ARG_FILTER);
            powerMode = (PowerMode) intent.getSerializableExtra(ARG_POWER_MODE);
            callbackInterval = intent.getLongExtra(ARG_INTERVAL, CALLBACK_INTERVAL_DEFAULT);
        } else {
            filterMode = FilterMode.ARMA;
            powerMode = PowerMode.HIGH;
            callbackInterval = CALLBACK_INTERVAL_DEFAULT;
        }

        // Schedules scanRunner and the cleaner only when not already scanning. A repeat start
        // while Bluetooth is off posts them again, in place of the pending ones.
        startScanning(true);

        // START_STICKY asks the system to recreate the service after it is killed, with the
        // null-intent path above.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for Preconditions.checkScanningPreconditions in scanRunner.
        mContext = this;

        // Both scan callbacks must exist before any startScanning call registers one of them.
        initCallBacks();
        initBT();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void initBT() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            Log.e(TAG, "Failed to initialize Bluetooth manager");
        }

        // onCreate runs before onStartCommand, so powerMode is still null here and needToStopScan
        // returns true. startStopper is therefore always posted, and it checks the real mode when
        // it runs; in HIGH it restarts the scan once and stops.
        if (needToStopScan()) {
            startStopHandler = new Handler();
            // Three callback intervals, which is 3 s.
            startStopHandler.postDelayed(startStopper, CALLBACK_INTERVAL_DEFAULT * 3);
        } else {
            if (startStopHandler != null) {
                startStopHandler.removeCallbacks(startStopper);
            }
        }
    }

    /**
     * timedStop true is a duty-cycle pause that keeps the map and loops. false is a full stop that
     * also clears the map, leaves the region and cancels scanRunner and the cleaner.
     */
    private void stopScan(boolean timedStop) {
        if (scanning) {
            // With the adapter off or missing, only the flag is cleared.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                } else {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallBack);
                }

            }

            scanning = false;
            MSLogger.log("Stopped scanning");

            if (!timedStop) {
                regionExit();
                sBeaconMap.clear();

                if (scanHandler != null) {
                    scanHandler.removeCallbacks(scanRunner);
                }
            }
        }

        // Outside the scanning check, so a full stop cancels the cleaner even when no scan was
        // running.
        if (!timedStop && staleBeaconHandler != null) {
            staleBeaconHandler.removeCallbacks(staleBeaconCleaner);
        }
    }

    /**
     * initialStart also (re)schedules scanRunner and the cleaner; duty-cycle and retry calls only
     * register the scan.
     */
    private void startScanning(boolean initialStart) {
        if (!scanning) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.startLeScan(mLeScanCallBack);
                } else {
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(getScanFilters(), getScanSettings(), mScanCallBack);
                }

                // Set only when registration was attempted. With Bluetooth off it stays false, so
                // later ticks retry.
                scanning = true;
                MSLogger.log("Started scanning");
            }

            if (initialStart) {
                if (scanHandler == null) {
                    scanHandler = new Handler();
                }
                // Removing before posting keeps exactly one pending copy of each loop.
                scanHandler.removeCallbacks(scanRunner);
                scanHandler.postDelayed(scanRunner, callbackInterval);

                if (staleBeaconHandler == null) {
                    staleBeaconHandler = new Handler();
                }
                staleBeaconHandler.removeCallbacks(staleBeaconCleaner);
                // The first cleaner run comes after 5 s in every mode; later runs use the
                // power-mode interval.
                staleBeaconHandler.postDelayed(staleBeaconCleaner, DEFAULT_BEACON_REMOVE_INTERVAL);

            }
        }
    }

    private void initCallBacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            mScanCallBack = new ScanCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // Results without raw record bytes are ignored, because the parsers need the
                    // bytes.
                    if (result.getScanRecord() != null && result.getScanRecord().getBytes() != null) {
                        onBeaconDetected(
                                result.getDevice().getAddress(),
                                result.getScanRecord().getBytes(),
                                result.getRssi(),
                                result.getScanRecord());
                    }
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batch results are only logged. getScanSettings sets report delay 0, which
                    // asks for individual onScanResult calls instead.
                    super.onBatchScanResults(results);

                    for (ScanResult result : results) {
                        String address = result.getDevice().getAddress();

                        Log.d(TAG + " batchScan", address);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);

                    Log.d(TAG, "rekt");
                    // No scan is running, so the next scanRunner or startStopper tick starts one.
                    scanning = false;
                }
            };

        } else {

            // The pre-Lollipop callback gives no ScanRecord, so device names are never set on this
            // path. It runs on a binder thread, so the result is handed to the main thread, where
            // the runnables read sBeaconMap.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onBeaconDetected(device.getAddress(), scanRecord,rssi,null);
                        }
                    });
                }
            };

        }
    }

    /**
     * Merges one advertisement into sBeaconMap. Known addresses are updated whatever the packet;
     * new addresses are added only when a parser matches.
     */
    private void onBeaconDetected(String address, byte[] rawScanData, int rssi, ScanRecord scanRecord) {
        lastBeaconContactTime = System.currentTimeMillis();
        Beacon beacon = null;

        // Both parsers run on every packet, so one device can be flagged as both types.
        boolean isIbeacon = IBeaconParser.isBeacon(rawScanData);
        boolean isEddy = EddyStoneParser.isEddyStone(rawScanData);

        if (sBeaconMap.containsKey(address)) {
            beacon = sBeaconMap.get(address);

        } else if (isEddy || isIbeacon) {
            beacon = new Beacon();
            beacon.setDeviceAddress(address);
        }

        // The iBeacon flag is set only when an ID can be parsed. When isIbeacon is true, beacon is
        // non-null, because it was either found or created above.
        if (isIbeacon) {
            String id = IBeaconParser.getBeaconID(rawScanData);
            if (id != null) {
                beacon.setIBeacon(true);
            }
        }

        if (isEddy) {
            beacon.setEddystone(true);
        }

        // Null only for an unknown address whose packet matches neither parser; such packets are
        // dropped.
        if (beacon != null) {

            if (scanRecord != null && scanRecord.getDeviceName() != null) {
                beacon.setDeviceName(scanRecord.getDeviceName());
            }

            // Raw data, RSSI and filter mode are passed to the Beacon for every packet, including
            // ones matching neither parser.
            beacon.updateBeacon(filterMode, rawScanData, rssi, isIbeacon, isEddy);

            sBeaconMap.put(address, beacon);

        }
    }

    private void regionExit() {
        if (inRegion) {
            inRegion = false;

            if (scanCallbacks != null) {
                scanCallbacks.onRegionExit();
            }
        }
    }

    private void regionEntry() {
        if (!inRegion) {
            inRegion = true;

            if (scanCallbacks != null) {
                scanCallbacks.onRegionEntry();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A full stop clears the map, leaves the region and cancels scanRunner and the cleaner
        // when scanning.
        stopScan(false);

        sBeaconMap.clear();

        if (scanHandler != null) {
            scanHandler.removeCallbacks(scanRunner);
        }

        if (staleBeaconHandler != null) {
            staleBeaconHandler.removeCallbacks(scanRunner);
        }

        if (startStopHandler != null) {
            startStopHandler.removeCallbacks(startStopper);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings getScanSettings() {
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();

        scanSettingsBuilder.setReportDelay(0);

        // HIGH, and any mode not listed, scan at low latency.
        int parsedMode;
        switch (powerMode) {
            case BALANCED:
                parsedMode = ScanSettings.SCAN_MODE_BALANCED;
                break;
            case LOW:
                parsedMode = ScanSettings.SCAN_MODE_LOW_POWER;
                break;
            case HIGH:
            default:
                parsedMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
                break;
        }
        scanSettingsBuilder.setScanMode(parsedMode);

        // Aggressive match mode exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }

        return scanSettingsBuilder.build();
    }

    private List<ScanFilter> getScanFilters() {
        // Null means no hardware filter, so every advertisement reaches onScanResult and the
        // parsers do the filtering.
        return null;
    }

    /**
     * Asks the system to stop the service; onDestroy then tears the scans down.
     */
    static void stopScan(Context context) {
        context.stopService(new Intent(context, ScanService.class));
    }

    private boolean inPassiveMode() {
        // True only in a duty-cycled mode after more than 10,000 s with no advertisement; always
        // false in HIGH.
        return System.currentTimeMillis() - lastBeaconContactTime > PASSIVE_MODE_SCAN_INTERVAL && needToStopScan();
    }

    private boolean needToStopScan() {
        // HIGH is the only mode that scans continuously; all others duty-cycle through
        // startStopper.
        return powerMode != PowerMode.HIGH;
    }

    /**
     * HIGH 5 s, BALANCED 10 s, LOW 12.5 s (2 × 5000 + 2500 ms). All are below the 30 s removal
     * limit.
     */
    private long getBeaconCleanerInterval() {
        long interval = DEFAULT_BEACON_REMOVE_INTERVAL;

        switch (powerMode) {
            case HIGH:
                break;
            case BALANCED:
                interval = 2 * interval;
                break;
            case LOW:
                interval = 2 * interval + interval / 2;
                break;
        }

        return interval;
    }

    /**
     * Only startStopper calls this, and only when needToStopScan is true, so the -1 for HIGH is
     * never used as a delay.
     */
    private long getScanStopInterval() {
        if (inPassiveMode()) {
            return PASSIVE_MODE_SCAN_INTERVAL;
        } else {
            long interval = -1;

            switch (powerMode) {
                case HIGH:
                    break;
                case BALANCED:
                    interval = CALLBACK_INTERVAL_DEFAULT;
                    break;
                case LOW:
                    interval = 2 * CALLBACK_INTERVAL_DEFAULT;
                    break;
            }

            return interval;

        }
    }

    /**
     * Like getScanStopInterval, the HIGH value of -1 is never reached from startStopper.
     */
    private long getScanRunInterval() {
        long interval = -1;

        switch (powerMode) {
            case HIGH:
                break;
            case BALANCED:
                interval = 3 * CALLBACK_INTERVAL_DEFAULT;
                break;
            case LOW:
                interval = 2 * CALLBACK_INTERVAL_DEFAULT;
                break;
        }

        return interval;
    }

    /**
     * Collects settings and passes them to the service as Intent extras. build must precede
     * startScan.
     */
    static class Builder {
        private PowerMode powerMode = PowerMode.HIGH;
        private FilterMode filterMode = FilterMode.ARMA;
        private long callbackInterval = CALLBACK_INTERVAL_DEFAULT;
        private ScanCallbacks callbacks = null;
        private Context context = null;
        private Bundle args = null;
        private Intent intent = null;

        Builder(Context context) {
            this.context = context;

            args = new Bundle();
        }

        /**
         * Each setter ignores null and keeps the previous or default value.
         */
        Builder setFilter(FilterMode scanFilter) {
            if (scanFilter != null) {
                this.filterMode = scanFilter;
            }

            return this;
        }

        Builder setCallbackInterval(Long interval) {
            if (interval != null) {
                this.callbackInterval = interval;
            }

            return this;
        }

        Builder setPowerMode(PowerMode powerMode) {
            if (powerMode != null) {
                this.powerMode = powerMode;
            }

            return this;
        }

        Builder setCallbackInterface(ScanCallbacks callbacks) {
            if (callbacks != null) {
                this.callbacks = callbacks;
            }

            return this;
        }

        Builder build() {
            intent = new Intent(this.context, ScanService.class);

            args.putSerializable(ARG_FILTER, this.filterMode);
            args.putSerializable(ARG_POWER_MODE, this.powerMode);
            args.putLong(ARG_INTERVAL, this.callbackInterval);

            // Sets the static callbacks used by any running instance, to null when
            // setCallbackInterface was never called.
            scanCallbacks = this.callbacks;

            intent.putExtras(args);

            // Returns this so startScan can be chained.
            return this;
        }

        void startScan() {
            if (intent == null) {
                throw new IllegalStateException("Please build before starting scan");
            }

            context.startService(intent);
        }
    }
}
