package com.zensadex.velbevo.scanner;

import java.util.ArrayList;

/**
 * The callback interface class.
 * <p> ScanCallbacks interface informs you about the following:</p>
 *
 * <ul>
 * <li>onScan</li>
 * <li>onRegionEntry</li>
 * <li>onBeaconProximity</li>
 * <li>onRegionExit</li>
 * <li>onError</li>
 * </ul>
 */
public interface ScanCallbacks {

    /**
     * Call-back which is invoked when scan results are available.
     *
     * @param beaconList A list of Beacons found during the scan
     */
    void onScan(ArrayList<Beacon> beaconList);

    /**
     * Call-back which is invoked on entering the beacon region.
     */

    void onRegionEntry();

    /**
     * Call-back which is invoked on leaving the beacon region.
     */

    void onRegionExit();

    /**
     * Call-back which is invoked with a detected beacon.
     *
     * @param beacon Beacon object of the detected beacon
     */

    void onBeaconProximity(Beacon beacon);

    /**
     * Call-back which is invoked during error conditions.
     *
     * @param exception An instance of type {@link ScannerException} which specifies what went wrong
     */
    void onError(ScannerException exception);
}
