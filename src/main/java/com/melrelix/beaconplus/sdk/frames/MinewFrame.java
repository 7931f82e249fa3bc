package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.HashMap;

/**
 * A slot's frame: its type, slot, radio and advertised TX power and advertising interval. The
 * subclasses parse their advertised data (updateValueWithData) and what a connection reads from
 * a slot (updateConnectionValue: radio TX power, advertised TX power, interval, slot data).
 * A plain MinewFrame stands for an empty slot.
 */
public class MinewFrame {
    private FrameType frameType = FrameType.FrameNone;
    private int curSlot;
    protected int radiotxPower;
    protected int advtxPower;
    protected int advInterval;

    public FrameType getFrameType() {
        return frameType;
    }

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    public int getCurSlot() {
        return curSlot;
    }

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }

    public int getRadiotxPower() {
        return radiotxPower;
    }

    public void setRadiotxPower(int radiotxPower) {
        this.radiotxPower = radiotxPower;
    }

    public int getAdvtxPower() {
        return advtxPower;
    }

    public void setAdvtxPower(int advtxPower) {
        this.advtxPower = advtxPower;
    }

    public boolean isaSameFrame(MinewFrame frame) {
        return frame.getFrameType() == frameType;
    }

    public void updateConnectionValue(byte[][] response) {
    }

    public void updateValueWithData(String mServiceData) {
    }

    public boolean checkWriteData() {
        return true;
    }

    public HashMap<String, String> getMap() {
        return new HashMap<>();
    }
}
