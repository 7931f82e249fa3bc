/*
 * Receives historical SensorModel records one per call, or a signal that none exist.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.model.SensorModel;

public interface ReadHistoricalDataListener {
    void onReceiveHistoricalData(SensorModel sensorModel);

    void onNoHistoricalData();
}
