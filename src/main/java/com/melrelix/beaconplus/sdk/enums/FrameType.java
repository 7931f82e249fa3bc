package com.melrelix.beaconplus.sdk.enums;

public enum FrameType {
    FrameiBeacon, FrameUID, FrameURL, FrameTLM, FrameHTSensor, FrameAccSensor, FrameLightSensor,
    FrameDeviceInfo, FrameUnknown, FrameNone, FrameConfig, FrameOTA;

    /** Distinct per type; MTFrameHandler keys its dynamic frames by it. */
    public int getValue() {
        return ordinal();
    }
}
