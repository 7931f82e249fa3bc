package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.nio.charset.StandardCharsets;

/**
 * Device info (A1 08): battery percent, the 6-byte MAC, then the name in ASCII. The advert
 * carries it after "E1FF A1 08", a slot read after "A1 08".
 */
public class DeviceInfoFrame extends MinewFrame {
    public String name;
    public int battery;

    // offset is the index of the battery byte
    private void setValue(byte[] bytes, int offset) {
        if (bytes.length <= offset) {
            return;
        }
        battery = bytes[offset] & 0xff;
        int nameStart = offset + 7;
        name = bytes.length > nameStart
                ? new String(bytes, nameStart, bytes.length - nameStart, StandardCharsets.US_ASCII).trim() : "";
    }

    @Override
    public void updateConnectionValue(byte[][] reponse) {
        setFrameType(FrameType.FrameDeviceInfo);
        radiotxPower = reponse[0][0];
        advtxPower = reponse[1][0];
        this.advInterval = Tools.toInt(reponse[2]);
        setValue(reponse[3], 2);
    }

    @Override
    public void updateValueWithData(String mServiceData) {
        setFrameType(FrameType.FrameDeviceInfo);
        setValue(Tools.hexStringToByte(mServiceData), 4);
    }
}
