/*
 * Holds a UID made of a 20-hex-character namespace ID and a 12-hex-character instance ID, plus
 * transmit power, filled from advertised hex data or a connection response. checkWriteData
 * validates both IDs, and isaSameFrame matches frames only when both IDs are equal.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class UidFrame extends MinewFrame {
    private int txPower;
    private String namespaceId;
    private String instanceId;

    @Override
    public boolean checkWriteData() {
        boolean hasNamespaceId=namespaceId!=null&&!"".equals(namespaceId);
        boolean hasInstanceId= instanceId!=null&&!"".equals(instanceId);
        // Both IDs must be non-empty before the format checks run, and the & evaluates both
        // checks.
        return hasNamespaceId&&hasInstanceId?(FrameUtils.checkNamespaceId(namespaceId) & FrameUtils.checkInstanceId(instanceId)):false;
    }

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public HashMap<String, String> getMap() {
        // The linked map keeps NameSpace ID before Instance ID.
        HashMap<String,String> map=new LinkedHashMap<>();
        map.put("NameSpace ID",namespaceId);
        map.put("Instance ID",instanceId);
        return map;
    }


    public String getNamespaceId() {
        return namespaceId;
    }

    public int getTxPower() {
        return txPower;
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        boolean same=false;
        if(frame.getFrameType()==getFrameType()){
            UidFrame uidFrame=(UidFrame)frame;
            // Both IDs must be set on this frame; the comparison is exact and case-sensitive, so
            // "abc" and "ABC" differ.
            if(namespaceId.equals(uidFrame.getNamespaceId())){
                if(instanceId.equals(uidFrame.getInstanceId())){
                    same=true;
                }
            }
        }
        return same;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    @Override
    public void updateConnectionValue(byte[][] response) {
        setFrameType(FrameType.FrameUID);
        byte[] radioValue = response[0];
        byte[] advValue = response[1];
        byte[] advInterval = response[2];
        byte[] uidValue = response[3];
        radiotxPower = radioValue[0];
        advtxPower = advValue[0];
        this.advInterval = Tools.toInt(advInterval);
        // The first two bytes are dropped, and the rest needs at least 16 bytes (32 hex
        // characters) for namespace 0–20 and instance 20–32.
        String uid = Tools.bytesToHexString(Arrays.copyOfRange(uidValue, 2, uidValue.length));
        namespaceId = uid.substring(0, 20);
        instanceId = uid.substring(20, 32);
    }

    @Override
    public void updateValueWithData(String mServiceData) {
        setFrameType(FrameType.FrameUID);
        byte[] bytes = Tools.hexStringToByte(mServiceData);
        // A signed byte at index 3, so 0xEE gives -18. Hex characters 8–28 are bytes 4–13
        // (namespace) and 28–40 are bytes 14–19 (instance).
        txPower = bytes[3];
        namespaceId = mServiceData.substring(8, 28);
        instanceId = mServiceData.substring(28, 40);
    }
}
