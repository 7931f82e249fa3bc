/*
 * Runs a firmware update for a device already connected through an MTConnectionHandler. startOTA
 * checks the file and the connection's GATT, arms a 25-second timeout, calls updateByOTA on the
 * handler and starts a DFU scan. Each scan result classed as FrameOTA goes to addDevice, which
 * compares the advertised bytes with the connected device's MAC and, on the first match, hands the
 * advertiser's address and the zip file to DfuService. DFU library callbacks become OTAState
 * changes, progress and errors on the caller's MtDfuListener, and the timeout, abort, completion
 * and error paths clear the handler's isOTA flag.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.services.DfuService;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MTOTAManager {
    private static MTOTAManager single;
    private BluetoothGatt gatt;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * that thread needs one, and the timeout runs on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Fires 25 seconds after startOTA unless addDevice removes it on a match; it stops the scan,
     * clears isOTA and reports an error without any DFU having started.
     */
    private Runnable enabledfuRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanOTA();
            mMtConnectionHandler.isOTA = false;
            mMtDfuListener.onError(new MTException(63003L, "enable dfu time out"));
        }
    };
    /**
     * Set when a matching device starts DFU and reset by startScanOTA, so repeated scan results
     * for the same device cannot start a second update.
     */
    private boolean hasStartOTA;
    private MtDfuListener mMtDfuListener;
    private Uri mFilePath;
    private Context mContext;

    private MTOTAManager() {
    }

    /**
     * Creates the single instance lazily; all fields are shared, so a new startOTA replaces the
     * handler, listener and file of any earlier run.
     */
    public static MTOTAManager getInstance() {
        if (single == null) {
            synchronized (MTOTAManager.class) {
                if (single == null) {
                    single = new MTOTAManager();
                }
            }
        }
        return single;
    }

    private MTConnectionHandler mMtConnectionHandler;

    /**
     * The listener gets OTAStateEnablingDfuMode before the inputs are checked, so it sees that
     * state even when the call then fails. A null file, an empty path or a missing GATT ends the
     * call with an error before the timeout or scan starts.
     */
    public void startOTA(Context context, MTConnectionHandler mtConnectionHandler, Uri filePath, MtDfuListener mtDfuListener) {
        this.mMtConnectionHandler = mtConnectionHandler;
        this.mMtDfuListener = mtDfuListener;
        this.mFilePath = filePath;

        mMtDfuListener.onOTAStateChanged(OTAState.OTAStateEnablingDfuMode);

        mContext = context;

        gatt = mtConnectionHandler.getGatt();
        if (filePath == null || "".equals(filePath.getPath())) {
            mMtDfuListener.onError(new MTException(63000L, "filePath null"));
            return;
        }
        if (gatt == null) {
            mMtDfuListener.onError(new MTException(63001L, "mac null"));
            return;
        }

        // Armed before updateByOTA and the scan, so the 25 seconds cover the whole wait for a
        // matching FrameOTA advertisement.
        mHandler.postDelayed(enabledfuRunnable, 25000);
        mtConnectionHandler.updateByOTA(context, new WriteOTAListener() {
            @Override
            public void onWriteOTA(boolean isWriteSuccess) {

            }
        });
        startScanOTA();
    }

    private void startScanOTA() {
        hasStartOTA = false;
        MTCentralManager.getInstance(mContext).scanDfuDevice(mScanResultListener);
    }

    private void stopScanOTA() {
        MTCentralManager.getInstance(mContext).stopScanDfuDevice();
    }

    /**
     * Only advertisements that getFrameType classes as FrameOTA (service data E1FF, A1, 07) reach
     * addDevice; all others are dropped.
     */
    private ScanResultListener mScanResultListener = new ScanResultListener() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            FrameType type = FrameUtils.getFrameType(scanRecord);
            switch (type) {
                case FrameOTA:
                    addDevice(device, scanRecord);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Compares hex characters 8 to 20 of the service data, the six bytes after the four that made
     * it FrameOTA, with the GATT device's MAC in reversed byte order, ignoring case. Example:
     * AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, then FFEEDDCCBBAA. A record without serviceData
     * throws JSONException and is skipped.
     */
    private void addDevice(BluetoothDevice device, byte[] scanRecord) {
        JSONObject jsonObject = Tools.decodeAdvData(scanRecord);
        try {
            String serviceData = jsonObject.getString("serviceData");
            String mac = gatt.getDevice().getAddress().replaceAll(":", "");
            // reverse the byte order of the connected device's MAC to match the advertised one
            StringBuilder stringBuilder = new StringBuilder();
            for (int m = 0; m < mac.length(); m += 2) {
                stringBuilder.append(mac.substring(mac.length() - m - 2, mac.length() - m));
            }
            if (stringBuilder.toString().equalsIgnoreCase(serviceData.substring(8, 20))) {
                // The scan stops on every match, but only the first match after startScanOTA
                // cancels the timeout and starts DFU. DFU uses the advertiser's own address and
                // name, not the GATT one.
                stopScanOTA();
                if (!hasStartOTA) {
                    mHandler.removeCallbacks(enabledfuRunnable);
                    LogUtils.e("startota");
                    hasStartOTA = true;
                    update(device.getAddress(), device.getName());
                }
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Registers the progress listener before starting the service so that no early callback is
     * lost. DfuService then runs with the stored zip, and the library's progress notification is
     * turned off.
     */
    private void update(String address, String name) {

        DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);
        DfuServiceInitiator starter = new DfuServiceInitiator(address)
                .setDeviceName(name)
                .setDisableNotification(true);
        starter.setZip(mFilePath);
        starter.start(mContext, DfuService.class);
    }

    /**
     * Forwards DFU library callbacks to the caller's listener. Abort, completion and error also
     * clear isOTA, so the flag stops showing an update that is no longer running.
     */
    private DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnected(String deviceAddress) {
            LogUtils.e("onDeviceConnected");
        }

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogUtils.e("onDeviceConnecting");
            if (mMtDfuListener != null) {
            }
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            LogUtils.e("onDeviceDisconnected");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtils.e("onDeviceDisconnecting");
            if (mMtDfuListener != null) {
                mMtDfuListener.onOTAStateChanged(OTAState.OTAStateDisconnecting);
            }
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            mMtConnectionHandler.isOTA = false;
            LogUtils.e("onDfuAborted");
            if (mMtDfuListener != null) {
                mMtDfuListener.onOTAStateChanged(OTAState.OTAStateAborted);
            }
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            mMtConnectionHandler.isOTA = false;
            LogUtils.e("onDfuCompleted");
            if (mMtDfuListener != null) {
                mMtDfuListener.onOTAStateChanged(OTAState.OTAStateCompleted);
            }
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            LogUtils.e("onDfuProcessStarted");
            if (mMtDfuListener != null) {
                mMtDfuListener.onOTAStateChanged(OTAState.OTAStateUploading);
            }
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtils.e("onDfuProcessStarting");
            if (mMtDfuListener != null) {
                mMtDfuListener.onOTAStateChanged(OTAState.OTAStateStarting);
            }
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            LogUtils.e("onEnablingDfuMode");
        }

        // The library's error code, type and message are not passed on; the caller gets code 63003
        // with the message Error, the same code the timeout uses.
        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            mMtConnectionHandler.isOTA = false;
            LogUtils.e("onError");
            if (mMtDfuListener != null) {
                mMtDfuListener.onError(new MTException(63003L, "Error"));
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogUtils.e("onFirmwareValidating");
            if (mMtDfuListener != null) {
                mMtDfuListener.onOTAStateChanged(OTAState.OTAStateValidating);
            }
        }

        // Only the percentage is forwarded; speed and part counts are dropped.
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            LogUtils.e("onProgressChanged");
            if (mMtDfuListener != null) {
                mMtDfuListener.onProgressChanged(percent);
            }
        }
    };


}
