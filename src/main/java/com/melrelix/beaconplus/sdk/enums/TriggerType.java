package com.melrelix.beaconplus.sdk.enums;

/**
 * The value is the trigger's code on the wire (0 to 10); TRIGGER_SRC_NONE is sent as 0xFF and
 * lies outside the bits of the supported-trigger masks.
 */
public enum TriggerType {
    TRIGGER_SRC_NONE(-1), MOTION_DETECT(0), TEMPERATURE_ABOVE_ALARM(1), TEMPERATURE_BELOW_ALARM(2),
    HUMIDITY_ABOVE_ALRM(3), HUMIDITY_BELOW_ALRM(4), LIGHT_ABOVE_ALRM(5), BTN_PUSH_EVT(6),
    BTN_RELEASE_EVT(7), BTN_STAP_EVT(8), BTN_DTAP_EVT(9), BTN_TTAP_EVT(10);

    private final int value;

    TriggerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
