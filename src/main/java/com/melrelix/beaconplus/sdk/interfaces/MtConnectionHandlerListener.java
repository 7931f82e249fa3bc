/*
 * Reports the outcome of a data write and delivers received raw bytes.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface MtConnectionHandlerListener {
    void onWriteData(boolean success);

    void onReceiveData(byte[] value);
}
