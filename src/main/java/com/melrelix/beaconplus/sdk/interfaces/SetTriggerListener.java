/*
 * Reports whether a trigger write succeeded, together with an MTException value.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

public interface SetTriggerListener {
    void onSetTrigger(boolean success, MTException mtException);
}
