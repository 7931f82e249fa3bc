/*
 * Keeps one shared scanner that collects nearby beacon advertisements into a table of peripherals
 * keyed by MAC, hands that table to a listener once per second, and passes connect requests to a
 * bound ConnectService. Results from the legacy or Lollipop scanner reach addDevice through
 * mScanResultListener, and all table updates run as posts on mHandler. startScan starts a
 * self-rescheduling report loop that stopScan removes. getInstance must run first, since it stores
 * the Context that scanning and binding use. A connect made before startService's binding
 * completes is held as pending and replayed in onServiceConnected.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.gatt.Commands;
import com.melrelix.beaconplus.sdk.scanner.LegacyBleScanner;
import com.melrelix.beaconplus.sdk.scanner.LollipopBleScanner;
import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.melrelix.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

@SuppressWarnings("unused")
public class MTCentralManager extends Observable {

    private BluetoothState bluetoothState;
    private MTCentralManagerListener mMTCentralManagerListener;
    private OnBluetoothStateChangedListener mOnBluetoothStateChangedListener;

    /**
     * Peripherals in discovery order; it holds the same objects as scannedPerisMap and is passed
     * to the listener as is, not copied.
     */
    public static ArrayList<MTPeripheral> scannedPeris = new ArrayList<>();
    /**
     * Lookup by MAC that decides whether an advertisement creates a new peripheral or updates an
     * existing one.
     */
    private static HashMap<String, MTPeripheral> scannedPerisMap = new HashMap<String, MTPeripheral>();

    private static Context mContext;

    private boolean scanning;

    /**
     * Created with the instance, so it uses the looper of the thread that first calls getInstance.
     */
    private Handler mHandler = new Handler();

    private static MTCentralManager single = null;

    private ConnectService mService;
    /**
     * Only the latest request is held: a second connect before the service binds overwrites the
     * first.
     */
    private MTPeripheral pendingPeripheral;
    private ConnectionStatueListener pendingListener;

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] broadcastRecord) {
            addDevice(bluetoothDevice, rssi, broadcastRecord);
        }
    };

    // Reports the scanned peripherals to the listener once per second.
    private Runnable scanRunnable = new Runnable() {

        @Override
        public void run() {

            // The loop keeps ticking without a listener; it just reports nothing until scanning
            // and a listener are both set.
            if (mMTCentralManagerListener != null && scanning) {
                mMTCentralManagerListener.onScanedPeripheral(scannedPeris);
            }

            // Reposts itself every 1000 ms, so it runs until removeCallbacks in stopScan or
            // startScan.
            mHandler.postDelayed(scanRunnable, 1000);

        }
    };
    private ScanResultListener mScanResultListener = new ScanResultListener() {
        @Override
        public void onScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            // Moves the result onto mHandler's thread before addDevice, which posts again, so
            // table changes run there.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    addDevice(device, rssi, scanRecord);
                }
            });


        }
    };
    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectService.ConnectBinder binder = (ConnectService.ConnectBinder)service;
            mService = binder.getService();
            // A connect asked for before the service was bound starts now.
            if (pendingPeripheral != null) {
                // The request is cleared after replay so it is not sent a second time if the
                // service binds again.
                mService.connect(pendingPeripheral, pendingListener);
                pendingPeripheral = null;
                pendingListener = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Creates a peripheral on first sighting of a MAC, or refreshes rssi, scan interval, timestamp
     * and frames of a known one.
     */
    private void addDevice(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                final String mac = device.getAddress();
                if (!scannedPerisMap.containsKey(mac)) {
                    // A new peripheral is only recorded for one of the known frame types.
                    FrameType type = FrameUtils.getFrameType(scanRecord);
                    for (FrameType ft : Commands.frameTypes) {
                        if (type == ft) {
                            MTPeripheral mtPeri = new MTPeripheral();
                            mtPeri.mMTFrameHandler.setRssi(rssi);
                            mtPeri.mMTFrameHandler.setMac(device.getAddress());
                            mtPeri.mMTFrameHandler.setLastUpdate(System.currentTimeMillis());
                            // A first sighting has no earlier timestamp, so a fixed value is
                            // stored instead of a measured interval.
                            mtPeri.mMTFrameHandler.setScanInterval(10001);

                            mtPeri.mMTFrameHandler.updateFrames(scanRecord);

                            scannedPeris.add(mtPeri);
                            scannedPerisMap.put(mac, mtPeri);

                        }

                    }

                } else {


                    MTPeripheral mtPeri = scannedPerisMap.get(mac);

                    FrameType type = FrameUtils.getFrameType(scanRecord);

                    // Unknown frames are dropped with no update at all; a config frame marks the
                    // peripheral connectable, and nothing here resets that to false.
                    switch (type) {
                        case FrameUnknown:
                            return;
                        case FrameConfig:
                            mtPeri.mMTFrameHandler.setConnectable(true);
                            break;
                        default:
                            break;
                    }

                    mtPeri.mMTFrameHandler.setRssi(rssi);
                    mtPeri.mMTFrameHandler.setMac(device.getAddress());
                    long curtime = System.currentTimeMillis();
                    // Time since the previous sighting, for example last update at 5000 ms and now
                    // 5950 ms gives 950.
                    long interval = curtime - mtPeri.mMTFrameHandler.getLastUpdate();
                    mtPeri.mMTFrameHandler.setScanInterval((int) interval);
                    mtPeri.mMTFrameHandler.setLastUpdate(curtime);

                    mtPeri.mMTFrameHandler.updateFrames(scanRecord);

                }


            }
        });
    }

    /**
     * Double-checked creation; the context is stored only when the instance is made, so contexts
     * passed on later calls are ignored.
     */
    public static MTCentralManager getInstance(Context context) {
        if (single == null) {
            synchronized (MTCentralManager.class) {
                if (single == null) {
                    single = new MTCentralManager();
                    mContext = context;
                }
            }
        }
        return single;
    }


    /**
     * Empties both list and map, so the next sighting of any MAC is treated as new and rebuilt
     * from scratch.
     */
    public void clear() {
        scannedPeris.clear();

        scannedPerisMap.clear();


    }

    public void connect(MTPeripheral mtPeri, ConnectionStatueListener listener) {
        if (mService != null) {
            mService.connect(mtPeri, listener);
        } else {
            pendingPeripheral = mtPeri;
            pendingListener = listener;
        }
    }

    /**
     * Does nothing while no service is bound; a pending connect is not cancelled.
     */
    public void disconnect(MTPeripheral mtPeri) {
        if (mService!=null){
            mService.cancelConnect(mtPeri);
        }
    }

    /**
     * Reports not supported when the device lacks BLE, power on only for a present and enabled
     * adapter, power off otherwise.
     */
    public BluetoothState getBluetoothState(Context context) {

        BluetoothState bluetoothState;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            bluetoothState = BluetoothState.BluetoothStateNotSupported;

        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            final BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if (adapter != null && adapter.isEnabled()) {
                bluetoothState = BluetoothState.BluetoothStatePowerOn;

            } else {
                bluetoothState = BluetoothState.BluetoothStatePowerOff;

            }

        }
        return bluetoothState;
    }

    public OnBluetoothStateChangedListener getOnBluetoothStateChangedListener() {
        return mOnBluetoothStateChangedListener;
    }

    /**
     * Scans with the caller's listener, so results bypass the peripheral table; API level 21 and
     * above uses the Lollipop scanner.
     */
    protected void scanDfuDevice(ScanResultListener scanResultListener) {
        if (Build.VERSION.SDK_INT < 21) {
            LegacyBleScanner scanner = LegacyBleScanner.getInstance(mContext);
            scanner.initialize();
            scanner.startScan(scanResultListener);
            return;
        }

        LollipopBleScanner scanner = LollipopBleScanner.getInstance(mContext);
        scanner.initialize();
        scanner.startScan(scanResultListener);

    }

    public void setBluetoothChangedListener(OnBluetoothStateChangedListener onBluetoothStateChangedListener) {
        mOnBluetoothStateChangedListener = onBluetoothStateChangedListener;
    }

    public void setMTCentralManagerListener(MTCentralManagerListener mTCentralManagerListener) {
        mMTCentralManagerListener = mTCentralManagerListener;
    }

    @SuppressWarnings("ConstantConditions")
    public void startScan() {

        // Removing any queued tick first keeps repeated startScan calls from running two
        // self-reposting report loops.
        mHandler.removeCallbacks(scanRunnable);

        scanning = true;
        if (Build.VERSION.SDK_INT < 21) {
            LegacyBleScanner scanner = LegacyBleScanner.getInstance(mContext);
            scanner.initialize();
            scanner.startScan(mScanResultListener);
        } else {
            LollipopBleScanner scanner = LollipopBleScanner.getInstance(mContext);
            scanner.initialize();
            scanner.startScan(mScanResultListener);
        }
        // Posting rather than delaying gives a first report straight away.
        mHandler.post(scanRunnable);
    }

    public void startService() {
        Intent serviceIntent = new Intent(mContext, ConnectService.class);
        // Binding is asynchronous; mService is set only later, in onServiceConnected.
        mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @SuppressWarnings("deprecation")
    public void stopScan() {

        // Clearing the flag first also silences a tick that runs before the removal below.
        scanning = false;

        mHandler.removeCallbacks(scanRunnable);

        if (Build.VERSION.SDK_INT < 21) {
            LegacyBleScanner.getInstance(mContext).stopScan();
        } else {
            LollipopBleScanner.getInstance(mContext).stopScan();
        }


    }

    @SuppressWarnings("ConstantConditions")
    protected void stopScanDfuDevice() {

        if (Build.VERSION.SDK_INT < 21) {
            LegacyBleScanner.getInstance(mContext).stopScan();
            return;
        }

        LollipopBleScanner.getInstance(mContext).stopScan();
    }

    public void stopService() {
        // Unbinds only once the service has been delivered, and clearing mService makes later
        // connects wait as pending.
        if (mService!=null){
            mContext.unbindService(mServiceConnection);
            mService = null;
        }
    }

}
