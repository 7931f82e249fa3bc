/*
 * Connectability as yes, no or none; the constants carry no wire codes.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum Connectable {
    CONNECTABLE_YES, CONNECTABLE_NO, CONNECTABLE_NONE
}
