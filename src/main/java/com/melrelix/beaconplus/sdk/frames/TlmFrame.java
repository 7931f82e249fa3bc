package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Eddystone-TLM: version, battery voltage in mV (2 bytes), temperature in 8.8 fixed point, then
 * the advertising and uptime counters. The advert carries it after "AAFE 20", a slot read after
 * "20".
 */
public class TlmFrame extends MinewFrame {
    private int batteryVol;
    private double temperature;

    public int getBatteryVol() {
        return batteryVol;
    }

    public double getTemperature() {
        return temperature;
    }

    // offset is the index of the version byte
    private void setValue(byte[] bytes, int offset) {
        if (bytes.length < offset + 5) {
            return;
        }
        batteryVol = ((bytes[offset + 1] & 0xff) << 8) | (bytes[offset + 2] & 0xff);
        temperature = bytes[offset + 3] + ((float) (bytes[offset + 4] & 0xff)) / 256;
    }

    @Override
    public void updateConnectionValue(byte[][] reponse) {
        setFrameType(FrameType.FrameTLM);
        radiotxPower = reponse[0][0];
        advtxPower = reponse[1][0];
        this.advInterval = Tools.toInt(reponse[2]);
        setValue(reponse[3], 1);
    }

    @Override
    public void updateValueWithData(String mServiceData) {
        setFrameType(FrameType.FrameTLM);
        setValue(Tools.hexStringToByte(mServiceData), 3);
    }
}
