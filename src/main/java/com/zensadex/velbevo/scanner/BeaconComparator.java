/*
 * Orders beacons by the magnitude of their smoothed RSSI, smaller first, so a beacon at -60 sorts
 * ahead of one at -80.
 */
package com.zensadex.velbevo.scanner;

import java.util.Comparator;

class BeaconComparator implements Comparator<Beacon> {
    /*Compare beacons with respect to RSSI*/

    @Override
    public int compare(Beacon o1, Beacon o2) {

        int absRssi1 = Math.abs(o1.getRssi());
        int absRssi2 = Math.abs(o2.getRssi());
        if (absRssi1 < absRssi2) {
            return -1;
        }

        if (absRssi1 > absRssi2) {
            return 1;
        }

        return 0;

    }
}
