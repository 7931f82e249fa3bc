/*
 * Holds an iBeacon identity (UUID, major, minor, transmit power) that is parsed from advertised
 * hex data or a connection response, validated, exposed as an ordered map and compared with other
 * frames. Both update paths end in setValue, which reads a fixed hex layout: 32 characters of
 * UUID, 4 of major, 4 of minor, and the last byte as transmit power.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class IBeaconFrame extends MinewFrame {
    private int major;
    private int battery;
    private int minor;
    private int txPower;

    private String uuid;
    private String mServiceData;

    /**
     * Needs at least 40 hex characters; major "0001" parses to 1, and a last byte of 0xC5 gives a
     * signed txPower of -59.
     */
    private void setValue(String mServiceData) {

        this.uuid = FrameUtils.formatUUID(mServiceData.substring(0, 32));
        this.major = Integer.parseInt(mServiceData.substring(32, 36), 16);
        this.minor = Integer.parseInt(mServiceData.substring(36, 40), 16);
        byte[] bytes = Tools.hexStringToByte(mServiceData);
        this.txPower = bytes[bytes.length - 1];
    }

    @Override
    public boolean checkWriteData() {
        boolean checkMajoMinor = FrameUtils.checkMajorMinor(major, minor);
        // Dashes are removed before the UUID check, and a null or empty UUID fails without being
        // checked.
        boolean checkUUID = uuid != null && !"".equals(uuid) ? (FrameUtils.checkUuid(uuid.replaceAll("-", ""))) : false;
        // The non-short-circuit & means both checks are always evaluated.
        return checkMajoMinor & checkUUID;
    }

    public int getBattery() {
        return battery;
    }

    public int getMajor() {
        return major;
    }

    @Override
    public HashMap<String, String> getMap() {
        // The linked map keeps the keys in UUID, Major, Minor order.
        LinkedHashMap<String,String> map=new LinkedHashMap<>();
        map.put("UUID",uuid);
        map.put("Major",major+"");
        map.put("Minor",minor+"");
        return map;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        boolean same = false;
        // The cast is reached only when the frame types match, and uuid must be non-null on this
        // frame.
        if (frame.getFrameType() == getFrameType()) {
            IBeaconFrame beaconFrame = (IBeaconFrame) frame;
            if (uuid.equals(beaconFrame.getUuid())) {
                if (major == beaconFrame.getMajor()) {
                    if (minor == beaconFrame.getMinor()) {
                        same = true;
                    }
                }
            }
        }
        return same;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public void updateConnectionValue(byte[][] response) {
        setFrameType(FrameType.FrameiBeacon);
        byte[] radioValue = response[0];
        byte[] advInterval = response[2];
        // In this response the interval is at index 2 and the iBeacon payload at index 3. Index 1
        // is not read, and the advertising power is the payload's last byte.
        byte[] advValue = response[3];
        radiotxPower = radioValue[0];
        advtxPower = advValue[advValue.length - 1];
        this.advInterval = Tools.toInt(advInterval);
        // The payload's first two bytes are skipped before it is re-encoded to hex for setValue.
        setValue(Tools.bytesToHexString(Arrays.copyOfRange(advValue, 2, advValue.length)));
    }

    @Override
    public void updateValueWithData(String mServiceData) {
        this.mServiceData = mServiceData;
        setFrameType(FrameType.FrameiBeacon);
        setValue(mServiceData);
    }

}
