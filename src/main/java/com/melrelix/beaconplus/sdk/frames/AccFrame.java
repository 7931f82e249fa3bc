/*
 * Holds an accelerometer beacon reading and fills it from one of two sources: updateValueWithData
 * parses a hex service-data string into battery and three axis values, while updateConnectionValue
 * copies radio power, advertising power and interval from a connection response into inherited
 * fields. Both set the frame type first.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class AccFrame extends MinewFrame {
    private int battery;//电池电量
    private double XAxis;//加速度x轴值
    private double YAxis;//加速度y轴值
    private double ZAxis;//加速度z轴值

    public int getBattery() {
        return battery;
    }

    public double getXAxis() {
        return XAxis;
    }

    public double getYAxis() {
        return YAxis;
    }

    public double getZAxis() {
        return ZAxis;
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        // Always false, so no two accelerometer frames ever compare as the same.
        return false;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setXAxis(double XAxis) {
        this.XAxis = XAxis;
    }

    public void setYAxis(double YAxis) {
        this.YAxis = YAxis;
    }

    public void setZAxis(double ZAxis) {
        this.ZAxis = ZAxis;
    }

    @Override
    public void updateConnectionValue(byte[][] reponse) {
        setFrameType(FrameType.FrameAccSensor);
        byte[] radioValue = reponse[0];
        byte[] advValue = reponse[1];
        byte[] advInterval = reponse[2];
        radiotxPower = radioValue[0];
        advtxPower = advValue[0];
        this.advInterval = Tools.toInt(advInterval);
    }

    @Override
    public void updateValueWithData(String mServiceData) {
        setFrameType(FrameType.FrameAccSensor);
        byte[] bytes = Tools.hexStringToByte(mServiceData);
        battery = Integer.parseInt(mServiceData.substring(8, 10), 16);
        // A signed whole-number byte plus an unsigned fraction byte over 256, so bytes 0x01,0x80
        // give 1.5 and 0xFF,0x80 give -0.5.
        XAxis = bytes[5] + ((float) (bytes[6] & 0xff)) / 256;
        YAxis = bytes[7] + ((float) (bytes[8] & 0xff)) / 256;
        ZAxis = bytes[9] + ((float) (bytes[10] & 0xff)) / 256;
        // The int cast truncates toward zero, so only an exact -128.0 matches, and then all three
        // axes are set to Double.MIN_VALUE together.
        if ((int) XAxis == -128 || (int) YAxis == -128 || (int) ZAxis == -128) {
            XAxis = Double.MIN_VALUE;
            YAxis = Double.MIN_VALUE;
            ZAxis = Double.MIN_VALUE;
        }
    }
}
