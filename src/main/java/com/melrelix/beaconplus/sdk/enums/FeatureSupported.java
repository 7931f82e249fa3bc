/*
 * Feature flags: none, advertising, TX power, or both together.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum FeatureSupported {
    NONE, ADV_SUPPORTED, TX_POWER_SUPPORTED, ADV_TX_POWER_SUPPORTED
}
