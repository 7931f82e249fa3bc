/*
 * Reports through a single flag whether a write of OTA data succeeded.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface WriteOTAListener {
    void onWriteOTA(boolean isWriteSuccess);
}
