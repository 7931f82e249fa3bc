/*
 * Plain mutable record of one slot's trigger settings: slot index, trigger type, a numeric
 * condition, advertising interval, radio transmit power and an always-advertise flag. It holds no
 * logic; each field is set and read on its own, and a new instance starts with triggerType null,
 * the ints at zero and the flag false.
 */
package com.melrelix.beaconplus.sdk.model;

import com.melrelix.beaconplus.sdk.enums.TriggerType;

/** One slot's trigger as read with opcode 24 and written with opcode 0x17. */
public class Trigger {
    private int curSlot;
    /**
     * Null until setTriggerType is called, so readers of a fresh instance must allow for it.
     */
    private TriggerType triggerType;
    private int condition;
    private int advInterval;
    private int radioTxpower;
    private boolean alwaysAdvertising;

    public int getCurSlot() {
        return curSlot;
    }

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }

    public int getRadioTxpower() {
        return radioTxpower;
    }

    public void setRadioTxpower(int radioTxpower) {
        this.radioTxpower = radioTxpower;
    }

    public boolean isAlwaysAdvertising() {
        return alwaysAdvertising;
    }

    public void setAlwaysAdvertising(boolean alwaysAdvertising) {
        this.alwaysAdvertising = alwaysAdvertising;
    }
}
