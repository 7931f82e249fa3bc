/*
 * Finds one beacon by serial number from scan updates, connects to it using the hardware key, and
 * writes a configuration holding its transmit power, advertising interval and, when the model has
 * one, its Eddystone URL. The constructor sets a scan listener that clears itself on the first
 * match and then connects. The connection callback records the device's current power and interval
 * for later reverts and reports completion through Velbevo.beaconConnectionListener.
 * setNewBeaconValues, resetBeacon and revertBeaconSettings all lead to writeBeaconValues, whose
 * success either posts the new values to the server or disconnects, as the post flag says.
 */
package com.zensadex.velbevo;

import android.content.Context;

import com.zensadex.velbevo.core.ErrorCodes;
import com.zensadex.velbevo.core.MSException;
import com.zensadex.velbevo.models.MBeacon;
import com.sensoro.beacon.kit.Beacon;
import com.sensoro.beacon.kit.BeaconManagerListener;
import com.sensoro.beacon.kit.SensoroBeaconConnectionV4;
import com.sensoro.beacon.kit.connection.BeaconConfiguration;
import com.sensoro.beacon.kit.constants.AdvertisingInterval;
import com.sensoro.beacon.kit.constants.TransmitPower;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class SensoroConnection {
    /**
     * The Beacon object from the scan update. It is used for the reset name and for the UUID,
     * major, minor, temperature, battery and firmware values in the post.
     */
    private Beacon beacon;

    int hardwareType;
    boolean beaconConnected;
    private Context mContext;
    private String hardwareKey;
    private SensoroBeaconConnectionV4 sensoroBeaconConnectionV4;

    /**
     * Set by resetBeacon and never cleared. It only decides whether eddystone_url goes into the
     * server post.
     */
    private boolean reset = false;
    private TransmitPower defaultTransmitPower = TransmitPower.LEVEL8;
    private AdvertisingInterval defaultAdvertisingInterval = AdvertisingInterval.ADVERTISING_INTERVAL_152_5;

    private int beaconId;
    private int placeId;
    private int orgId;

    private String oldName;
    /**
     * Null until onConnectedSuccess fills them from the device, so a revert needs a completed
     * connection first.
     */
    private TransmitPower oldTransmitPower;
    private AdvertisingInterval oldAdvertisingInterval;

    private String newName;
    private TransmitPower newTransmitPower;
    private AdvertisingInterval newAdvertisingInterval;
    /**
     * Taken from the model. When it is non-null it is written on every configuration write, not
     * only on a reset.
     */
    private String defaultEddyStoneUrl;

    SensoroConnection(Context context, final MBeacon mBeacon, String hardwareKey) {
        mContext = context;
        this.hardwareKey = hardwareKey;
        defaultEddyStoneUrl = mBeacon.getEddystoneUrl();
        oldName = mBeacon.getName();
        orgId = (int) mBeacon.getOrganization();
        beaconId = mBeacon.getId();
        placeId = mBeacon.getPlaceId();

        BeaconManagerListener beaconManagerListener = new BeaconManagerListener() {
            public void onNewBeacon(Beacon beacon) {
            }

            @Override
            public void onUpdateBeacon(ArrayList<Beacon> arrayList) {
                for (Beacon b : arrayList) {
                    // Matching is an exact serial-number comparison. The listener is removed
                    // before connecting, so later scan updates cannot start a second connection.
                    if (b.getSerialNumber().equals(mBeacon.getSerialNumber())) {
                        beacon = b;
                        BeaconConnection.sensoroManager.setBeaconManagerListener(null);
                        connectToBeacon();
                        break;
                    }
                }
            }

            @Override
            public void onGoneBeacon(Beacon beacon) {

            }
        };
        BeaconConnection.sensoroManager.setBeaconManagerListener(beaconManagerListener);
    }

    private void connectToBeacon() {
        // The connection object is created here, and writeBeaconValues and disconnectFromBeacon
        // use it, so both depend on a match having been found.
        sensoroBeaconConnectionV4 = new SensoroBeaconConnectionV4(mContext, beacon);
        // A thrown connect error is printed and reported as a connection failure, code 52.
        try {
            sensoroBeaconConnectionV4.connect(hardwareKey, beaconConnectionCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
            Velbevo.beaconConnectionListener
                    .onConnectionComplete(new MSException("Failed to connect", ErrorCodes.SENSORO_ERROR),
                            BeaconConnection.beaconType);
        }
    }

    void setNewBeaconValues(String name, TransmitPower transmitPower,
                            AdvertisingInterval advertisingInterval, boolean post) {
        // A null name keeps the name from the model. As in the post, the name is only sent to the
        // server and is not part of the beacon configuration.
        if (name != null)
            this.newName = name;
        else
            this.newName = this.oldName;
        this.newTransmitPower = transmitPower;
        this.newAdvertisingInterval = advertisingInterval;
        writeBeaconValues(post);
    }

    /**
     * Disconnects at once, clears the flag and stops the manager's service, and only while
     * connected with a known beacon.
     */
    void disconnectFromBeacon() {
        if (beaconConnected && beacon != null) {
            sensoroBeaconConnectionV4.disconnect();
            beaconConnected = false;
            BeaconConnection.sensoroManager.stopService();
        }
    }

    void resetBeacon() {
        reset = true;
        // Renames to the scanned beacon's serial number and writes the LEVEL8 power and
        // ADVERTISING_INTERVAL_152_5 defaults, with posting on.
        setNewBeaconValues(beacon.getSerialNumber(), defaultTransmitPower,
                defaultAdvertisingInterval, true);
    }

    void revertBeaconSettings() {
        // A null name keeps the model name. The captured device power and interval are written
        // back, and the result is not posted.
        setNewBeaconValues(null, oldTransmitPower, oldAdvertisingInterval, false);
    }

    private SensoroBeaconConnectionV4.BeaconConnectionCallback beaconConnectionCallback = new SensoroBeaconConnectionV4.BeaconConnectionCallback() {
        @Override
        public void onConnectedSuccess(Beacon beacon) {
            beaconConnected = true;
            oldAdvertisingInterval = beacon.getAdvertisingInterval();
            oldTransmitPower = beacon.getTransmitPower();
            Velbevo.beaconConnectionListener.onConnectionComplete(null, BeaconConnection.beaconType);
        }

        @Override
        public void onConnectedFailure(int code) {
            String msg = "Failed to connect";
            // Failure code 0x8500 adds an incorrect-password note to the message. Any other code
            // gives the plain message. beaconConnected is not changed.
            if (code == 0x8500)
                msg += " - incorrect password";
            Velbevo.beaconConnectionListener
                    .onConnectionComplete(new MSException(msg, ErrorCodes.SENSORO_ERROR),
                            BeaconConnection.beaconType);
        }

        @Override
        public void onDisconnected() {

        }
    };

    private void writeBeaconValues(final boolean post) {
        BeaconConfiguration.Builder builder = new BeaconConfiguration.Builder();
        builder.setAdvertisingInterval(newAdvertisingInterval);
        builder.setTransmiPower(newTransmitPower);
        if (defaultEddyStoneUrl != null)
            builder.setEddystoneURL(defaultEddyStoneUrl);
        BeaconConfiguration beaconConfiguration = builder.build();
        // A failed write reports the error and then disconnects. A successful write either posts
        // and reports, keeping the link, or disconnects without calling the listener.
        sensoroBeaconConnectionV4.writeBeaconConfiguration(beaconConfiguration, new SensoroBeaconConnectionV4.WriteCallback() {
            @Override
            public void onWriteFailure(int errorCode) {
                Velbevo.beaconConnectionListener
                        .onWriteComplete(new MSException("Failed to write values", ErrorCodes.SENSORO_ERROR),
                                BeaconConnection.beaconType);
                disconnectFromBeacon();
            }

            @Override
            public void onWriteSuccess() {
                if (post) {
                    updateMyBeacon();
                    Velbevo.beaconConnectionListener
                            .onWriteComplete(null, BeaconConnection.beaconType);
                } else {
                    disconnectFromBeacon();
                }
            }
        });
    }

    private void updateMyBeacon() {
        JSONObject updateParam = new JSONObject();

        try {
            updateParam.put("id", beaconId);
            // The UUID is upper-cased before sending. Temperature and battery come from the
            // scanned Beacon object, not from a fresh read.
            updateParam.put("UUID", beacon.getProximityUUID().toUpperCase());
            updateParam.put("major", beacon.getMajor());
            updateParam.put("minor", beacon.getMinor());
            updateParam.put("place", placeId);
            updateParam.put("name", newName);
            updateParam.put("temperature", beacon.getTemperature());
            updateParam.put("battery", beacon.getBatteryLevel());
            updateParam.put("firmware_version", beacon.getFirmwareVersion());
            updateParam.put("organization", orgId);
            if (reset && defaultEddyStoneUrl != null)
                updateParam.put("eddystone_url", defaultEddyStoneUrl);

            // The interval constant is turned into its numeric value and floored to an int. A
            // value such as 152.5 would be sent as 152.
            int updatedAdvInt = ((int) Math.round(Math.floor(AdvertisingInterval
                    .getAdvertisingIntervalValue(newAdvertisingInterval).doubleValue())));
            int updatedTxPower = TransmitPower
                    .getTransmitPowerValue(newTransmitPower, "C0");

            updateParam.put("advertising_interval", updatedAdvInt);
            updateParam.put("tx_power", updatedTxPower);

            JSONObject meta = new JSONObject();
            meta.put("hardware_type", hardwareType);
            updateParam.put("meta", meta);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is posted even when a put threw and the object is only partly filled.
        BeaconConnection.postToServer(updateParam, beaconId);
    }
}
