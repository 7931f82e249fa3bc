/*
 * Single-method callback through which a caller hands over a password string.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface GetPasswordListener {
    void getPassword(String password);
}
