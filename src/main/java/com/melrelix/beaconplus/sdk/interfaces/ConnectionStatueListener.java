/*
 * Receives each connection status change together with a GetPasswordListener to supply a password
 * through, plus connection errors as MTException.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.exception.MTException;

public interface ConnectionStatueListener {
    void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener getPasswordListener);

    void onError(MTException e);
}
