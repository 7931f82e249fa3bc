/*
 * Holds a temperature and humidity beacon reading, filled either from a hex service-data string or
 * from a connection response whose first three arrays give radio power, advertising power and
 * interval.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class HTFrame extends MinewFrame {
    private int battery;//电池电量
    private double humidity;//湿度值
    private double temperature;//温度值

    public int getBattery() {
        return battery;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getTemperature() {
        return temperature;
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        // Always false, so HT frames never match each other.
        return false;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    @Override
    public void updateConnectionValue(byte[][] reponse) {
        setFrameType(FrameType.FrameHTSensor);
        byte[] radioValue = reponse[0];
        byte[] advValue = reponse[1];
        byte[] advInterval = reponse[2];
        radiotxPower = radioValue[0];
        advtxPower = advValue[0];
        this.advInterval = Tools.toInt(advInterval);
    }

    @Override
    public void updateValueWithData(String mServiceData) {
        setFrameType(FrameType.FrameHTSensor);
        byte[] bytes = Tools.hexStringToByte(mServiceData);
        // A signed whole-number byte plus an unsigned fraction byte over 256, so bytes 0x19,0x40
        // give 25.25.
        temperature = bytes[5] + ((float) (bytes[6] & 0xff)) / 256;
        humidity = bytes[7] + ((float) (bytes[8] & 0xff)) / 256;
        // Only an exact -128.0 in either value survives the truncating cast, and then both values
        // become Double.MIN_VALUE.
        if ((int) temperature == -128 || (int) humidity == -128) {
            temperature = Double.MIN_VALUE;
            humidity = Double.MIN_VALUE;
        }
        // Battery is the fifth byte, read from hex characters 8 to 10.
        battery = Integer.parseInt(mServiceData.substring(8, 10), 16);
    }
}
