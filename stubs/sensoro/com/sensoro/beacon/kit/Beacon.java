/*
 * Stand-in for the Sensoro beacon SDK, which can't be had: one Sensoro beacon as the SDK knows it,
 * its identity and readings, and the settings and password the beacon itself keeps. Built from a
 * beacon of the data file (stubs/server/data.json); a configuration written to it stays.
 */
package com.sensoro.beacon.kit;

import com.sensoro.beacon.kit.constants.AdvertisingInterval;
import com.sensoro.beacon.kit.constants.TransmitPower;

import org.json.JSONException;
import org.json.JSONObject;

public class Beacon {
    private final String serialNumber;
    private final String proximityUUID;
    private final int major;
    private final int minor;
    private final int temperature;
    private final int batteryLevel;
    private final String firmwareVersion;
    final String password;
    AdvertisingInterval advertisingInterval;
    TransmitPower transmitPower;
    String eddystoneUrl;

    /** The data file's beacon; its password is the hardware key given. */
    public Beacon(JSONObject beacon, String password) throws JSONException {
        serialNumber = beacon.getString("serial_number");
        proximityUUID = beacon.getString("UUID");
        major = beacon.getInt("major");
        minor = beacon.getInt("minor");
        temperature = beacon.getInt("temperature");
        batteryLevel = beacon.getInt("battery");
        firmwareVersion = beacon.getString("firmware_version");
        eddystoneUrl = beacon.getString("eddystone_url");
        this.password = password;
        int ms = beacon.getInt("advertising_interval");
        for (AdvertisingInterval interval : AdvertisingInterval.values()) {
            if ((int) Math.floor(AdvertisingInterval.getAdvertisingIntervalValue(interval)) <= ms) {
                advertisingInterval = interval;
            }
        }
        int dBm = beacon.getInt("tx_power");
        for (TransmitPower power : TransmitPower.values()) {
            if (TransmitPower.getTransmitPowerValue(power, "C0") <= dBm) {
                transmitPower = power;
            }
        }
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public AdvertisingInterval getAdvertisingInterval() {
        return advertisingInterval;
    }

    public TransmitPower getTransmitPower() {
        return transmitPower;
    }
}
