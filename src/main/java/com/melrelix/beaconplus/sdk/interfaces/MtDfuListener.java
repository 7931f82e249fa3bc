/*
 * Firmware-update callbacks: OTA state changes, errors as MTException, and progress as an integer
 * percent.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;

public interface MtDfuListener {
    void onOTAStateChanged(OTAState state);

    void onError(MTException mtException);

    void onProgressChanged(int percent);
}
