/*
 * Whether the beacon asks for a password during the handshake.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum PasswordState {
    PASSWORD_REQUIRE, PASSWORD_NO
}
