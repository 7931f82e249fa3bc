/*
 * Reports an operation's success flag together with an MTException value.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

public interface MTCOperationCallback {
    void onOperation(boolean success, MTException mtException);
}
