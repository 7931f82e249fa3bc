/*
 * Stand-in for the Sensoro beacon SDK, which can't be had: what SensoroManager reports after each
 * scan period.
 */
package com.sensoro.beacon.kit;

import java.util.ArrayList;

public interface BeaconManagerListener {
    /** A beacon heard in this period that was not heard in the one before. */
    void onNewBeacon(Beacon beacon);

    /** The beacons heard in this period. */
    void onUpdateBeacon(ArrayList<Beacon> beacons);

    /** A beacon heard in the period before and not in this one. */
    void onGoneBeacon(Beacon beacon);
}
