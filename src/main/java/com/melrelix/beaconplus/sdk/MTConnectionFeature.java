/*
 * Parses a device's feature characteristic into a maximum slot count, advertising and tx-power
 * feature flags, the list of supported slot frame types and a sorted list of tx power levels, then
 * offers them as getters or as a label-to-text map. updateValue fills the state and must run
 * before getData, which switches on the feature flag and formats the slot and power lists.
 * setVersion should come before updateValue, because the device info slot is added only when the
 * version is already known to be above the base version.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FeatureSupported;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MTConnectionFeature {

    private List<FrameType> supportedSlots;

    public ArrayList<TriggerType> supportTriggers;

    private Connectable connectable = Connectable.CONNECTABLE_NONE;
    private boolean isBonded;

    private Version version;

    private FeatureSupported mFeatureSupported;
    private int slotAtitude;
    private byte[] supportedTxpowers;


    public MTConnectionFeature() {
        supportedSlots = new ArrayList<>();

        supportTriggers = new ArrayList<>();
    }

    public Connectable getConnectable() {
        return connectable;
    }

    /**
     * Builds display pairs: slot count, one feature label, and comma-separated slot and tx power
     * lists.
     */
    public HashMap<String, String> getData() {
        HashMap<String, String> data = new HashMap<>();

        data.put("Max Slot Supported", slotAtitude + "");

        switch (mFeatureSupported){
            case NONE:
                data.put("Supoorted Feature","none");
                break;
            case ADV_SUPPORTED:
                data.put("Supoorted Feature","ADV_SUPPORTED");
                break;
            case TX_POWER_SUPPORTED:
                data.put("Supoorted Feature","TX_POWER_SUPPORTED");
                break;
            case ADV_TX_POWER_SUPPORTED:
                data.put("Supoorted Feature","ADV_TX_POWER_SUPPORTED");
                break;
            default:
                break;
        }

        LinkedList<String> slots = new LinkedList<>();


        // Frame types with no case here add no label.
        for (FrameType slotType : supportedSlots) {
            switch (slotType) {
                case FrameiBeacon:
                    slots.add("iBeacon");
                    break;
                case FrameURL:
                    slots.add("URL");
                    break;
                case FrameUID:
                    slots.add("UID");
                    break;
                case FrameTLM:
                    slots.add("TLM");
                    break;
                case FrameAccSensor:
                    slots.add("ACC");
                    break;
                case FrameHTSensor:
                    slots.add("HT");
                    break;
                case FrameLightSensor:
                    slots.add("LIGHT");
                    break;
                case FrameDeviceInfo:
                    slots.add("DeviceInfo");
                    break;
            }
        }

        // Strip the surrounding brackets of the list's string form.
        String slotList = slots.toString();

        // For example "[iBeacon, UID]" becomes "iBeacon, UID", and an empty list gives an empty
        // string.
        data.put("Supported Slot Type", slotList.substring(1, slotList.length() - 1));

        String txPowerList = Arrays.toString(supportedTxpowers);
        // Bytes print as signed numbers, for example [-4, 0, 4] becomes "-4, 0, 4".
        data.put("Supported Tx Power", txPowerList.substring(1, txPowerList.length() - 1));


        return data;
    }

    public FeatureSupported getFeatureSupported() {
        return mFeatureSupported;
    }

    public int getSlotAtitude() {
        return slotAtitude;
    }

    public List<FrameType> getSupportedSlots() {
        return supportedSlots;
    }

    public byte[] getSupportedTxpowers() {
        return supportedTxpowers;
    }

    public Version getVersion() {
        return version;
    }

    protected boolean isBonded() {
        return isBonded;
    }

    protected void setBonded(boolean bonded) {
        isBonded = bonded;
    }

    protected void setConnectable(Connectable connectable) {
        this.connectable = connectable;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * Reads a reserved byte, the slot count, another reserved byte, a status byte and a two-byte
     * slot mask, then takes the tx powers from the rest; fewer than six bytes make ByteBuffer
     * throw.
     */
    protected void updateValue(byte[] value) {

        ByteBuffer buffer = ByteBuffer.wrap(value);

        byte reserve1 = buffer.get();

        // The byte is signed, so counts above 127 would come out negative.
        slotAtitude = buffer.get();

        byte reserve2 = buffer.get();

        byte status = buffer.get();
        // Bit 0 means advertising features, bit 1 tx power; for example status 0x03 sets both and
        // picks ADV_TX_POWER_SUPPORTED.
        boolean hasAdv = (status & 0x01) == 1;
        boolean hasTXpower = (status & 0x02) == 2;

        if (hasAdv && hasTXpower) {
            mFeatureSupported = FeatureSupported.ADV_TX_POWER_SUPPORTED;
        } else if (hasAdv) {
            mFeatureSupported = FeatureSupported.ADV_SUPPORTED;
        } else if (hasTXpower) {
            mFeatureSupported = FeatureSupported.TX_POWER_SUPPORTED;
        } else {
            mFeatureSupported = FeatureSupported.NONE;
        }




        // ByteBuffer reads big-endian, so bytes 0x01 0x07 give 0x0107, which selects UID, URL, TLM
        // and iBeacon below.
        short slotTypes = buffer.getShort();

        boolean support_uid = (slotTypes & 0x01) == 1;
        boolean support_url = (slotTypes & 0x02) == 2;
        boolean support_tlm = (slotTypes & 0x04) == 4;
        boolean support_ibeacon = (slotTypes & 0x100) == 0x100;
        boolean support_acc = (slotTypes & 0x200) == 0x200;
        boolean support_ht = (slotTypes & 0x400) == 0x400;
        boolean support_light = (slotTypes & 0x800) == 0x800;
        boolean support_deviceInfo = (slotTypes & 0x4000) == 0x4000;


        // Entries are appended to the list made in the constructor and never cleared here.
        if (support_uid) {
            supportedSlots.add(FrameType.FrameUID);
        }
        if (support_url) {
            supportedSlots.add(FrameType.FrameURL);
        }
        if (support_tlm) {
            supportedSlots.add(FrameType.FrameTLM);
        }
        if (support_ibeacon) {
            supportedSlots.add(FrameType.FrameiBeacon);
        }
        if (support_acc) {
            supportedSlots.add(FrameType.FrameAccSensor);
        }
        if (support_ht) {
            supportedSlots.add(FrameType.FrameHTSensor);
        }
        if (support_light) {
            supportedSlots.add(FrameType.FrameLightSensor);
        }


        // The device info slot depends on the stored version, not on the slot mask bits read
        // above.
        if (version != null && version.getValue() > Version.VERSIONBASE.getValue()) {
            supportedSlots.add(FrameType.FrameDeviceInfo);
        }



        // Remaining bytes, except the last one, are the supported tx powers.
        supportedTxpowers = Arrays.copyOfRange(value, buffer.position(), value.length - 1);

        // Sorted ascending as signed bytes, so negative power levels come first.
        Arrays.sort(supportedTxpowers);

    }
}
