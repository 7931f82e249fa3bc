package com.melrelix.beaconplus.sdk.enums;

/**
 * Firmware classes in rising order: triggers start at VERSION2_0_0 (4), the extended trigger
 * bytes at VERSION2_2_60 (5) and the device info slot above VERSIONBASE (1).
 */
public enum Version {
    UNDEFIND, VERSIONBASE, VERSION0_9_8, VERSION0_9_9, VERSION2_0_0, VERSION2_2_60, VERSIONMAX;

    public int getValue() {
        return ordinal();
    }
}
