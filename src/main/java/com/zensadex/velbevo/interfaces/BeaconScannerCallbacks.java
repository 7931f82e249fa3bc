/*
 * Callbacks a scanning client implements to hear about camp-on and exit of a beacon, triggered
 * rules and batches of scanned beacons.
 */
package com.zensadex.velbevo.interfaces;

import com.zensadex.velbevo.models.MBeacon;
import com.zensadex.velbevo.models.MRule;

import java.util.ArrayList;

public interface BeaconScannerCallbacks {

    public void onCampedBeacon(MBeacon beacon);
    public void onRuleTriggered(MRule rule);
    public void onExitedBeacon(MBeacon beacon);
    public void onScannedBeacons(ArrayList<MBeacon> beacons);

}
