/*
 * Finds one beacon by scanning, connects to it with the hardware key as its password, and rewrites
 * the transmit power and advertising interval in every frame slot it lists. The constructor
 * installs a scan listener that matches the beacon's colon-stripped MAC against the model's serial
 * number, then connects and reports through Velbevo.beaconConnectionListener. Later calls to
 * setNewBeaconValues, resetBeacon or revertBeaconSettings run writeBeaconValues, which reconnects
 * first if the link is down. Each slot write adds one result to slotTracker, and completeWrite
 * acts only once a result exists for every listed frame. On success it either posts the new values
 * to the server or disconnects, depending on the post flag.
 */
package com.zensadex.velbevo;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melrelix.beaconplus.sdk.MTConnectionHandler;
import com.melrelix.beaconplus.sdk.MTFrameHandler;
import com.melrelix.beaconplus.sdk.MTPeripheral;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.zensadex.velbevo.core.ErrorCodes;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.models.MBeacon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class MinewConnection {
    /**
     * Model the connection was built from; it supplies the serial number used for matching and the
     * ids and fields sent in the server post.
     */
    private MBeacon mBeacon;
    private int orgId;
    private String hardwareKey;
    private MTPeripheral beacon;
    /**
     * Set true only by the COMPLETED connection status, and cleared by disconnect or, after a
     * delay, by disconnectFromBeacon.
     */
    boolean beaconConnected;
    /**
     * When true, a fully successful write is posted to the server and the link stays open. Once
     * revertBeaconSettings clears it, nothing here sets it back, so later successful writes
     * disconnect instead.
     */
    private boolean post = true;
    /**
     * Only read by the UID and URL frame builders, to pick the keychain interval during a reset.
     */
    private boolean reset = false;
    /**
     * Set from outside this class. setDefaultValues reads it, so it must hold the right type
     * before a reset.
     */
    int hardwareType;

    /**
     * Taken from the model in the constructor, not read from the device; revertBeaconSettings
     * writes these back.
     */
    private String oldName;
    private int oldTransmitPower;
    private int oldAdvertisingInterval;

    private String newName;
    private int newTransmitPower;
    private int newAdvertisingInterval;

    /**
     * Markers stored in slotTracker, one per listed frame, so completeWrite can count results and
     * look for a failure.
     */
    private final int CONFIG_SUCCESSFUL = 1;
    private final int CONFIG_FAILED = 2;

    /**
     * Replaced by a new list at the start of each write, so results from an earlier write are not
     * counted.
     */
    private ArrayList<Integer> slotTracker;
    private boolean deviceInfoFramePresent;

    /**
     * Zero until setDefaultValues runs; the interval field's initializer gives 200 in the
     * meantime.
     */
    private int defaultTransmitPower;
    /**
     * Interval used for the UID and URL frames, instead of the keychain default, when a keychain
     * beacon is reset.
     */
    private int specialFrameDefaultAdIntKeychain = 1000;
    private int defaultAdvertisingInterval = 200;

    MinewConnection(MBeacon mBeacon, String hardwareKey) {
        this.mBeacon = mBeacon;
        this.hardwareKey = hardwareKey;
        this.orgId = (int) mBeacon.getOrganization();
        this.oldTransmitPower = mBeacon.getTxPower();
        this.oldAdvertisingInterval = mBeacon.getAdvertisingInterval();
        this.oldName = mBeacon.getName();

        // This replaces any listener already set on the shared manager, so only the most recently
        // built connection reacts to scan results.
        BeaconConnection.minewManager.setMTCentralManagerListener(new MTCentralManagerListener() {
            @Override
            public void onScanedPeripheral(List<MTPeripheral> allPeripherals) {
                for (MTPeripheral mPeripheral : allPeripherals) {
                    MTFrameHandler mMTFrameHandler = mPeripheral.mMTFrameHandler;
                    // The MAC loses its colons before the comparison, so "C3:00:00:12:34:56"
                    // becomes "C30000123456" and must equal the serial number exactly.
                    String id = mMTFrameHandler.getMac().replace(":", "");
                    if (id.equals(mBeacon.getSerialNumber())) {
                        beacon = mPeripheral;
                        // The scan stops at the first match, and the initial connect passes false
                        // so it only reports completion and writes nothing.
                        BeaconConnection.minewManager.stopScan();
                        connectToBeacon(false);
                        break;
                    }
                }
            }
        });
    }

    private void setDefaultValues() {
        // Chooses the per-type defaults a reset writes. For example, a keychain beacon gets power
        // -8 and interval 4000, a long-range beacon gets 4 and 200, and any unlisted type falls
        // back to -8 and 200.
        switch (hardwareType) {
            case Constants.HardwareType.POCKET_BEACON:
                defaultTransmitPower = -8;
                defaultAdvertisingInterval = 200;
                break;
            case Constants.HardwareType.KEYCHAIN_BEACON: // Keychain
                defaultTransmitPower = -8;
                defaultAdvertisingInterval = 4000;
                break;
            case Constants.HardwareType.LONG_RANGE_BEACON:
                defaultTransmitPower = 4;
                defaultAdvertisingInterval = 200;
                break;
            default:
                defaultTransmitPower = -8;
                defaultAdvertisingInterval = 200;
                break;
        }
    }

    /**
     * postWriteOps is true only when writeBeaconValues found the link down. In that case a
     * completed connection carries on with the pending write instead of reporting a new
     * connection.
     */
    private void connectToBeacon(final boolean postWriteOps) {
        BeaconConnection.minewManager.connect(beacon, new ConnectionStatueListener() {
            public void onUpdateConnectionStatus(ConnectionStatus connectionStatus,
                                                 GetPasswordListener getPasswordListener) {
                // Statuses other than these two are ignored.
                switch (connectionStatus) {
                    case PASSWORDVALIDATING:
                        // The SDK asks for the password during validation, and the hardware key
                        // passed to the constructor is supplied as it.
                        getPasswordListener.getPassword(hardwareKey);
                        break;
                    case COMPLETED:
                        beaconConnected = true;
                        if (postWriteOps) {
                            writeBeaconValues();
                        } else
                            Velbevo.beaconConnectionListener
                                    .onConnectionComplete(null, BeaconConnection.beaconType);
                        break;
                }
            }

            @Override
            public void onError(MTException e) {
                // A failure is reported as a connection failure even when the connect was started
                // by a pending write.
                String errMsg = "Connection failed - " + e.getMessage();
                Velbevo.beaconConnectionListener
                        .onConnectionComplete(new MSException(errMsg, ErrorCodes.MINEW_ERROR),
                                BeaconConnection.beaconType);
            }
        });
    }

    /**
     * Disconnects at once and also stops the manager's service, unlike disconnectFromBeacon, which
     * waits two seconds and leaves the service running.
     */
    void disconnect() {
        if (beaconConnected && beacon != null) {
            BeaconConnection.minewManager.disconnect(beacon);
            beaconConnected = false;
            BeaconConnection.minewManager.stopService();
        }
    }

    /**
     * Resets to the hardware defaults and renames the beacon to its serial number. The reset flag
     * holds until the write has built its frames.
     */
    void resetBeacon() {
        reset = true;
        setDefaultValues();
        setNewBeaconValues(mBeacon.getSerialNumber(), defaultTransmitPower, defaultAdvertisingInterval);
    }

    void revertBeaconSettings() {
        // Writes the values captured from the model at construction, then turns off posting for
        // this and later writes.
        setNewBeaconValues(oldName, oldTransmitPower, oldAdvertisingInterval);
        post = false;
    }

    void setNewBeaconValues(String name, int transmitPower, int advertisingInterval) {
        // Refreshes the defaults from hardwareType on every call, although only resetBeacon passes
        // them on.
        setDefaultValues();

        // A null name keeps the model's name. The name is not placed in any frame; it reaches only
        // the JSON that updateMyBeacons posts.
        if (name != null)
            this.newName = name;
        else
            this.newName = mBeacon.getName();
        this.newTransmitPower = transmitPower;
        this.newAdvertisingInterval = advertisingInterval;
        writeBeaconValues();
    }

    private void writeBeaconValues() {
        // Frames come from the SDK's connection handler. Each listed frame object is changed in
        // place by a getDefault builder and written back to its slot.
        MTConnectionHandler handler = beacon.mMTConnectionHandler;
        ConnectState state = handler.getConnectState();
        Log.d("Connection Minew", "Connected state: " + state);

        // Any state other than connected starts a reconnect, whose COMPLETED status calls this
        // method again.
        if (state == ConnectState.ConnectionStateConnected) {
            slotTracker = new ArrayList<>();
            final ArrayList<MinewFrame> allFrames = beacon.mMTConnectionHandler.allFrames;
            // Whether slot 4 holds the device info frame. get(4) throws when fewer than five frames
            // are listed.
            deviceInfoFramePresent = allFrames.get(4).getFrameType() == FrameType.FrameDeviceInfo;

            // Each frame type goes to a fixed slot: iBeacon 0, UID 1, URL 2, TLM 3, device info 4.
            // Other frame types, and empty slots, are skipped and add a successful result at once.
            for (MinewFrame frame : allFrames) {
                switch (frame.getFrameType()) {
                    case FrameUID:
                        final UidFrame uidFrame = (UidFrame) frame;
                        // The write result arrives in the callback. Each callback records one
                        // marker and then calls completeWrite, which ignores every call but the
                        // one that brings the count up to the frame total.
                        handler.writeSlotFrame(getDefaultUidFrame(uidFrame), 1, new MTCOperationCallback() {
                            @Override
                            public void onOperation(boolean success, MTException e) {
                                if (success)
                                    slotTracker.add(CONFIG_SUCCESSFUL);
                                else
                                    slotTracker.add(CONFIG_FAILED);

                                Log.d("Connection Minew", "Completing UID write");
                                completeWrite();
                            }
                        });
                        break;
                    case FrameiBeacon:
                        final IBeaconFrame iBeaconFrame = (IBeaconFrame) frame;
                        handler.writeSlotFrame(getDefaultIBeaconFrame(iBeaconFrame), 0, new MTCOperationCallback() {
                            @Override
                            public void onOperation(boolean success, MTException e) {
                                if (success)
                                    slotTracker.add(CONFIG_SUCCESSFUL);
                                else
                                    slotTracker.add(CONFIG_FAILED);

                                Log.d("Connection Minew", "Completing iBeacon write");
                                completeWrite();
                            }
                        });
                        break;
                    case FrameTLM:
                        final TlmFrame tlmFrame = (TlmFrame) frame;
                        handler.writeSlotFrame(getDefaultTlmFrame(tlmFrame), 3, new MTCOperationCallback() {
                            @Override
                            public void onOperation(boolean success, MTException e) {
                                if (success)
                                    slotTracker.add(CONFIG_SUCCESSFUL);
                                else
                                    slotTracker.add(CONFIG_FAILED);

                                Log.d("Connection Minew", "Completing TLM write");
                                completeWrite();
                            }
                        });
                        break;
                    case FrameURL:
                        final UrlFrame urlFrame = (UrlFrame) frame;
                        handler.writeSlotFrame(getDefaultUrlFrame(urlFrame), 2, new MTCOperationCallback() {
                            @Override
                            public void onOperation(boolean success, MTException e) {
                                if (success)
                                    slotTracker.add(CONFIG_SUCCESSFUL);
                                else
                                    slotTracker.add(CONFIG_FAILED);

                                Log.d("Connection Minew", "Completing URL write");
                                completeWrite();
                            }
                        });
                        break;
                    case FrameDeviceInfo:
                        final DeviceInfoFrame deviceInfoFrame = (DeviceInfoFrame) frame;
                        handler.writeSlotFrame(getDefaultDeviceInfoFrame(deviceInfoFrame), 4, new MTCOperationCallback() {
                            @Override
                            public void onOperation(boolean success, MTException e) {
                                if (success)
                                    slotTracker.add(CONFIG_SUCCESSFUL);
                                else
                                    slotTracker.add(CONFIG_FAILED);

                                Log.d("Connection Minew", "Completing DeviceInfo write");
                                completeWrite();
                            }
                        });
                        break;
                    default:
                        // Unhandled frame types still count as one result, or the tracker could
                        // never reach allFrames.size() and the write would never finish.
                        slotTracker.add(CONFIG_SUCCESSFUL);
                        completeWrite();
                        break;
                }
            }
            // The frames are built, so a later write from this object is no longer a reset.
            reset = false;
        } else
            connectToBeacon(true);
    }

    /**
     * Radio and advertised transmit power are both set to the same new value. The iBeacon frame
     * always takes the new interval, even during a reset.
     */
    private IBeaconFrame getDefaultIBeaconFrame(IBeaconFrame iBeaconFrame) {
        iBeaconFrame.setFrameType(FrameType.FrameiBeacon);
        iBeaconFrame.setCurSlot(0);
        iBeaconFrame.setRadiotxPower(newTransmitPower);
        iBeaconFrame.setAdvtxPower(newTransmitPower);
        iBeaconFrame.setAdvInterval(newAdvertisingInterval);
        return iBeaconFrame;
    }

    private UidFrame getDefaultUidFrame(UidFrame defaultUidFrame) {
        defaultUidFrame.setFrameType(FrameType.FrameUID);
        defaultUidFrame.setCurSlot(1);
        defaultUidFrame.setRadiotxPower(newTransmitPower);
        defaultUidFrame.setAdvtxPower(newTransmitPower);
        // For example, resetting a keychain beacon gives the UID and URL frames an interval of
        // 1000, while the iBeacon, TLM and device info frames get the keychain default of 4000.
        if (reset && hardwareType == Constants.HardwareType.KEYCHAIN_BEACON) //keychain
            defaultUidFrame.setAdvInterval(specialFrameDefaultAdIntKeychain);
        else
            defaultUidFrame.setAdvInterval(newAdvertisingInterval);

        return defaultUidFrame;
    }

    private UrlFrame getDefaultUrlFrame(UrlFrame defaultUrlFrame) {
        defaultUrlFrame.setFrameType(FrameType.FrameURL);
        defaultUrlFrame.setCurSlot(2);
        defaultUrlFrame.setRadiotxPower(newTransmitPower);
        defaultUrlFrame.setAdvtxPower(newTransmitPower);
        if (reset && hardwareType == Constants.HardwareType.KEYCHAIN_BEACON) //keychain
            defaultUrlFrame.setAdvInterval(specialFrameDefaultAdIntKeychain);
        else
            defaultUrlFrame.setAdvInterval(newAdvertisingInterval);
        return defaultUrlFrame;
    }

    private TlmFrame getDefaultTlmFrame(TlmFrame defaultTlmFrame) {
        defaultTlmFrame.setFrameType(FrameType.FrameTLM);
        defaultTlmFrame.setCurSlot(3);
        defaultTlmFrame.setRadiotxPower(newTransmitPower);
        defaultTlmFrame.setAdvtxPower(newTransmitPower);
        defaultTlmFrame.setAdvInterval(newAdvertisingInterval);
        return defaultTlmFrame;
    }

    /**
     * Same settings as the other frames, with no keychain exception, so this slot always takes the
     * new interval.
     */
    private DeviceInfoFrame getDefaultDeviceInfoFrame(DeviceInfoFrame defaultDeviceInfoFrame) {
        defaultDeviceInfoFrame.setFrameType(FrameType.FrameDeviceInfo);
        defaultDeviceInfoFrame.setCurSlot(4);
        defaultDeviceInfoFrame.setAdvInterval(newAdvertisingInterval);
        defaultDeviceInfoFrame.setRadiotxPower(newTransmitPower);
        defaultDeviceInfoFrame.setAdvtxPower(newTransmitPower);
        return defaultDeviceInfoFrame;
    }

    /**
     * Waits for one result per listed slot. For example, with five slots the fourth result returns
     * here and the fifth reports. One failure fails the whole write with code 51. A successful
     * revert disconnects without calling onWriteComplete.
     */
    private void completeWrite() {
        if (slotTracker.size() < beacon.mMTConnectionHandler.allFrames.size())
            return;

        // A failure reports through onWriteComplete and schedules the delayed disconnect. A
        // success with post set reports without disconnecting, and a success without post
        // disconnects silently.
        if (slotTracker.contains(CONFIG_FAILED)) {
            Velbevo.beaconConnectionListener.onWriteComplete(
                    new MSException("Failed to write values", ErrorCodes.MINEW_ERROR),
                    BeaconConnection.beaconType);
            disconnectFromBeacon();
        } else if (post) {
            // The server post is sent before the listener hears of the success.
            updateMyBeacons();
            Velbevo.beaconConnectionListener
                    .onWriteComplete(null, BeaconConnection.beaconType);
        } else {
            disconnectFromBeacon();
        }
    }

    private void disconnectFromBeacon() {
        if (beaconConnected && beacon != null) {
            // The disconnect runs on the main looper two seconds later. beaconConnected stays true
            // until then, so a disconnect() call in that window still disconnects at once.
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BeaconConnection.minewManager.disconnect(beacon);
                    beaconConnected = false;
                }
            }, 2000);
        }
    }

    /**
     * Interval and power are the values just written. Temperature and battery are read from the
     * frame at index 3 when it is a TlmFrame, and left out otherwise. A JSONException is only
     * printed, and the partly filled object is still posted.
     */
    private void updateMyBeacons() {
        JSONObject updateParam = new JSONObject();

        try {
            // Identity fields come from the model as loaded, while name, interval and power
            // reflect what this write set.
            updateParam.put("id", mBeacon.getId());
            updateParam.put("UUID", mBeacon.getBeaconUUID());
            updateParam.put("major", mBeacon.getMajor());
            updateParam.put("minor", mBeacon.getMinor());
            updateParam.put("place", mBeacon.getPlaceId());
            updateParam.put("name", newName);
            updateParam.put("firmware_version", mBeacon.getFirmwareVersion());
            // orgId holds the model's organization narrowed to int by the constructor's cast.
            updateParam.put("organization", orgId);

            MinewFrame frame = beacon.mMTConnectionHandler.allFrames.get(3);
            updateParam.put("advertising_interval", newAdvertisingInterval);
            updateParam.put("tx_power", newTransmitPower);
            if (frame instanceof TlmFrame) {
                TlmFrame tlmFrame = (TlmFrame) frame;
                updateParam.put("temperature", tlmFrame.getTemperature());
                updateParam.put("battery", tlmFrame.getBatteryVol());
            }

            JSONObject meta = new JSONObject();
            meta.put("hardware_type", hardwareType);
            updateParam.put("meta", meta);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is posted under the model's id whether or not every put succeeded.
        BeaconConnection.postToServer(updateParam, mBeacon.getId());
    }
}
